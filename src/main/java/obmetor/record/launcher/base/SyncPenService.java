/*
 * Pulls recorded sessions from a BLE pen one at a time, saves each as an .opus file, decodes it to
 * a .pcm file beside it, and stores a meeting record in the local database. onBind starts
 * startSync, which queries the pen's sessions and drops those already matching a stored meeting
 * (removeSyncedSessions). It then fetches the first remaining session: the head callback opens the
 * StreamFileWriter singleton, the byte callback writes chunks, and the code callback closes the
 * file and hands its path to convertToPcm. On a one-thread executor, convertToPcm decodes the
 * file, calls saveMeetingRecord, and calls startSync again to query the pen anew. The callbacks
 * share currentSession, sessionList, the executor field and the writer's current path, so each
 * step assumes the one before it has finished.
 */
package obmetor.record.launcher.base;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.torsatec.penblesdk.reply.GetRecSessionsRsp;
import com.torsatec.penblesdk.reply.SyncFileHeadRsp;
import com.torsatec.penblesdk.reply.SyncFileTailRsp;
import com.torsatec.penblesdk.core.BleFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import obmetor.record.launcher.bean.MeetingBean;
import obmetor.record.launcher.util.DateUtils;
import obmetor.record.launcher.util.FileUtil;
import obmetor.record.launcher.util.MeetingDao;
import obmetor.record.launcher.util.StreamFileWriter;

/**
 * 同步文件到本地文件夹并生成记录文件
 */
public class SyncPenService extends Service {

    /**
     * Obtained in onCreate; if it is null, onBind returns the binder without starting any sync.
     */
    private com.torsatec.penblesdk.api.BleAgent bleManager;
    private MyApplication app;
    private String fileDir="";
    /**
     * Sessions from the latest query, minus those already stored; only index 0 is fetched per
     * startSync call.
     */
    private ArrayList<BleFile> sessionList;
    /**
     * Its session id gives the file name and meeting time, and its file size marks the end of the
     * byte stream.
     */
    private BleFile currentSession;
    private ArrayList<MeetingBean> meetingList;
    /**
     * One instance is reused for every save, with all fields shown in saveMeetingRecord
     * overwritten each time.
     */
    private MeetingBean currentMeeting = new MeetingBean();

    /**
     * Returned from onBind; getService hands the client this instance so it can call setCallback.
     */
    private SyncBinder binder = new SyncBinder();
    private SyncCallback callback;

