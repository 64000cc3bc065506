/*
 * Streams queued audio chunks to a speech-recognition gRPC service and broadcasts the recognized
 * text back to the app. The constructor registers a receiver for the control messages start, stop,
 * end and exit. run() then builds the channel, logs in with a blocking call to get a session id,
 * and loops taking byte[] chunks from audioQueue, sending each chunk as its own one-request
 * recognize call. Only one call is in flight at a time: canSend is cleared when a call starts and
 * set again when its response stream completes or fails. Responses, login failures and loop errors
 * become local broadcasts through sendResult(), which reads the shared result, resultCode and
 * errorMessage fields.
 */
package obmetor.record.launcher.asr;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.StreamObserver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import proto.SpeechProto.LoginRequest;
import proto.SpeechProto.LoginResponse;
import proto.SpeechProto.LogoutRequest;
import proto.SpeechProto.LogoutResponse;
import proto.SpeechProto.RecognizeRequest;
import proto.SpeechProto.RecognizeResponse;
import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.bean.SceneBean;
import obmetor.record.launcher.dialog.NetworkMessageDialog;
import obmetor.record.launcher.util.Md5Util;
import obmetor.record.launcher.util.ToastUtils;
import obmetor.record.launcher.util.UserPrefs;

public class AsrStreamTask implements Runnable {
    public static final String TAG = "a";

    /**
     * Supplied by the caller; run() takes chunks from it one at a time, and an exit message clears
     * any chunks still waiting.
     */
    public BlockingQueue<byte[]> audioQueue;
    public Context context;

    private NetworkMessageDialog dialog;
    private ManagedChannel channel;
    private String result;
    private int resultCode;
    private String errorMessage = "";
    private int recordMode;
    /**
     * Set by init() and cleared by a login that returns no session, by an exit message or by run's
     * finally block; run's loop ends once it is false.
     */
    private volatile boolean running = false;
    /**
     * Empty until login succeeds; sent with every recognize and logout request, and checked in
     * run's finally block before logging out.
     */
    private String sessionId = "";
    private LoginRequest loginRequest;
    private MyApplication application;
    /**
     * Audio duration from the last final response, kept as a string; only the 400 broadcast
     * carries it.
     */
    private String pcmTimes = "0";
    private boolean loggedIn = false;
    /**
     * Lets initChannel() build the channel only once per task object, so a later init() reuses the
     * existing channel.
     */
    private boolean needChannel = true;
    /**
     * Set only by the exit message; run() skips init when it is already set, and the finally block
     * shuts the channel down only when it is set.
     */
    private boolean closing = false;
    /**
     * Cleared by sendData() and set again by that call's onCompleted or onError, so run's loop
     * waits for one recognize call to finish before polling the next chunk.
     */
    private boolean canSend = true;
    /**
     * Set on the UI thread once a dialog appears and never reset in this class, so later
     * showErrorDialog calls do nothing.
     */
    private boolean dialogShown = false;
    private long currentTime;
    /**
     * Time the loop last sent a chunk; 0 means none yet and disables the slow-network check, and a
     * start message resets it to now so a pause is not counted as a gap.
     */
    private long lastChunkTime = 0;
    /**
     * Incremented before each loop send and never reset, so the first chunk goes out with index 1
     * and an end marker repeats the last chunk's index.
     */
    private int chunkCount = 0;
    
    /**
     * The context's application object must be a MyApplication, or the cast throws
     * ClassCastException.
     */
    public AsrStreamTask(Context context, BlockingQueue<byte[]> audioQueue) {
        this.context = context;
        application = (MyApplication) context.getApplicationContext();
        this.audioQueue = audioQueue;
        IntentFilter filter = new IntentFilter();
        filter.addAction("ASR_STOP_ACTION");
        context.registerReceiver(receiver, filter);  // once, before the screen's first start/stop
    }

