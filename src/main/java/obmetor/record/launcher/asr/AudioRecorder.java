package obmetor.record.launcher.asr;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.concurrent.BlockingQueue;

import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.bean.FtpBean;

/**
 * 获取pcm基本录音格式，通过裁剪加合并，拼成3200个short的数据包
 */
public class AudioRecorder implements Runnable {
    /**
     * Recording state is driven by run: prepare opens the output streams and the AudioRecord, the
     * loop reads and re-chunks samples, and finally closes everything.
     */
    private static final String TAG = "g";
    private RecordListener listener;
    private AudioRecord recorder;
    private FileOutputStream mainStream;
    private FileOutputStream segmentStream;
    private String fullPath;
    private String dirPath;
    private String baseName;
    private int bufferSize;
    private boolean recording;
    private VadTask vadThread;
    private BlockingQueue<short[]> vadQueue;
    private boolean vadEnabled;
    /**
     * Set whenever the VAD task is found not running; the run loop then starts it on a new thread
     * and clears the flag.
     */
    private boolean vadStartPending;

    /**
     * Counts loop iterations between free-space checks; reset to 0 after each check.
     */
    private int diskCheckCounter;
    /**
     * Bytes written to the current segment file only, reset when a new segment begins.
     */
    private int bytesWritten;
    /**
     * Not reset in prepare, so a second run on the same object carries on the segment numbering.
     */
    private int segmentIndex;
    private String currentName;
    private MyApplication app;
    private int volume;

    /** Records into app.getRecordDir() + baseName; with a VAD thread, each chunk is also queued on vadQueue for it. */
    public AudioRecorder(MyApplication app, String baseName, BlockingQueue<short[]> vadQueue, VadTask vadThread, RecordListener listener) {
        this.app = app;
        this.baseName = baseName;
        this.vadQueue = vadQueue;
        this.vadThread = vadThread;
        this.vadEnabled = vadThread != null;
        this.listener = listener;
    }