    public SyncPenService() {
    }
    public class SyncBinder extends Binder{
        public SyncPenService getService(){
            return SyncPenService.this;
        }
    }
    /**
     * onSaved is called after each meeting insert, on the conversion thread rather than the main
     * thread.
     */
    public interface SyncCallback{
        public void onSaved();
    }
    /**
     * Used only for timing logs: start of the first sync, end of the latest download, end of the
     * latest PCM decode.
     */
    private long syncStartTime,syncFinishTime,pcmFinishTime;
    /**
     * Keeps syncStartTime at the first startSync call for the whole life of the service.
     */
    private  boolean firstSync=true;
    /**
     * 开始同步录音
     */
    private void startSync(){

        if(firstSync) {
            syncStartTime=System.currentTimeMillis();
            firstSync=false;
        }
        //获取所有会话列表
        Log.e("blefile","init");
        // The BoolCallback ignores its result; the session list arrives in the ResultCallback
        // below.
        bleManager.queryRecords(20000101L, false, new com.torsatec.penblesdk.core.Callbacks.BoolCallback() {
            @Override
            public void onSuccess(boolean result) {

            }
        }, new com.torsatec.penblesdk.core.Callbacks.ResultCallback<GetRecSessionsRsp>() {
            @Override
            public void onData(GetRecSessionsRsp data) {
                // Replaced on every query; removeSyncedSessions then edits this same list in
                // place.
                sessionList = data.getSessions();
                removeSyncedSessions(sessionList);
                Log.e("blefile", sessionList.size() + ".");
                if (sessionList.size() > 0) {
                    currentSession = sessionList.get(0);
                    Log.e("blefile123", "正在同步Session ：" + currentSession.getSessionId()+"."+currentSession.toString());
                    Log.e("blefile", "zz.");
                    //服务线程  同步文件
                    app.setFtpEnabled(true);
                    // A one-element array so the head callback can store the time and the tail
                    // callback can read it.
                    final long[] headerTime = new long[1];
                    bleManager.fetchFile(currentSession.getSessionId(), 0L, 0L, new com.torsatec.penblesdk.core.Callbacks.BoolCallback() {
                        @Override
                        public void onSuccess(boolean result) {
                            Log.e("blefile", " 发送结果: " + result);
                        }
                    }, new com.torsatec.penblesdk.core.Callbacks.ResultCallback<SyncFileHeadRsp>() {
                               @Override
                               public void onData(SyncFileHeadRsp data) {
                                   Log.e("blefile", " 文件头: " + data.toString()+"zz");
                                   SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                                   format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                                   fileDir = app.getRecordDir();
                                   // data.getSessionId() is multiplied by 1000, so it is treated as seconds.
                                   // The file is named by that UTC stamp plus ".opus".
                                   String recordName = format.format(data.getSessionId() * 1000L);  //存入文件名的时间
                                   // The writer's path set here is read later by the code
                                   // callback, convertToPcm and saveMeetingRecord, so it must not
                                   // be reopened before they finish.
                                   StreamFileWriter.getInstance().open(fileDir + recordName + ".opus");
                                   Log.e("blefile", " 返回文件头: " + data + "\n文件保存路径: " + StreamFileWriter.getInstance().getPath());
                                   headerTime[0] = System.currentTimeMillis();
                               }
                           }
                            , new com.torsatec.penblesdk.core.Callbacks.ResultCallback<SyncFileTailRsp>() {
                                          @Override
                                          public void onData(SyncFileTailRsp data) {
                                              long elapsed= System.currentTimeMillis()-headerTime[0];
                                              // currentSession.getFileSize() over 1024, divided by the
                                              // seconds since the header arrived; e.g. 204800 over
                                              // 4000 ms gives 50 KB/s. An elapsed time of zero
                                              // gives Infinity.
                                              double speed=(currentSession.getFileSize()/1024.0) /(elapsed/ 1000.0);
                                              String out=String.format(Locale.getDefault(),"传输平均速度(KB/s)：%.5f",speed);
                                          }
                                      }, com.torsatec.penblesdk.decode.impl.DecoderFactory.createOpusDecoder().withByteCallback(new com.torsatec.penblesdk.decode.TimedDataCallback<byte[]>() {
                        // A value of -1 means no chunk has arrived yet; the first chunk only
                        // starts the clock.
                        private long lastTime = -1L;
                        private long byteCount = 0L;
                        /**
                         * 字节回调，带文件offset
                         *
                         * @param data
                         * @param offset
                         */
                        @Override
                        public void onData(byte[] data, long offset) {
                            StreamFileWriter.getInstance().write(data);
                            // Closes once a chunk ends exactly at the file size, e.g. offset
                            // 204000 plus 800 bytes for a 204800-byte file; the code callback
                            // closes again afterwards.
                            if (offset + data.length == currentSession.getFileSize()) {
                                Log.e("blefile","同步完成");
                                StreamFileWriter.getInstance().close();
                            }
                            byteCount += data.length;
                            // KB received since lastTime divided by seconds, measured about once a
                            // second; e.g. 51200 bytes over 1250 ms gives 40 KB/s, then the
                            // counter resets.
                            if (lastTime < 0) {
                                lastTime = System.currentTimeMillis();
                            } else {
                                long now = System.currentTimeMillis();
                                long gap = now - lastTime;
                                if (gap > 1000L) {
                                    double speed = (double) byteCount / 1024 / (gap / 1000.0d);
                                    byteCount = 0L;
                                    lastTime = System.currentTimeMillis();
                                    String.format(Locale.getDefault(), "%.5f KB/s", speed);
                                }
                            }
                        }
                    }).withCodeCallback(new com.torsatec.penblesdk.decode.Callbacks.CodeCallback() {
                                        @Override
                                        public void onCode(int code) {
                                            //同步完成后及时关闭流
                                            StreamFileWriter.getInstance().close();
                                            Log.e("blefile", "同步语音包已完成 :" + code +",保存路径:"+StreamFileWriter.getInstance().getPath());
                                            syncFinishTime=System.currentTimeMillis();
                                            Log.e("blefiled", syncFinishTime-syncStartTime +"..");
                                            //语音包下载成功后
                                            convertToPcm(StreamFileWriter.getInstance().getPath());
                                        }
                                    })
                    );
                } else {
                    // Nothing left to sync, so the FTP flag is cleared and the chain stops.
                    app.setFtpEnabled(false);
                }
            }
        });
    }