    /**
     * Posts to the main looper because callers include gRPC callback threads and worker threads,
     * which cannot show a toast directly.
     */
    private void showToast(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(context, message);
            }
        });
    }

    private void showErrorDialog(final String message) {
        // This cast needs the context to be an Activity; the dialog is built and shown on that
        // Activity's UI thread.
        final Activity activity = (Activity) context;
        if (!dialogShown) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog = new NetworkMessageDialog(context);
                    dialog.setMessage(message);
                    dialog.show();
                    dialogShown = true;
                }
            });
        }
    }

    /**
     * 网络不可用
     */
    private void handleError(Throwable throwable) {
        // Sets code 402 and picks the message by searching the throwable's toString() text for
        // three socket error phrases, keeping the default text when none match or the throwable is
        // null; it then broadcasts and sleeps one second on the calling thread.
        resultCode = 402;
        errorMessage = "连接失败";
        if (throwable != null) {
            String error = throwable.toString();
            if (error.contains("Network is unreachable")) {
                errorMessage = "网络未连接，请检查网络设置";
            } else if (error.contains("Connection refused")) {
                errorMessage = "网络连接失败";
            } else if (error.contains("Socket closed")) {
                errorMessage = "连接超时";
            }
        }
        sendResult();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void sendChunk(byte[] chunk) {
        sendData(chunk, 0);
    }

    /**
     * Opens a new recognize stream for every call, sends a single request holding the given audio
     * and end flag, and closes the request side at once; endFlag 0 marks an ordinary chunk and 1
     * the end marker sent on an end message. Responses arrive on a gRPC thread and write the
     * shared result fields.
     */
    private void sendData(byte[] data, int endFlag) {
        Log.e("agrpc", "sendData");
        canSend=false;
        SpeechGrpc.AsyncStub speechStub = SpeechGrpc.newAsyncStub(channel);
        StreamObserver<RecognizeRequest> requestObserver = speechStub.getRecognize(new StreamObserver<RecognizeResponse>() {
            @Override
            public void onCompleted() {
                Log.e("oooo", "已经发送"+chunkCount+"帧");
                Log.e("agrpc", "onCompleted--");
                canSend=true;

            }

            @Override
            public void onError(Throwable throwable) {
                if (endFlag == 1) {
                    Log.e("result", "send endflag onError:"+throwable.getMessage());
                }
                Log.e("agrpc", "onError--"+throwable.getMessage());
                canSend=true;
                // Any stream failure shows the network dialog, limited to one showing by
                // dialogShown.
                showErrorDialog("当前网络未连接，请检查网络环境或先录音后再非实时转写。");
            }


            @Override
            public void onNext(RecognizeResponse recognizeResponse) {

                int code=recognizeResponse.getCode();
                if (endFlag == 1) {
                    Log.e("result", "send endflag onNext");
                }
                Log.e("checked", "c"+code);


                // 1002 and 1006 only toast the server message; 1003 marks the session as lost and
                // logs in again, blocking this callback thread, unless the task is paused.
                switch (code){

                    case 1002:
                        showToast(recognizeResponse.getMessage());
                        break;
                    case 1003:
                        Log.e("checked", "1003");
                        loggedIn=false;
                        if(!paused){
                            login();
                        }

                        break;
                    case 1006:
                        showToast(recognizeResponse.getMessage());
                        break;
                    default:

                        break;
                }



                Log.e("agrpc", recognizeResponse.getInfo() + "...");
                // The text is processed for every response code after the switch.
                result = recognizeResponse.getResult();
                result = result.trim();
                Log.e("agrpc", "isFianl:" + recognizeResponse.getIsFinal() + ",result:" + result);

                // A lone ASCII or full-width comma left after trimming counts as empty, so no
                // broadcast is sent for it.
                if (result.equals(",") || result.equals("，")) {
                    result = "";
                }
                // A final response stores its pcmTimes and yields code 400; a partial one yields
                // 401.
                if (recognizeResponse.getIsFinal()) {
                    pcmTimes = "" + recognizeResponse.getPcmTimes();
                    resultCode = 400;
                } else {
                    resultCode = 401;
                }
                if (!TextUtils.isEmpty(result)) {
                    sendResult();
                }
            }
        });

            // The request carries the application's current token, the session id, the recordMode
            // chosen at login and chunkCount as its index.
            RecognizeRequest.Builder builder = RecognizeRequest.newBuilder();
            if (endFlag == 1) {
                Log.e("result", "send endflag");
            }
            builder.setEndFlag(endFlag);
            builder.setRecordMode(recordMode);
            builder.setToken(application.getAuthToken());
            builder.setSessionId(sessionId);
            builder.setDeviceType("recorder_pen");
            // ByteString.copyFrom copies the bytes, so the request does not share the caller's
            // array.
            com.google.protobuf.ByteString byteString = com.google.protobuf.ByteString.copyFrom(data);
            builder.setAudio(byteString);
        builder.setChunkIndex(chunkCount);
            requestObserver.onNext(builder.build());
            // Completing the request side right after one message makes each call a single-chunk
            // stream.
            requestObserver.onCompleted();

    }

    /**
     * 登陆Asr转换活动
     */
    private void login() {
        // Blocking call on whichever thread invokes it: run(), the worker a start message creates,
        // or a 1003 response callback. Any exception, including one from getSceneCode, is handed
        // to handleError as its cause.
        try {
            Log.e("bgrpc", "login");
            LoginRequest.Builder builder = LoginRequest.newBuilder();
            builder.setUsername("admin");
            builder.setPassword("YOUR_ASR_PASSWORD");

            builder.setDevice(application.getLoginName() + Md5Util.md5(application.getBoxMac()));
            builder.setMode("meeting");
            String scene=getSceneCode();
            builder.setAccount(application.getWebToken());
            // An empty scene code leaves the scene field unset in the request.
            if(!scene.equals("")){
                builder.setScene(scene);
            }
            Log.e("bgrpc",scene);
            loginRequest = builder.build();

            SpeechGrpc.BlockingStub speechBlockingStub = SpeechGrpc.newBlockingStub(channel);
            LoginResponse loginResponse = speechBlockingStub.login(loginRequest);
            sessionId = loginResponse.getSessionId();
            int code=loginResponse.getCode();

            Log.e("checked", "c"+code);
            switch (code){

                case 1002:
                    showToast(loginResponse.getMessage());
                    break;
                case 1006:
                    showToast(loginResponse.getMessage());
                    break;
                default:

                    break;
            }
            Log.e("bgrpc", sessionId + "..");

            // An empty session id stops run's loop by clearing running; otherwise loggedIn lets
            // the loop send chunks.
            if (sessionId.equals("")) {
                running = false;
            } else {
                loggedIn = true;
            }

            // recordMode, sent with every chunk, follows the application's online Opus setting: 1
            // when it is on, 0 when it is off.
            if (application.getOnlineOpus()) {
                recordMode = 1;
            } else {
                recordMode = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("bgrpc", e.getMessage());
            // getCause() may be null, in which case handleError keeps its default message.
            handleError(e.getCause());
        }
    }
   /**
    * Returns the scene code whose name matches the stored scene name, falling back to the first
    * scene when the stored name is empty or unmatched; with an empty scene list get(0) throws,
    * which login's catch reports as a 402 error.
    */
   private String getSceneCode(){
        ArrayList<SceneBean> list=application.getScenes();
       String name= UserPrefs.getInstance().getScene(context);
       if (!name.equals("")){
           for (int i=0;i<list.size();i++){
               if(  list.get(i).getName().equals(name)){
                   return  list.get(i).getScene() ;
               }
           }
       }

     return  list.get(0).getScene() ;

   }

    /**
     * Resets per-session state before building the channel and logging in; resultCode 403 means a
     * broadcast sent before any response reports the fixed no-result text.
     */
    private void init() {
        Log.e("bgrpccc","init");
        canSend=true;

        running = true;
        loggedIn = false;
        resultCode = 403;
        result = "";
        sessionId = "";
        initChannel();
        // loggedIn was just cleared and initChannel() does not change it, so login always runs
        // here.
        if (!loggedIn) {
            login();
        }
    }



    private void initChannel() {
        final SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), 0);
        String address = preferences.getString("grpcaddress", "");
        if (needChannel) {
            if (address.equals("")) {
                channel = ManagedChannelBuilder.forAddress(application.getGrpcIp(), Integer.parseInt(application.getGrpcPort())).usePlaintext().build();
                Log.e("zxcv", "nosetting" + application.getGrpcIp() + Integer.parseInt(application.getGrpcPort()));
            } else {
                String[] hostPort = address.split(":");
                Log.e("zbgrpc", hostPort[0] + Integer.parseInt(hostPort[1]));
                channel = ManagedChannelBuilder.forAddress(hostPort[0], Integer.parseInt(hostPort[1])).usePlaintext().build();
            }
            needChannel = false;
        }
    }

    /**
     * Asynchronous: loggedIn drops to false only when the server completes the call, and errors
     * are ignored, so loggedIn stays true after a failed logout.
     */
    private void logout() {

        final LogoutRequest.Builder builder = LogoutRequest.newBuilder();
        builder.setSessionId(sessionId);

        LogoutRequest logoutRequest = builder.build();

        SpeechGrpc.AsyncStub speechStub = SpeechGrpc.newAsyncStub(channel);
        speechStub.logout(logoutRequest, new StreamObserver<LogoutResponse>() {
            @Override
            public void onCompleted() {
                Log.e("bgrpc", "logout");
                loggedIn = false;
            }

            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onNext(LogoutResponse logoutResponse) {
            }
        });
    }

    /**
     * Broadcasts locally under asr.rec.action with extras chosen by resultCode: 400 and 401 carry
     * the text (400 also pcmTimes), 402 carries the error message, and 403 is reported as ret 400
     * with a fixed no-result text. Any other code sends the intent with no extras.
     */
    private void sendResult() {
        Intent intent = new Intent();
        intent.setAction("asr.rec.action");
        intent.setPackage(context.getPackageName());
        switch (resultCode) {
            case 400:
                intent.putExtra("ASR_RESULT_RET", 400);
                intent.putExtra("ASR_RESULT_STRING", result);
                intent.putExtra("ASR_RESULT_PCMTIMES", pcmTimes);
                break;
            case 401:
                intent.putExtra("ASR_RESULT_RET", 401);
                intent.putExtra("ASR_RESULT_STRING", result);
                break;
            case 402:
                intent.putExtra("ASR_RESULT_RET", 402);
                intent.putExtra("ASR_RESULT_ERROR_STRING", errorMessage);
                break;
            case 403:
                intent.putExtra("ASR_RESULT_RET", 400);
                intent.putExtra("ASR_RESULT_STRING", "没有识别结果");
                break;
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }



    public boolean isRunning() {
        return running;
    }



    /**
     * Set by stop and cleared by start or exit; while it is set, a 1003 response does not trigger
     * a new login and the slow-network dialog is suppressed.
     */
    boolean paused=false;
    /**
     * Receives the ASR_STOP_ACTION broadcasts registered in the constructor and acts on their
     * message extra; unknown messages are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if (message != null && (channel != null || message.equals("exit"))) {  // no channel: the task has not run yet
                // stop logs out but keeps the channel and loop alive; once the logout completes,
                // loggedIn is false and run's loop idles without taking chunks.
                if (message.equals("stop")) {
                    paused = true;
                    Log.e("bgrpc", "暂停了");
                    logout();
                } else if (message.equals("exit")) {
                    if (audioQueue != null) {
                        audioQueue.clear();
                    }
                    Log.e("bgrpc", "结束了");
                    paused = false;
                    AsrStreamTask.this.context.unregisterReceiver(AsrStreamTask.this.receiver);
                    closing = true;
                    running = false;
                } else if (message.equals("start")) {
                    paused = false;
                    lastChunkTime=System.currentTimeMillis();
                    Log.e("bgrpc", "开始了");
                    // A new login happens only if the session was dropped, for example after a
                    // completed stop logout or a 1003 response.
                    if (!loggedIn) {
                        // The blocking login waits for the network, so it runs off the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                login();
                            }
                        }).start();
                    }
                }
                else if (message.equals("end")) {
                    // end sends an 800-byte zero-filled buffer with end flag 1, from the main
                    // thread and without waiting for canSend.
                    sendData(new byte[800],1);
                }
            }
        }
    };
    /**
     * Runs the session on the calling thread until running is cleared; an exception anywhere in
     * init or the loop is reported as a 402 broadcast.
     */
    @Override
    public void run() {
        long startTime=0;
        try {
            if (!closing) {
                Log.e("bgrpc", "Http线程启动");
                init();

                startTime = System.currentTimeMillis();
                while (running) {
                    long endTime = System.currentTimeMillis();
                    if (endTime - startTime > 30 * 1000) {
                        startTime = endTime;//设置新的查询起始时间值
                    }

                    if(loggedIn&&canSend){

                        // The poll waits at most 400 ms, so the loop keeps rechecking running and
                        // the flags.
                        byte[] data = audioQueue.poll(400, TimeUnit.MILLISECONDS);
                        if(data!=null){
                            currentTime=System.currentTimeMillis();
                            Log.e("qw","transfernonetime:"+lastChunkTime);
                            // For example, chunks taken at 10000 ms and 13500 ms are 3500 ms
                            // apart, over the 3000 ms limit, so the weak-network dialog appears
                            // unless the task is paused.
                            if (currentTime-lastChunkTime>3000&&lastChunkTime!=0&&!paused){
                                showErrorDialog("当前网络环境较差，请切换下网络环境或先录音后再非实时转写。");
                            }

                            lastChunkTime=currentTime;
                            chunkCount++;
                            sendChunk(data);
                            Log.e("agrpc", "发送数据转写");
                            // continue skips the 1 ms sleep after a send.
                            continue;

                        }else {
                            Log.e("checked", "没有登录");
                            Log.e("checked", ""+loggedIn+canSend);
                        }
                    }
                    // Reached while not logged in, while a call is in flight or after an empty
                    // poll.
                    Thread.sleep(1);
                }
            }
        } catch (final Exception e) {
            Log.e("bgrpc", e.getMessage() + ".");
            e.printStackTrace();
            resultCode = 402;
            errorMessage = "获取录音数据出错";
            sendResult();
        } finally {
            if (running) {
                running = false;
            }
            Log.e("bgrpc", "退出线程");
            // Logs out only when a session exists and is still marked as logged in.
            if (!sessionId.equals("") && loggedIn) {
             logout();
            }
            // Only after an exit is the channel shut down, waiting up to five seconds; otherwise
            // the channel stays open for a later run on this object.
            if (closing && channel != null && !channel.isTerminated()) {
                Log.e("bgrpc", "shutchannle");
                try {
                    channel.shutdown().awaitTermination(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            Log.i(TAG, "Http线程结束");
        }
    }

}
