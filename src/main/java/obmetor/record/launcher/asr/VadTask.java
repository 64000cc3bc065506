/*
 * Moves PCM frames from audioQueue into a bounded encode queue, and starts an Opus encoder thread
 * over that queue whenever the encoder is not already running. run() waits up to 400 ms for each
 * frame and stops at the first empty poll, clearing running in its finally block. The constructor
 * creates the 500-frame encode queue, the encoder task and the VAD instance; startVad() only
 * resets the speaking, silence and running fields.
 */
package obmetor.record.launcher.asr;

import android.content.Context;
import android.util.Log;

import com.imsl.music.asr.VadJni;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class VadTask implements Runnable {
    private final String tag = "VAD处理类";
    public VadJni vad;
    private BlockingQueue<short[]> audioQueue;
    private BlockingQueue<short[]> encodeQueue;
    private Context context;
    private OpusEncodeThread opusTask;
    /**
     * Set by startVad() and cleared when run() ends; callers read it through isRunning().
     */
    private volatile boolean running = false;
    private boolean speaking = false;
    private ArrayList<short[]> pending = new ArrayList<>(5);
    private int silenceCount = 0;
    private boolean stopRequested = false;

    private VadCallback callback;

    /**
     * Declares no methods.
     */
    public interface VadCallback {

    }

    public VadTask(BlockingQueue<short[]> audioQueue, Context context) {
        this.audioQueue = audioQueue;
        this.context = context;
        this.encodeQueue = new LinkedBlockingQueue<>(500);
        this.opusTask = new OpusEncodeThread(this.context, this.encodeQueue);
        this.vad = VadJni.getInstance(this.context);
    }



    public void setCallback(VadCallback callback) {
        this.callback = callback;
    }

    public boolean isRunning() {
        return running;
    }

    public void startVad() {
        speaking = false;
        silenceCount = 100;
        running = true;
    }

    @Override
    public void run() {
        try {
            Log.i(tag, "VAD线程启动");
            startVad();
            while (running) {
                {
                    try {
                        short[] pcmData = audioQueue.poll(400, TimeUnit.MILLISECONDS);
                        if (pcmData == null) break;  // 400 ms without audio ends the task; the next frame starts it again
                        // offer() returns false and drops the frame when all 500 slots are full,
                        // instead of blocking.
                        encodeQueue.offer(pcmData);
                        // The encoder is started again on a new thread whenever it has stopped,
                        // and this thread then waits 100 ms before taking the next frame.
                        if (!this.opusTask.isRunning()) {
                            try {
                                (new Thread(this.opusTask)).start();
                                Log.i(tag, "开启Opus线程");
                                Thread.sleep(100L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        Log.e("OPUSzz", e.getMessage());
                        e.printStackTrace();
                    }
                }

            }
        } catch (Exception e) {
            Log.e("OPUSzz", e.toString());
            e.printStackTrace();
        } finally {
            this.running = false;
            // Frames still waiting for the encoder are only counted in the log, not drained.
            if(encodeQueue.size()>0){
                Log.e("opuszzvad", encodeQueue.size() + "...");
            }

            Log.i(tag, "VAD线程结束");
        }
    }
}