    /**
     * 获取之后需要同步，只获取所有未同步的session文件
     * @param fileList
     */
    private void removeSyncedSessions(ArrayList<BleFile> fileList ){

        //获取笔记列表
        Log.e("blefile123","fileList :"+fileList);
        // Refreshes meetingList from the database; the path argument is not used by loadMeetings.
        loadMeetings(app.getRecordDir());
        // The loops read the sessionList field rather than fileList; they are the same list when
        // called from startSync.
        for (int i = 0; i < meetingList.size(); i++) {
            String meetTime=meetingList.get(i).getTime();
            for (int j = 0; j < sessionList.size(); j++) {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                fileDir = app.getRecordDir();
                String recordSessionIdTime = format.format(sessionList.get(j).getSessionId() *1000L);  //存入文件名的时间
                // Dropping three characters from the 14-digit stamp keeps it down to the tens
                // digit of minutes, so 08:35:12 and 08:31:40 match while 08:29:59 does not.
                String sessionPrefix=recordSessionIdTime.substring(0,recordSessionIdTime.length()-3);//截短,去掉最后三位
                // Uses the session stamp's length, so a meeting time shorter than 11 characters
                // throws StringIndexOutOfBoundsException.
                String meetingPrefix=meetTime.substring(0,recordSessionIdTime.length()-3);
                if(sessionPrefix.equals(meetingPrefix)){
                    // At most one session is removed per meeting; the break also avoids continuing
                    // with shifted indexes after the removal.
                    sessionList.remove(j);
                    break;
                }
            }
        }
    }


    /**
     * Gives the name convertToPcm writes, e.g. rec.opus becomes rec.opus.pcm; paths not ending in
     * .opus are returned unchanged.
     */
    private String toPcmPath(String filePath) {
        if (filePath.endsWith(".opus")) {
            return filePath + ".pcm";
        }
        return filePath;
    }

    /**
     * Builds the record from currentSession and the writer's path, so it must run before the next
     * fetch reopens the writer.
     */
    private void saveMeetingRecord(){

        Log.e("blefile","opus 转写完成！");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        // The same 14-digit stamp as the file name; removeSyncedSessions compares against this
        // time on later queries.
        String id = format.format(currentSession.getSessionId()*1000L); //转换后的id
        String time=DateUtils.formatTimestampGmt(currentSession.getSessionId()*1000L);
        currentMeeting.setChinesetext("未转写");
        currentMeeting.setPath(toPcmPath(StreamFileWriter.getInstance().getPath()));
        currentMeeting.setTime(id);
        currentMeeting.setIsedit("0");
        currentMeeting.setType("offline");
        currentMeeting.setTitle(app.getLoginName() + "-" +DateUtils.formatMinuteGmt(currentSession.getSessionId()*1000L));
        currentMeeting.setStatus("-1");
        currentMeeting.setFileid("");
        // The insert result is only logged, and the callback fires whether or not the insert
        // succeeded.
        Log.e("blefile","zzzz"+ new MeetingDao(getApplicationContext()).insert(currentMeeting));
        if(callback!=null) {
            Log.e("blefile","回调成功");
            callback.onSaved();
        }
        else{
            Log.e("blefile","回调失败");
        }
    }

    /**
     * Replaced on each convertToPcm call, and nulled by the task itself and by the write-error
     * handler; the read loop watches this field to decide when to stop.
     */
    ExecutorService executor;
    ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("tnt-demo-opus2pcm-pool-%d").build();

