/*
 * Runs as a started service that keeps the application's Socket.IO connection alive with a
 * heartbeat. Each start takes the socket client from MyApplication, connects it, and replaces any
 * earlier heartbeat with a new one that re-posts itself every 3 seconds. Stopping the service
 * cancels the heartbeat and disconnects the socket. It relies on the config reply having already
 * built the socket client.
 */
package obmetor.record.launcher.base;

import io.socket.client.Socket;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class SocketHeartService extends Service {
    private MyApplication app;
    private Socket socketClient;
    private Handler handler;
    private Thread heartThread;

    private Runnable heartRunnable;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is used only through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Depends on onStartCommand having run first, since handler and socketClient are set only
        // there.
        handler.removeCallbacks(heartRunnable);
        socketClient.disconnect();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        app = (MyApplication) this.getApplication();

        socketClient = app.getSocketClient();
        socketClient.connect();
        if (handler != null) {
            handler.removeCallbacks(heartRunnable);
        }
        handler = new Handler();

        // sends a "ping" heartbeat every 3 seconds, as a "message" like the box logout ("ping" itself is reserved)
        heartRunnable = new Runnable() {
            @Override
            public void run() {
                socketClient.send("ping", "");
                Log.e("heart", "heart");
                handler.postDelayed(this, 3000);
            }
        };

        // The first beat runs on this new thread; every later beat runs on the handler's thread,
        // because the runnable re-posts itself there.
        heartThread = new Thread(heartRunnable);
        heartThread.start();

        return super.onStartCommand(intent, flags, startId);
    }
}
