/*
 * Takes 1600-sample PCM frames from pcmQueue, turns each into bytes, and offers them to a
 * 500-entry opusQueue consumed by an AsrStreamTask, which it starts whenever a frame arrives while
 * that task is not running. When app.getOnlineOpus() is true, frames are Opus-encoded through the
 * native encoder; otherwise they are sent as little-endian PCM. The loop ends once a 400 ms poll
 * returns nothing, so run must be started again to resume.
 */
package obmetor.record.launcher.asr;

import android.content.Context;
import android.util.Log;

import com.imsl.music.melody.OpusJni;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import obmetor.record.launcher.base.MyApplication;

/**
 * 编码线程，一直读取缓冲队列的内容，编码后放入发送队列
 */

public class OpusEncodeThread implements Runnable {
    private final String tag = OpusEncodeThread.class.getSimpleName();
    /**
     * Volatile so other threads reading isRunning see the loop's state.
     */
    private volatile boolean running = false;
    private BlockingQueue<short[]> pcmQueue;
    private BlockingQueue<byte[]> opusQueue;
    private OpusJni encoder;
    private final int frameSize = 1600;//一帧录音大小
    private AsrStreamTask asrTask;
    private Context context;
    private MyApplication app;

    public OpusEncodeThread(Context context, BlockingQueue<short[]> pcmQueue) {
        this.pcmQueue = pcmQueue;
        encoder = new OpusJni();
        // Bounded to 500 entries; offers beyond that are refused rather than blocking.
        opusQueue = new LinkedBlockingQueue<>(500);
        this.context = context;
        app = (MyApplication) context.getApplicationContext();
        Log.e("bgrpc", "打开Http线程");
        asrTask = new AsrStreamTask(this.context, opusQueue);
    }

    private void initOpus() {
        if (app.getOnlineOpus()) {//不转码就不初始化
            if (encoder != null) {
                encoder.Test();
                encoder.Init();
            }
        }
        // Set even when the encoder is not initialized, since the PCM path needs no encoder.
        running = true;
    }

    public void encodeFrame(short[] data) {//传入一帧录音数组，编码后放入发送队列
        try {
            // A 1600-sample frame is encoded as five 320-sample pieces, each into at most 160
            // bytes.
            short[] pcmPiece = new short[320];
            byte[] encoded = new byte[160];

            // The queued array is always 800 bytes; bytes past destIndex stay zero when the
            // packets are shorter.
            byte[] dest = new byte[800];

            int index = 0;
            int length;
            int destIndex = 0;

            for (int i = 0; i < 5; i++) {//1600的数据分成5次编码
                System.arraycopy(data, index, pcmPiece, 0, pcmPiece.length);
                index += 320;
                // The returned length is the size of the packet written into encoded and sets how
                // much is copied.
                length = encoder.opusEncoder(pcmPiece, encoded);
                //每次完成一次压缩

                System.arraycopy(encoded, 0, dest, destIndex, length);
                destIndex += length;
            }

            // offer does not wait: when the queue holds 500 entries it returns false and the frame
            // is dropped.
            boolean queued = opusQueue.offer(dest);
            if (!queued) {
                Log.e("asdfopus", queued + ".");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isRunning() {
        return running;
    }


    public void destroyOpus() {
        if (encoder != null) {
            encoder.Destroy();
        }
    }

    @Override
    public void run() {
        try {
            Log.i(tag, "Opus线程启动");
            initOpus();
            while (running) {
                try {
                    short[] data = pcmQueue.poll(400, TimeUnit.MILLISECONDS);
                    if (data != null) {
                        if (data.length == frameSize) {
                            if (app.getOnlineOpus()) {
                                encodeFrame(data);
                            } else {
                                byte[] pcmBytes = new byte[data.length * 2];
                                for (int i = 0; i < data.length; i++) {
                                    for (int j = 0; j < 2; j++) {
                                        pcmBytes[i * 2 + j] = (byte) (data[i] >>> (j * 8) & 0xff);
                                    }
                                }
                                boolean queued = opusQueue.offer(pcmBytes);
                                Log.e("ooooooo", queued + ".");
                            }
                        } else {
                            Log.e("asdf", "数据没有6400short");
                            // A frame of any other length is replaced by 320 zero bytes.
                            opusQueue.offer(new byte[320]);
                        }

                        if (!asrTask.isRunning()) {
                            Log.e("bgrpc", "打开Http线程");
                            new Thread(asrTask).start();
                            Log.i(tag, "开启Http线程");
                            Thread.sleep(100);
                        }

                    } else {
                        // A poll that times out ends the loop by clearing running.
                        int size = opusQueue.size();
                        if (size > 0) {
                            Log.e("OPUSzz", opusQueue.size() + "...");
                        }
                        Log.i("OPUSzz", "Opus线程没取到数据");
                        running = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            running = false;
            // The native encoder is destroyed only when the online-Opus flag is set, matching the
            // check in initOpus.
            if (app.getOnlineOpus()) {
                destroyOpus();
            }
            Log.i(tag, "Opus线程结束");
        }
    }
}