    /**
     * 将opus转换成pcm
     * @param path
     */
    private void convertToPcm(final String path){
        // An empty path returns before saving or continuing, so the sync chain ends here.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        Log.e("pcm文件", "pcm init");
        //关闭之前的executor
        if(executor!=null&&!executor.isShutdown()) {
            executor.shutdown();
        }
        executor = null;
        // One thread with a queue of one and AbortPolicy; because a fresh executor is built per
        // call, this single execute is always accepted.
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(1), threadFactory, new ThreadPoolExecutor.AbortPolicy());
        executor.execute(new Runnable() {
            //注意此executor不一定是创建的那个
            FileInputStream inputStream = null;
            BufferedInputStream bufferedInputStream = null;
            FileOutputStream fileOutputStream = null;
            BufferedOutputStream bufferedOutputStream = null;

            @Override
            public void run() {
                final File file = new File(path);
                if (file.exists()) {
                    Log.e("pcm文件", "pcm start");
                    com.torsatec.penblesdk.decode.OpusPcmDecoder decoder = com.torsatec.penblesdk.decode.impl.DecoderFactory.createOpusPcmDecoder().withDataCallback(new com.torsatec.penblesdk.decode.TimedDataCallback<short[]>() {
                        @Override
                        public void onData(short[] data, long offset) {
                            byte[] pcmBytes = toBytes(data);
                            try {
                                // The .pcm file is created only on the first decoded chunk, so no
                                // file appears if the decoder emits nothing.
                                if (fileOutputStream == null || bufferedOutputStream == null) {
                                    String filePath = file.getAbsolutePath();
                                    File pcmFile = new File(filePath + ".pcm");
                                    fileOutputStream = new FileOutputStream(pcmFile);
                                    bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                                }
                                bufferedOutputStream.write(pcmBytes);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A write failure shuts down and nulls the executor, which ends
                                // the read loop on its next check.
                                executor.shutdown();
                                executor = null;
                            }
                        }
                    });
                    try {
                        inputStream = new FileInputStream(file);
                        bufferedInputStream = new BufferedInputStream(inputStream);
                        int index = 0;
                        // Reads in 80-byte chunks for as long as the executor field is live.
                        while (executor != null && !executor.isShutdown()) {
                            byte[] buffer = new byte[80];
                            int size = bufferedInputStream.read(buffer, 0, buffer.length);
                            if (size > 0) {
                                // The offset is index times 80, e.g. the fourth read (index 3) is
                                // passed offset 240; a short final read still uses this stride.
                                decoder.onData(java.util.Arrays.copyOf(buffer, size), index * buffer.length * 1);
                                index++;
                            } else {
                                // read returns -1 at end of file, which ends the loop.
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (bufferedInputStream != null) {
                            try {
                                bufferedInputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        if (bufferedOutputStream != null) {
                            try {
                                bufferedOutputStream.flush();
                                bufferedOutputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            bufferedOutputStream = null;
                        }

                        if (fileOutputStream != null) {
                            try {
                                fileOutputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            fileOutputStream = null;
                        }
                    }
                    // Called only after all input has been passed in and the streams have been
                    // closed.
                    decoder.onCode(1);
                    pcmFinishTime=System.currentTimeMillis();
                    Log.e("blefiled", pcmFinishTime-syncFinishTime +"zzz");
                    // Reports complete or interrupted from the executor state left by the loop or
                    // by a write error.
                    Log.e("pcm文件", "" + (executor != null && !executor.isShutdown() ? " 完成" : " 中断") + " ,PCM文件保存在：" + file.getAbsolutePath() + ".pcm");
                    Log.e("FileUtil",StreamFileWriter.getInstance().getPath());
                    // Runs even if the loop stopped early, as long as the .opus file existed.
                    saveMeetingRecord();
                    // Holds the writer's path, that is the .opus file, which is what FileUtil
                    // receives.
                    String pcmPath= StreamFileWriter.getInstance().getPath();
                    Log.e("FileUtil",pcmPath);
                    FileUtil.getInstance().init(pcmPath).loadFile(pcmPath);
                    //开始同步下一个文件
                    if(sessionList.size()>0)
                        startSync();
                    else{
                        app.setFtpEnabled(false);
                    }
                } else {
                    // A missing file means no record is saved, no next sync starts and the FTP
                    // flag is left unchanged.
                    Log.e("pcm文件", "载入文件失败");
                }
                // Releases the conversion thread once this run is over, whichever branch was
                // taken.
                if(executor!=null&&!executor.isShutdown()) {
                    executor.shutdown();
                }
                executor = null;
            }
        });
    }

    /**
     * 读取应用内部录音记录
     */

    public void loadMeetings(String path){

        // Reverses the order returned by queryAll(false); the path parameter is ignored.
        meetingList = new MeetingDao(getApplicationContext()).queryAll(false);
        Collections.reverse(meetingList);
    }

    /**
     * If a save happens before this is set, onSaved is missed and only the failure line is logged.
     */
    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }
    @Override
    public IBinder onBind(Intent intent) {
        if(bleManager!=null) {
            startSync();
        }
        return binder;
    }
    /**
     * Little-endian, two bytes per sample: 0x1234 becomes 0x34, 0x12, and -1 becomes 0xFF, 0xFF.
     */
    public byte[] toBytes(short[] data) {
        byte[] bytes = new byte[data.length * 2];  //short 2字节 byte1字节，相差两倍

        for (int i = 0; i < data.length; i++) {
            byte dt[] = new byte[2];  //创建一个长度为2的byte数组
            //&：操作位都为1时才得1，short所占字节数的一个字节是8位，8个1相与显然是8个1(全0xff)
            dt[0] = (byte) (data[i] & 0xff);  //得到低字节
            dt[1] = (byte) ((data[i] >> 8) & 0xff);  //得到高字节
            // dt array复制到bytes,2字节
            System.arraycopy(dt, 0, bytes, i * 2, 2);
        }
        return bytes;
    }
    @Override
    public void onCreate() {
        // The cast needs the application class to be MyApplication, and both fields must be set
        // before onBind uses them.
        app = (MyApplication) getApplication();
        bleManager = com.torsatec.penblesdk.TntAgent.getBleAgent();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