    /**
     * 处理录制的音频数据块
     */
    private void processChunk(short[] data) {
        try {
            // Bytes are packed little-endian: j = 0 takes the low byte, j = 1 the high byte.
            byte[] pcmBytes = new byte[data.length * 2];
            long sumOfSquares = 0;
            for (int i = 0; i < data.length; i++) {
                data[i] = applyGain(data[i], app.getRecordGain());
                // The long cast makes the product 64-bit, so the sum over 3200 squared samples
                // cannot overflow int.
                sumOfSquares = sumOfSquares + (data[i] * (long) data[i]);
                for (int j = 0; j < 2; j++) {
                    pcmBytes[i * 2 + j] = (byte) (data[i] >>> (j * 8) & 0xff);
                }
            }
            // Root mean square of the amplified samples, e.g. 3200 samples of ±1000 give a sum of
            // 3200000000, a mean of 1000000 and a volume of 1000.
            volume = (int) Math.sqrt(mean(sumOfSquares, data.length));
            listener.onVolume(volume);

            if (vadEnabled) {//开启检测部分
                // Above 490 pending chunks the backlog is dropped before the new chunk is added.
                if (vadQueue.size() > 490) {
                    vadQueue.clear();
                    Log.i(TAG, "queue full");
                }
                // The array itself is queued; run allocates a fresh data array after each chunk,
                // so the queued one is not overwritten.
                vadQueue.add(data);

                if (!vadThread.isRunning()) {//vad线程没有启动
                    vadStartPending = true;
                }
            }

            mainStream.write(pcmBytes);
            segmentStream.write(pcmBytes);
            bytesWritten += pcmBytes.length;

            // 19200000 bytes is 600 seconds at 32000 bytes per second, exactly 3000 chunks of 6400
            // bytes.
            if (bytesWritten >= 19200000) {
                if (segmentStream != null) {
                    try {
                        segmentStream.close();
                        segmentStream = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                FtpBean bean = new FtpBean();
                // The upload folder is the base name without ".pcm", e.g. "m1.pcm" becomes "m1".
                bean.folder = baseName.replace(".pcm", "");
                bean.path = dirPath + currentName;
                bean.name = currentName;
                Log.e("vnvn", currentName);
                app.addFtpBean(bean);
                bytesWritten = 0;
                segmentIndex++;
                // Numbers are zero-padded to four digits, e.g. segment 2 of "m1.pcm" is
                // "0002_m1.pcm".
                currentName = String.format("%04d", segmentIndex) + "_" + baseName;
                segmentStream = new FileOutputStream(new File(dirPath + currentName), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 准备录音核心参数
     *
     * @return 核心参数是否准备的当
     */
    private boolean prepare() {
        try {
            // Error codes reported here are 0 when the record directory is empty and 1 for low
            // space or recorder setup failure.
            recording = true;
            vadStartPending = true;
            diskCheckCounter = 0;
            bytesWritten = 0;

            vadQueue.clear();//删除原来的所有缓存

            String fileRoot = app.getRecordDir();
            if (fileRoot.equals("")) {
                listener.onError(0, "文件保存路径初始化失败");
                return false;
            }

            // Starting needs more than 1024 MB free on external storage.
            if (getFreeSpaceMb() <= 1024) {
                listener.onError(1, "磁盘剩余空间不足,为保证持续录音,请删除部分历史数据后在开始录音");
                return false;
            }

            fullPath = fileRoot + baseName;
            // Segments go into a folder named after the base name, e.g. "m1.pcm" gives root +
            // "m1/".
            dirPath = fileRoot + baseName.replace(".pcm", "/");
            File archiveDir = new File(dirPath);
            if (!archiveDir.exists()) {
                archiveDir.mkdirs();
            }

            // Opened in append mode, so a repeated run with the same base name extends the
            // existing full file.
            mainStream = new FileOutputStream(new File(fullPath), true);
            segmentIndex = segmentIndex + 1;
            currentName = String.format("%04d", segmentIndex) + "_" + baseName;
            segmentStream = new FileOutputStream(new File(dirPath + currentName), true);

            // Any earlier recorder is stopped and released before a new one is made.
            releaseRecorder();
            bufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_LEFT, AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 16000,
                    AudioFormat.CHANNEL_IN_LEFT, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // An uninitialized AudioRecord means the device rejected these parameters.
            if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                listener.onError(1, "转写初始化失败");
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(1, "转写初始化失败");
            return false;
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
            }
            recorder.release();
            recorder = null;
        }
    }

    private long getFreeSpaceMb() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Available blocks times block size gives bytes, divided twice by 1024 into whole
        // megabytes.
        return (availableBlocks * blockSize / 1024) / 1024;
    }

    public interface RecordListener {
        void onStart();

        void onVolume(int volume);

        void onError(int errorCode, String detail);

        void onFinish();
    }

    public double mean(long v, int size) {
        BigDecimal a = new BigDecimal(Long.toString(v));
        BigDecimal b = new BigDecimal(Integer.toString(size));
        // Rounding mode 4 is BigDecimal.ROUND_HALF_UP, kept to 10 decimal places.
        return a.divide(b, 10, 4).doubleValue();
    }

    /**
     * For example 30000 with gain 1.5 gives 45000, which is held at 32767.
     */
    public short applyGain(short inputValue, float gain) {
        BigDecimal a = new BigDecimal(Short.toString(inputValue));
        // Float.toString keeps the short decimal form, so 1.1f multiplies as 1.1 rather than its
        // binary expansion. A product past the 16-bit range is held at its limit instead of wrapping.
        BigDecimal b = new BigDecimal(Float.toString(gain));
        return a.multiply(b).max(new BigDecimal(Short.MIN_VALUE)).min(new BigDecimal(Short.MAX_VALUE)).shortValue();
    }

    @Override
    public void run() {
        try {
            Log.i(TAG, "录音线程启动");
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);//设置线程的优先级
            // The loop runs only when prepare succeeded and opened both streams and the recorder.
            if (prepare() && recording) {
                int idx = 0;//data中已填充的长度
                // Reads are at most 1600 samples (0.1 s); data gathers them into 3200-sample
                // chunks (0.2 s).
                short[] buffer = new short[1600];
                short[] data = new short[3200];//data数组拼接的时候用
                recorder.startRecording();
                Log.i(TAG, "开始录音");
                listener.onStart();
                while (recording && app.debugMode) {
                    int readSize = recorder.read(buffer, 0, 1600);//读到的实际数据长度

                    if (readSize == AudioRecord.ERROR_INVALID_OPERATION || readSize == AudioRecord.ERROR_BAD_VALUE) {
                        Log.i(TAG, "录音状态出错 " + readSize);
                        recording = false;
                    }
                    // The copy keeps the samples apart from buffer, which the next read
                    // overwrites.
                    short[] readData = buffer.clone();

                    //处理录制的音频
                    int total = idx + readSize;
                    // With idx 2400 and a 1600-sample read: total 4000, fill 800 completes the
                    // chunk, and the other 800 samples start the next chunk, so idx becomes 800.
                    if (total >= 3200) {//两次的长度加起来比3200还多
                        int fill = 3200 - idx;
                        System.arraycopy(readData, 0, data, idx, fill);
                        processChunk(data);
                        data = new short[3200];
                        int rest = readSize - fill;
                        if (rest > 0) {
                            System.arraycopy(readData, fill, data, 0, rest);
                            idx = rest;
                        } else {
                            idx = 0;
                        }
                    } else if (total < 3200) {
                        System.arraycopy(readData, 0, data, idx, readSize);
                        idx = total;
                    }

                    //开启vad检测
                    if (vadStartPending && recording && vadEnabled) {
                        if (!vadThread.isRunning()) {
                            new Thread(vadThread).start();
                            vadStartPending = false;
                            Log.i(TAG, "开启VAD线程");
                            Thread.sleep(100);
                        }
                    }

                    //磁盘空间告警
                    diskCheckCounter = diskCheckCounter + 1;
                    // 6000 reads of 1600 samples is about 600 seconds between free-space checks.
                    if (diskCheckCounter >= 6000) {
                        long freeMb = getFreeSpaceMb();
                        if (freeMb <= 200) {
                            String msg = "剩余空间不足" + freeMb + "M,转写已停止";
                            listener.onError(2, msg);
                            recording = false;
                        }
                        diskCheckCounter = 0;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(2, "录音出错");
        } finally {
            recording = false;
            releaseRecorder();
            if (mainStream != null) {
                try {
                    mainStream.close();
                    mainStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The last segment is handed over for upload here; samples still held in data below a
            // full chunk are not written.
            if (segmentStream != null) {
                try {
                    segmentStream.close();
                    segmentStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                FtpBean bean = new FtpBean();
                bean.folder = baseName.replace(".pcm", "");
                bean.path = dirPath + currentName;
                bean.name = currentName;
                Log.e("vnvn", currentName);
                app.addFtpBean(bean);
            }


            // A volume of 5 is reported before onFinish.
            listener.onVolume(5);
            listener.onFinish();
            Log.i(TAG, "录音完成");

            // The application is given the name of the last segment file.
            app.setRecordingName(currentName);
        }
    }


}
