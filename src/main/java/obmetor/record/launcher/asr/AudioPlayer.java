/*
 * Plays a raw 16 kHz, mono, 16-bit PCM file, whose path comes from a MeetingBean, through a
 * streaming AudioTrack on whatever thread runs this Runnable. setMeeting must be called before
 * run, because it creates the File and the track that run uses, and the listener must be set first
 * too, since run calls it without a null check. seekPercent and pause only change fields that run
 * reads: playedBytes is the byte offset run skips to, and the volatile playing flag ends its loop.
 * release frees the track, so setMeeting must be called again before the next run.
 */
package obmetor.record.launcher.asr;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.bean.MeetingBean;

/**
 * 播放模块，传入一个meetingBean，生成一个播放类 进行播放
 */

public class AudioPlayer implements Runnable {
    private final String tag = AudioPlayer.class.getSimpleName();

    private PlayListener listener = null;
    private AudioTrack track;
    private int minBufferSize;
    private File file;
    private long fileLength;
    private final int sampleRate = 16000;
    /**
     * 16000 two-byte samples per second on one channel gives 32000 bytes per second of audio.
     */
    private final int bytesPerSecond = sampleRate * 2;
    /**
     * Byte offset into the file; run skips to it on start, advances it per written chunk and
     * resets it to 0 at end of file.
     */
    private int playedBytes;

    /**
     * Volatile so that pause, called from another thread, is seen by the run loop.
     */
    private volatile boolean playing;
    private int totalSeconds;
    private MeetingBean meeting;
    private Context context;
    private MyApplication app;

    public AudioPlayer(Context context) {
        this.context = context;
        app = (MyApplication) this.context.getApplicationContext();
    }

    private void prepareTrack() {
        file = new File(meeting.getPath());//获取文件地址

        fileLength = file.length();
        // Integer division drops the partial second, e.g. a 100000-byte file gives 3 seconds.
        totalSeconds = (int) (fileLength / (bytesPerSecond));//得到总共的秒数
        playedBytes = 0;

        minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        track.setStereoVolume(1, 1);
    }

    public int getTotalSeconds() {
        return totalSeconds;
    }

    public void seekPercent(int percent) {
        //不能完全准确的定位 因为他是已0.1秒准确定位的
        playedBytes = (int) (percent * 0.01 * fileLength / 3200.0) * 3200;
    }

    public void setMeeting(MeetingBean meeting) {

        this.meeting = meeting;
        prepareTrack();
    }

    public void setListener(PlayListener listener) {
        this.listener = listener;
    }

    public int getCurrentSecond() {
        // One-based: playedBytes 48000 gives 48000 / 32000 + 1 = 2.
        return (int) (playedBytes / bytesPerSecond) + 1;
    }

    public void pause() {
        // Only clears the flag; run leaves its loop at the next check and stops the track in
        // finally, while playedBytes keeps the position for the next run.
        if (playing) {
            playing = false;
        }
    }

    public void release() {
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
    }

    public AudioTrack getTrack() {
        return track;
    }

    @Override
    public void run() {
        FileInputStream fis = null;

        try {
            playing = true;
            fileLength = file.length();//得到全部的文件的长度
            totalSeconds = (int) (fileLength / (bytesPerSecond));//得到总共的秒数
            fis = new FileInputStream(file);

            // skip can move fewer bytes than asked, so the offset is replaced by the count
            // actually skipped.
            playedBytes = (int) fis.skip(playedBytes);

            track.play();
            Log.i(tag, "开始播放 " + playedBytes);//已经跳过的字节数
            listener.onPlayStart();//通知开始播放

            byte[] buffer = new byte[3200];//0.1秒共32000*0.1=3200字节
            int readSize;
            while (playing) {//是否正在播放

                readSize = fis.read(buffer);

                // End of file resets the offset, so the next run starts from the beginning.
                if (readSize == -1) {//到文件流末尾了
                    playedBytes = 0;
                    playing = false;
                    break;
                }

                // Rechecked after the read, so a pause during read neither plays that chunk nor
                // counts it, and the next run reads it again.
                if (playing) {
                    track.write(buffer, 0, readSize);
                    playedBytes += readSize;
                }

            }
        } catch (Exception e) {
            Log.e("asdd", "" + e.getMessage());
            e.printStackTrace();
            listener.onError();
        } finally {
            // onFinish below fires on every exit, including after onError.
            if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                track.stop();
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            listener.onFinish();
            Log.i(tag, "播放完成");
        }
    }

    public interface PlayListener {

        void onPlayStart();//开始播放

        void onError();

        void onFinish();
    }
}
