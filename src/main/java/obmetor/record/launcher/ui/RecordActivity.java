/*
 * Runs one recording session from a Bluetooth recording pen. It starts the pen and decodes its
 * Opus stream to 16-bit PCM. It regroups the samples into 1600-sample frames, applies gain,
 * appends them to a .pcm file and queues them for a VAD thread. Speech-recognition results arrive
 * as local broadcasts: final ones become timed AudiosectionBean entries and lines in a .txt file,
 * and partial ones are shown underlined after the running transcript. A server transfer is opened
 * at the first start and closed at the end, when the sections are saved as JSON through
 * MeetingDao. UiHandler on the main thread drives the countdown, the seconds timer, the microphone
 * icon and the final save, in the order initViews, startRecording (possibly paused and resumed),
 * stopRecording, finishRecording.
 */
package obmetor.record.launcher.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.torsatec.penblesdk.TntAgent;
import com.torsatec.penblesdk.api.BleAgent;
import com.torsatec.penblesdk.core.Callbacks;
import com.torsatec.penblesdk.reply.RecordPauseRsp;
import com.torsatec.penblesdk.reply.RecordStartRsp;
import com.torsatec.penblesdk.reply.RecordStopRsp;
import com.torsatec.penblesdk.decode.TimedDataCallback;
import com.torsatec.penblesdk.decode.impl.DecoderFactory;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.ProtocolException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.bean.AudiosectionBean;
import obmetor.record.launcher.bean.MeetingBean;
import obmetor.record.launcher.bean.SceneBean;
import obmetor.record.launcher.dialog.FinishTransferDialog;
import obmetor.record.launcher.dialog.LoadingDialog;
import obmetor.record.launcher.util.DateUtils;
import obmetor.record.launcher.util.MeetingDao;
import obmetor.record.launcher.util.UserPrefs;
import obmetor.record.launcher.asr.VadTask;
import obmetor.record.recordpen.R;

/**
 * 录音
 */
public class RecordActivity extends Activity implements View.OnClickListener, FinishTransferDialog.FinishTransferListener {
    public String TAG = "RecordActivity";
    /**
     * Set together with isStarted when startRecording begins and cleared by pause or stop; while
     * it is set a second startRecording call returns at once, so the delayed first start and an
     * early button press cannot both start the pen.
     */
    private boolean isStarting = false;
    /**
     * Stays below 1600 between decoder callbacks; slots from this index on are not yet valid
     * samples.
     */
    private int bufferFill = 0; // 当前已填充的采样数
    /**
     * Replaced by a new array after each full frame, because the completed array itself is handed
     * to voiceQueue and must not be overwritten by later samples.
     */
    private short[] frameBuffer = new short[1600]; // 1600个采样的缓冲区，即3200字节
    /**
     * Set when a VAD thread is launched and cleared once VadTask reports it has stopped, so the
     * next frame launches a fresh thread.
     */
    private boolean vadRunning = false; // 用于监控vad线程是否执行
    /**
     * Holds the final result currently being processed by asrReceiver; updateParagraphBreak and
     * addAudioSection read it from here rather than as a parameter.
     */
    private String recognizedText = ""; // 语音识别的最终结果
    /**
     * Its 14-digit stamp names the .pcm and .txt files, is sent as start_time and is read by
     * position in formatTitle.
     */
    public SimpleDateFormat timestampFormat = new SimpleDateFormat(
            "yyyyMMddHHmmss");

    /**
     * handleVoiceData produces into this queue and the VadTask thread consumes from it.
     */
    private BlockingQueue<short[]> voiceQueue;  // 用于存放待VAD处理的音频
    private VadTask vadRecorder;    // VAD任务
    /**
     * Opened in append mode, so a file with the same stamp is extended rather than replaced; both
     * are closed in finishRecording.
     */
    private FileOutputStream pcmStream, txtStream;  // pcm文件和识别文本txt;
    /**
     * True from startRecording until pause or stop; onClick uses it to choose between starting and
     * pausing.
     */
    private boolean isStarted = false;
    private boolean pendingStart = true;
    /**
     * One entry per final recognition result, in arrival order, so an index here matches the
     * sentenceIndex value when that entry was added.
     */
    private ArrayList<AudiosectionBean> audioSections;
    private LoadingDialog loadingDialog;
    private FinishTransferDialog exitDialog;
    private BleAgent penManager;
    private MyApplication application;
    private ScrollView scrollView;
    private TextView finishButton, recordText, timerText,
            titleText, backText;
    /**
     * Incremented after each final result; before the increment it equals the index of the section
     * just added.
     */
    private int sentenceIndex;
    /**
     * Display text only: it starts with a tab, gains "\n\t" at paragraph breaks and is trimmed
     * from the front past 10000 characters, while audioSections keeps every result.
     */
    private StringBuilder transcript;
    private ImageView startButton, waveImage, backIcon, micImage;
    /**
     * Latest partial result; null until the first one arrives, and cleared when a non-empty final
     * result lands. stopRecording checks it to decide whether to wait for a final result.
     */
    private String partialText;
    /**
     * Picked by index in updateMicLevel from the RMS level of the latest frame.
     */
    private int[] micIcons = {R.mipmap.mic1, R.mipmap.mic2, R.mipmap.mic3, R.mipmap.mic4, R.mipmap.mic5
            , R.mipmap.mic6, R.mipmap.mic7, R.mipmap.mic8, R.mipmap.mic9, R.mipmap.mic10, R.mipmap.mic11
            , R.mipmap.mic12, R.mipmap.mic13, R.mipmap.mic14, R.mipmap.mic15};
    private MeetingBean meeting;
    /**
     * meetingId also marks that a transfer was requested: startTransfer sets it before sending.
     * fileId is written on an OkHttp thread when the server answers 200.
     */
    private String startTimeText, fileId, meetingId, title;
    /**
     * Each final result adds its ASR_RESULT_PCMTIMES value; addAudioSection treats the entries as
     * consecutive durations and sums them into section times.
     */
    private ArrayList<Float> pauseTimes = new ArrayList<>();
    private UiHandler uiHandler;
    private LinearLayout backLayout;
    /**
     * Counts frames written to the .pcm file, for the log line in writeAudioFrame.
     */
    private int frameCount;
    /**
     * Seconds left in the start-up countdown; UiHandler case 4 steps it from 3 down to 0.
     */
    private int countdownValue = 3;
    private boolean isActive = true;
    /**
     * Set only when the pen answers status 0 to a start request; until then the finish button is
     * ignored.
     */
    private boolean readyToRecord = false;
    private ImageView readyPicture;
    /**
     * Set by updateParagraphBreak when it has placed a leading 。 before a paragraph break; the 400
     * branch then drops that character from recognizedText.
     */
    private boolean skipLeadingPunct = false;
    /**
     * lastPcmTimes is the raw time string of the latest final result and becomes the end time of a
     * lone first section.
     */
    private String lastPcmTimes = "", lastSentence = "";
    /**
     * Index in audioSections of the latest section with non-empty text; leading punctuation of the
     * next result is attached there.
     */
    private int lastSentenceIndex = 0;
    /**
     * True when the current result's first character has been moved onto the previous section, so
     * addAudioSection leaves it out of the new one.
     */
    private boolean sentencePrepended = false;
    /**
     * Set by stopRecording; from then on a final result triggers the save at once instead of
     * waiting for the timeout.
     */
    private boolean stopRequested = false;
    /**
     * RMS of the latest frame after gain, written on the decoder thread by measureEnergy and read
     * on the main thread by UiHandler case 3.
     */
    private int micEnergy;
    /**
     * Same Application object as application, assigned in onCreate; startTransfer reads the login
     * name for file_name from it.
     */
    private MyApplication app;

    /**
     * Takes the month from characters 4–5 and the day from characters 6–7 of a yyyyMMddHHmmss
     * stamp; a string shorter than 8 characters throws StringIndexOutOfBoundsException.
     */
    private String formatTitle(String str){
        return str.substring(4,6)+"月"+str.substring(6,8)+"日的录音";
    }
    /**
     * Html.fromHtml collapses plain whitespace, so newlines become <br> and each tab becomes eight
     * non-breaking spaces. The pending text follows the committed text in grey and underlined, and
     * only its tabs are converted.
     */
    private void showTranscript(String str, String temp) {
        Log.e(TAG, "content::::" + str + ",temp::::" + temp);
        str = str.replaceAll("\n", "<br>").replaceAll("\t",
                "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        temp = temp.replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        Log.e(TAG, "处理之后的 content::::" + str + ",temp::::" + temp);
        recordText.setText(Html.fromHtml(str + "<font color=\"#AAA797\"><u>" + temp + "</u></font>"));
    }

    /**
     * vad监控回调
     */
    VadTask.VadCallback vadCallback = new VadTask.VadCallback() {
    };

    /**
     * Registered with LocalBroadcastManager in initViews and unregistered in onDestroy; local
     * broadcasts are delivered on the main thread, so onReceive can touch views and uiHandler
     * directly.
     */
    private BroadcastReceiver asrReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "asr.rec.action":
                    Bundle bundle = intent.getExtras();
                    // 401 is a partial result, 400 a final one, and 402 an error text shown in
                    // place of the partial result.
                    switch (bundle.getInt("ASR_RESULT_RET")) {
                        case 401:
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            partialText = bundle.getString("ASR_RESULT_STRING");
                            // An empty partial result leaves the display unchanged.
                            if (!partialText.equals(""))
                                showTranscript(transcript.toString(), partialText);
                            Log.e("abcd1", partialText);
                            break;
                        case 400:
                            // Cancels the save that stopRecording may have delayed by 3 seconds;
                            // if a stop was requested, the save is posted again at the end of this
                            // branch, after this result is recorded.
                            uiHandler.removeMessages(6);
                            sentencePrepended = false;
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            recognizedText = bundle.getString("ASR_RESULT_STRING");
                            Log.e("abcd4", recognizedText + ".");
                            // A result starting with ，, 。 or ？ belongs to the previous sentence.
                            // That character is appended to the section at lastSentenceIndex.
                            // Example: previous section 你好 and new result 。今天 give 你好。 and 今天.
                            if (recognizedText.startsWith("，") || recognizedText.startsWith("。") || recognizedText.startsWith("？")) {

                                Log.e("abcd45", recognizedText + "." + audioSections.size() + "/" + lastSentenceIndex);

                                // Skipped when no section exists yet, so the first result keeps
                                // its punctuation.
                                if (audioSections.size() > lastSentenceIndex) {
                                    Log.e("abcd456", recognizedText + ".");
                                    audioSections.get(lastSentenceIndex).setTxt(audioSections.get(lastSentenceIndex).getTxt() + recognizedText.substring(0, 1));
                                    sentencePrepended = true;
                                }
                            }
                            lastPcmTimes = bundle.getString("ASR_RESULT_PCMTIMES");
                            // The time string must parse as a float; it is stored before
                            // addAudioSection so the new section's times include it.
                            pauseTimes.add(Float.valueOf(lastPcmTimes));
                            addAudioSection();
                            // Empty results still add a section but leave lastSentenceIndex
                            // unchanged, so later punctuation goes to the last section with text.
                            if (!recognizedText.equals("")) {
                                lastSentenceIndex = sentenceIndex;
                            }
                            String str = transcript.toString();
                            if (!recognizedText.equals("")) {
                                // Works on the transcript before this result is appended: it may
                                // add 。 and "\n\t" and set skipLeadingPunct.
                                updateParagraphBreak(str);
                            }
                            if (skipLeadingPunct) {
                                // The 。 already added by updateParagraphBreak stands in for this
                                // result's first character.
                                if (recognizedText.length() > 0) {
                                    recognizedText = recognizedText.substring(1, recognizedText.length());
                                }
                            }
                            // Past 10000 characters the oldest 5000 are dropped from the display,
                            // including the leading tab and any breaks among them.
                            if (transcript.length() > 10000) {
                                transcript.replace(0, 5000, "");
                            }
                            transcript.append(recognizedText);
                            if (!recognizedText.equals("")) {
                                partialText = "";
                                showTranscript(transcript.toString(), "");
                            }
                            // Runs for every final result, empty or not, matching the one section
                            // addAudioSection adds each time.
                            sentenceIndex++;

                            // After a stop request, a final result finishes the recording, once.
                            if (stopRequested && !isFinishing()) {
                                uiHandler.sendEmptyMessage(6);
                            }

                            break;
                        case 402:
                            partialText = bundle.getString(
                                    "ASR_RESULT_ERROR_STRING");
                            showTranscript(transcript.toString(), partialText);
                            Log.e("abcd", partialText);
                            break;
                    }
                    break;
                // Ends the session the same way as the finish button, without the readyToRecord
                // check.
                case "deviceOpRecordStart":
                    stopRecording();
                    break;
            }
        }
    };

    /**
     * 接收一帧音频数据
     */
    private void handleVoiceData(short[] audioData) {
        // Runs once per completed 1600-sample frame. writeAudioFrame writes the scaled samples back
        // into audioData, so measureEnergy and the frame queued for VAD see the gain applied once.
        try {
            writeAudioFrame(audioData); // 写入PCM文件
            measureEnergy(audioData);
            Log.e("abcd", "receiveVoiceData: " + audioData.length);
            // LinkedBlockingQueue.add throws IllegalStateException when the 500 slots are full.
            // That lands in the catch below, so the frame is already in the .pcm file but never
            // reaches VAD.
            boolean add = voiceQueue.add(audioData);
            if (!add) {
                Log.e("asdfrecord", add + ".");
            }
            // The 100 ms sleep runs on the decoder callback thread and delays its return by that
            // much.
            if (!vadRunning) {
                new Thread(vadRecorder).start();    // 启动vad线程
                vadRunning = true;
                Log.e("abcd", "开启VAD线程");
                Thread.sleep(100);
            }
            // Clearing the flag lets the next frame start a new VAD thread once VadTask reports it
            // is not running.
            if (!vadRecorder.isRunning()) {
                vadRunning = false;
            }
        } catch (Exception iae) {
            iae.printStackTrace();
        }
    }

    /**
     * Called once from onCreate on the main thread, so uiHandler is bound to the main looper and
     * all its messages run there.
     */
    private void initViews() {
        sentenceIndex = 0;
        micImage = findViewById(R.id.mic_energe);
        readyPicture = findViewById(R.id.iv_readypicture);
        uiHandler = new UiHandler(this);
        timerText = findViewById(R.id.recordtimetv);
        titleText = findViewById(R.id.title_record);
        meeting = new MeetingBean();
        meeting.setType("record");
        audioSections = new ArrayList<>();
        application = (MyApplication) getApplication();
        // The timer in UiHandler counts recordSeconds on the Application object, so each session
        // starts it from zero.
        application.recordSeconds = 0;
        penManager = TntAgent.getBleAgent();
        startButton = findViewById(R.id.record_start_iv);
        finishButton = findViewById(R.id.record_finish_tv);
        recordText = findViewById(R.id.record_tv);
        waveImage = findViewById(R.id.iv_record);
        backLayout = findViewById(R.id.main_back_layout);
        backIcon = findViewById(R.id.main_back_iv);
        backText = findViewById(R.id.main_back_tv);
        backIcon.setOnClickListener(this);
        backText.setOnClickListener(this);
        Glide.with(this).load(R.mipmap.waveform).into(waveImage);
        scrollView = findViewById(R.id.record_scroll_view);
        startButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        transcript = new StringBuilder();
        // The leading tab indents the first paragraph; showTranscript renders it as eight
        // non-breaking spaces.
        transcript.append("\t");

        voiceQueue = new LinkedBlockingQueue<short[]>(500);
        vadRecorder = new VadTask(voiceQueue, RecordActivity.this);
        vadRecorder.setCallback(vadCallback);
        IntentFilter filter = new IntentFilter("asr.rec.action");
        filter.addAction("deviceOpRecordStart");
        LocalBroadcastManager.getInstance(this).registerReceiver(asrReceiver, filter);

        long currentTimeMillis = System.currentTimeMillis();
        // The same stamp names both files, becomes the meeting time and is part of meetingId.
        startTimeText = timestampFormat.format(currentTimeMillis);
        title = application.getLoginName() + "-" +
                DateUtils.formatMinute(currentTimeMillis);
        Log.e("format", startTimeText);
        titleText.setText(formatTitle(startTimeText));
        // Shows 3, 2, 1 over the next three seconds and then the transcript; the pen start below
        // runs 1.5 s in, independently of the countdown.
        startCountdown();

        try {
            pcmStream = new FileOutputStream(new File(application.getRecordDir() +
                    startTimeText + ".pcm"), true);   // 创建PCM文件
            txtStream = new FileOutputStream(new File(application.getRecordDir() +
                    startTimeText + ".txt"), true);   // 创建txt文件
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // startRecording runs on this background thread; it touches no views itself, and the pen's
        // status answer goes through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1500);
                    startRecording();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Maps an RMS level to an icon. Levels 300 to 5599 use index level / 700 + 2: for example,
     * 2100 gives 3 + 2 = index 5. A level of 6000 falls in the 6500 band and gives index 11.
     */
    private void updateMicLevel(int level) {
        Log.e("energy", micEnergy + ".");
        if (level <= 0) {
            micImage.setImageResource(R.mipmap.mic_error);
        } else if (level <= 5) {
            micImage.setImageResource(R.mipmap.mic);
        } else {
            if (level < 100) {
                micImage.setImageResource(micIcons[7]);
            } else if (level < 300) {
                micImage.setImageResource(micIcons[8]);
            } else if (level < 5600) {
                micImage.setImageResource(micIcons[(level / 700) + 2]);
            } else if (level <= 6500) {
                micImage.setImageResource(micIcons[11]);
            } else if (level <= 7500) {
                micImage.setImageResource(micIcons[12]);
            } else if (level <= 9000) {
                micImage.setImageResource(micIcons[13]);
            } else {
                micImage.setImageResource(micIcons[14]);
            }
        }
    }

    /**
     * 判断是否需要换行
     */
    private void updateParagraphBreak(String str) {
        // Reset on every call, so the caller trims only the result that caused the break.
        skipLeadingPunct = false;
        // Only text after the last break counts, so the 100-character threshold applies per
        // paragraph.
        if (str.contains("\n\t")) {
            String[] split = str.split("\n\t");
            str = split[split.length - 1];
        }
        Log.e("zxzx", str);
        // A break is added once the paragraph holds at least 100 characters and the new result
        // starts or ends with 。. In the transcript the break goes before the new result. A leading
        // 。 is written first so it closes the old paragraph.
        if (str.length() >= 100 && (recognizedText.startsWith("。")
                || recognizedText.endsWith("。"))) {
            if (recognizedText.startsWith("。")) {
                skipLeadingPunct = true;
                transcript.append("。");
            }
            transcript.append("\n\t");
            try {
                // In the .txt file the break comes after this result, because addAudioSection has
                // already written the result's text.
                txtStream.write("\n\t".getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 检测音频数据，计算能量值
     */
    private void measureEnergy(short[] speechData) {
        int scaled;
        long sumSquared = 0;
        byte[] byteBuffer = new byte[speechData.length * 2];
        for (int i = 0; i < speechData.length; i++) {
            scaled = speechData[i];
            // Each square is at most 32768², which fits in an int, and the sum is a long, so a
            // 1600-sample frame cannot overflow it.
            sumSquared += scaled * scaled;

            for (int j = 0; j < 2; j++) {
                byteBuffer[i * 2 + j] = (byte) (speechData[i] >>> (j * 8) & 0xFF);
            }
        }
        // Root mean square of the frame. For example, 1600 samples of ±100 give sumSquared
        // 16000000; divided by 1600 that is 10000, whose square root is 100.
        micEnergy = (int) Math.sqrt(divideAsDouble(sumSquared, speechData.length));
        // The icon changes half a second later on the main thread, using micEnergy as it is at
        // that moment.
        uiHandler.sendEmptyMessageDelayed(3, 500);

    }

    private void startCountdown() {   // 倒计时
        // The countdown value rides in msg.obj, and UiHandler case 4 re-posts it one lower every
        // second.
        Message msg = new Message();
        msg.what = 4;
        msg.obj = countdownValue;
        uiHandler.sendMessageDelayed(msg, 0);
    }

    /**
     * 将音频数据按增益缩放后写入PCM文件
     */
    private void writeAudioFrame(short[] speechData) {
        int scaled;
        frameCount++;
        Log.e("oooo", "已经写入第" + frameCount + "帧");
        byte[] byteBuffer = new byte[speechData.length * 2];
        for (int i = 0; i < speechData.length; i++) {
            // The gain is read for every sample, and scaleSample clamps the product to the short
            // range before it is stored back.
            scaled = scaleSample(speechData[i], application.getRecordGain());
            speechData[i] = (short) scaled;

            for (int j = 0; j < 2; j++) {
                // Writes bytes little-endian: sample 0x1234 becomes 0x34 then 0x12. Before the
                // shift the short is widened with its sign, so & 0xFF keeps just one byte; -1
                // gives 0xFF, 0xFF.
                byteBuffer[i * 2 + j] = (byte) (speechData[i] >>> (j * 8) & 0xFF);
            }
        }

        try {
            // A failed write is only logged; the frame is missing from the file but still goes on
            // to measureEnergy and the queue.
            pcmStream.write(byteBuffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 结束录音
     */
    private void stopRecording() {
        Log.e("RecordActivity", "1");
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        // Stops the timer and the pen before stopRequested is set.
        requestStopRecord();
        stopRequested = true;
        // With no partial text pending there is nothing to wait for, so the save runs next.
        // Otherwise it waits up to 3 seconds; a final result arriving sooner cancels the delay and
        // posts the save itself.
        if (TextUtils.isEmpty(partialText)) {
            uiHandler.sendEmptyMessage(6);
        } else {
            uiHandler.sendEmptyMessageDelayed(6, 3000);
        }
        // This broadcast goes out before the save runs, because message 6 is handled only after
        // this method returns on the main thread; finishRecording then sends "exit" on the same
        // action.
        Intent intent = new Intent("ASR_STOP_ACTION");
        intent.putExtra("message", "end");
        sendBroadcast(intent);
    }

    /**
     * 结束录音，保存到数据库
     */
    private void finishRecording() {

        Log.e("RecordActivity", "2");
        try {
            Intent stop = new Intent();
            stop.setAction("ASR_STOP_ACTION");
            stop.putExtra("message", "exit");
            sendBroadcast(stop);
            // fileId is set only after transferStart answers with code 200; until then it is null
            // here and there is no transfer to end.
            if (fileId != null) notifyTransferEnd();
            // Only when a section exists, since appendFinalPeriod reads the last one.
            if (audioSections.size() > 0) {
                appendFinalPeriod();
            }
            // Sections are stored as a JSON array string in the meeting's chinesetext field, with
            // start and end times as strings.
            Gson gson = new Gson();
            String jsonsections = gson.toJson(audioSections);
            Log.e("vvvq", jsonsections + "..");

            meeting.setChinesetext(jsonsections);
            meeting.setPath(application.getRecordDir() + startTimeText + ".pcm");
            meeting.setTime(startTimeText);
            meeting.setIsedit("0");
            meeting.setStatus("5");
            meeting.setTitle(title);
            // Replaces the "record" type set in initViews.
            meeting.setType("online");
            meeting.setFileid(fileId);

            MeetingDao meetingDao = new MeetingDao(this);
            Log.e("qwer", "0.");
            Log.e("qwer", meetingDao.insert(meeting) + "0.");

            // An exception in any step above skips the rest of this block, including closing the
            // streams. The dialog is still dismissed and the activity still left below.
            pcmStream.close();
            txtStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("RecordActivity", "3");

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // After finish, isFinishing is true, which stops asrReceiver from posting another save.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("type", "file");
        startActivity(intent);
        finish();
        Log.e("RecordActivity", "4");

    }

    /**
     * 给最后一句补上句号
     */
    private void appendFinalPeriod() {
        Log.e("abcd4567", lastSentence + "...");
        // Example: 你好 becomes 你好。, while 你好？ is left as is. An empty last section (a result with
        // no text) sends the period to the section at lastSentenceIndex instead.
        AudiosectionBean last = audioSections.get(audioSections.size() - 1);
        if (!last.getTxt().equals("")) {
            if (!(last.getTxt().endsWith("，")
                    || last.getTxt().endsWith("。")
                    || last.getTxt().endsWith("？"))) {
                last.setTxt(last.getTxt() + "。");
            }
        } else {
            last = audioSections.get(lastSentenceIndex);
            if (!(last.getTxt().endsWith("，")
                    || last.getTxt().endsWith("。")
                    || last.getTxt().endsWith("？")))
                last.setTxt(last.getTxt() + "。");
        }

    }

    private void requestStopRecord() {
        isActive = true;
        if (isStarted) {
            isStarted = false;
            isStarting = false;
        }
        // Message 2 removes pending ticks, freezing the displayed time.
        uiHandler.sendEmptyMessage(2);  // 停止计时

        // Both pen callbacks only log, so the session ends whatever the pen answers.
        penManager.stopRecord(new Callbacks.BoolCallback() {
            @Override
            public void onSuccess(boolean bReq) {
                Log.e("abcd", "OnRequest onCallback发送结果: " + bReq);
            }
        }, new Callbacks.ResultCallback<RecordStopRsp>() {
            @Override
            public void onData(RecordStopRsp rsp) {
                Log.e("abcd", "stopRecord 返回结果: " + rsp);
            }
        });

    }

    // 录音暂停
    private void pauseRecording() {
        // Clearing both start flags lets the next button press pass startRecording's guard.
        // meetingId is already set, so the resume opens no new transfer.
        isActive = false;
        isStarted = false;
        isStarting = false;
        uiHandler.sendEmptyMessage(2);  //停止计时
        penManager.pauseRecord(new Callbacks.BoolCallback() {
            @Override
            public void onSuccess(boolean bReq) {
                Log.e("abcd", "stopRecord 暂停 返回结果: " + bReq);
            }
        }, new Callbacks.ResultCallback<RecordPauseRsp>() {
            @Override
            public void onData(RecordPauseRsp rsp) {
                Log.e("abcd", "stopRecord 暂停 返回结果: " + rsp);
            }
        });

        // startRecording sends "start" on the same action when recording resumes.
        Intent pause = new Intent();
        pause.setAction("ASR_STOP_ACTION");
        pause.putExtra("message", "stop");
        sendBroadcast(pause);
    }

    // 暂停后重新开始录音
    private void restartRecording() {

        // Called from the timer every 18000 counted seconds: it asks the pen to pause and then to
        // start again, leaving isStarted, the timer and the transfer unchanged.
        penManager.pauseRecord(new Callbacks.BoolCallback() {
            @Override
            public void onSuccess(boolean bReq) {
                Log.e("abcd", "stopRecord 暂停 返回结果: " + bReq);
            }
        }, new Callbacks.ResultCallback<RecordPauseRsp>() {
            @Override
            public void onData(RecordPauseRsp rsp) {
                Log.e("abcd", "stopRecord 暂停 返回结果: " + rsp);
            }
        });

        // Status handling and frame regrouping match startRecording. The decoder is new, but
        // frameBuffer and bufferFill are fields, so a partly filled frame continues across the
        // restart.
        penManager.startRecord(new Callbacks.BoolCallback() {
            @Override
            public void onSuccess(boolean bReq) {
                Log.e("abcd", "OnRequest onCallback发送结果: " + bReq);
            }
        }, new Callbacks.ResultCallback<RecordStartRsp>() {
            @Override
            public void onData(final RecordStartRsp data) {
                Log.e("abcd", "startSyncRecord 返回结果: " + data);
                int status = (int) data.getStatus();
                Log.e("abcd", "startSyncRecord 返回结果: " + status);
                switch (status) {
                    case 0:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                readyToRecord = true;
                                startButton.setImageResource(R.mipmap.file_suspend);
                                uiHandler.removeMessages(1);
                                uiHandler.sendEmptyMessage(1);
                            }
                        });
                        break;
                    case 1:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(RecordActivity.this, "录音笔空间已满，无法录音", Toast.LENGTH_LONG).show();
                                finish();
                                Intent intent = new Intent(RecordActivity.this, HomePageActivity.class);
                                intent.putExtra("type", "file");
                                startActivity(intent);
                            }
                        });
                        break;
                    case 2:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                                Toast.makeText(RecordActivity.this, "录音笔处于u盘模式，无法录音", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(RecordActivity.this, HomePageActivity.class);
                                startActivity(intent);
                            }
                        });

                        break;
                    default:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                                Toast.makeText(RecordActivity.this, "录音笔未知异常，无法录音", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(RecordActivity.this, HomePageActivity.class);
                                startActivity(intent);
                            }
                        });
                        break;
                }
                Log.e("abcd", "end:" + status);
            }
        }, DecoderFactory.createOpusPcmDecoder().withDataCallback(new TimedDataCallback<short[]>() {   // 返回一段音频数据
            @Override
            public void onData(short[] pcm16Data, long timestamp) {
                try {
                    Log.e("abcd", "返回音频结果: ");
                    if (bufferFill + pcm16Data.length >= 1600) {
                        int part1Length = 1600 - bufferFill; // 第一部分长度
                        System.arraycopy(pcm16Data, 0, frameBuffer, bufferFill, part1Length);
                        handleVoiceData(frameBuffer);
                        bufferFill = 0; // 重置填充标记
                        frameBuffer = new short[1600];
                        int part2Length = pcm16Data.length - part1Length; // 第二部分长度
                        if (part2Length > 0) {
                            System.arraycopy(pcm16Data, part1Length, frameBuffer, bufferFill, part2Length);
                            bufferFill += part2Length; // 更新填充标记
                        }
                    } else if (bufferFill + pcm16Data.length < 1600) {
                        System.arraycopy(pcm16Data, 0, frameBuffer, bufferFill, pcm16Data.length);
                        bufferFill += pcm16Data.length;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).withCodeCallback(new com.torsatec.penblesdk.decode.Callbacks.CodeCallback() {
            @Override
            public void onCode(int code) {
                Log.e("abcd", "录音结束 code: " + code);
            }
        }));
    }

    /**
     * Uses the scene named in settings. An empty name or no match falls back to the first scene;
     * with no scenes (no server config) it gives 0, the id of no scene.
     */
    private int getSceneId() {
        ArrayList<SceneBean> scenes = application.getScenes();
        String name = UserPrefs.getInstance().getScene(this);
        SceneBean scene;
        //如果设置页面没有选择场景，就使用服务器返回的第一个场景
        if (!name.equals("")) {
            // The first scene whose name equals the setting wins.
            for (int i = 0; i < scenes.size(); i++) {
                if (scenes.get(i).getName().equals(name)) {
                    scene = scenes.get(i);
                    return scene.getId();
                }
            }
        }

        if (scenes.isEmpty()) return 0;
        scene = scenes.get(0);
        return scene.getId();

    }

    private void startTransfer() {
        String deviceName = application.getDeviceName();
        String urlName = application.getRecordingName();
        // meetingId is set before the request is sent, so startRecording's null check blocks a
        // second transfer even if this one fails.
        meetingId = application.getLoginName() + "-" + application.getDeviceName() + "-" + startTimeText;
        // The Application receives meetingId through setAuthToken and the start stamp through
        // setCloudAddress.
        application.setAuthToken(meetingId);
        application.setCloudAddress(startTimeText);

        OkHttpClient okhttp = new OkHttpClient();
        String url = application.getWebUrl() + "/huisheng_api/transferStart";
        Log.e("aaaaa", url);
        FormBody build = new FormBody.Builder()
                .add("token", application.getWebToken())
                .add("device_id", deviceName)
                .add("user_id", urlName)
                .add("meeting_id", meetingId)
                .add("start_time", startTimeText)
                .add("file_name", app.getLoginName() + "-" + startTimeText + ".pcm")
                .add("scene", "" + getSceneId())
                .add("title", title)
                .build();
        Log.e("aaaaa", meetingId + "..." + startTimeText);

        Request.Builder builder = new Request.Builder();
        Request request = builder.url(url).post(build).build();

        Call call = okhttp.newCall(request);
        // enqueue runs the callbacks on an OkHttp worker thread, which is why the 400 case
        // switches to the UI thread to show the error and leave.
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
                try {
                    String str = response.body().string();

                    JSONObject jsonObject = new JSONObject(str);
                    String code = jsonObject.getString("code");
                    // Only "200" yields a fileId. Other codes, unparseable bodies and network
                    // failures leave it null, so finishRecording skips transferEnd.
                    if (code.equals("200")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        fileId = data.getString("fileid");
                    } else if (code.equals("400")) {
                        final String error = jsonObject.getString("error");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(RecordActivity.this, error, Toast.LENGTH_LONG).show();
                                finish();
                                Intent intent = new Intent(RecordActivity.this, HomePageActivity.class);
                                intent.putExtra("type", "file");
                                startActivity(intent);
                            }
                        });

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {

            }
        });
    }

    /**
     * 开始录音
     */
    private void startRecording() {
        // Returns while a start is already in progress or running.
        if (isStarting) {
            return;
        }
        isStarted = true;
        isStarting = true;
        Intent intent = new Intent();
        intent.setAction("ASR_STOP_ACTION");
        intent.putExtra("message", "start");
        sendBroadcast(intent);

        // Runs before the pen is asked to start, and does not wait for the server's answer.
        if (meetingId == null) startTransfer();  // one transfer per recording, not per resume

        // The three arguments are a send callback, a status callback and a decoder that turns the
        // pen's Opus stream into 16-bit PCM chunks for the data callback below.
        penManager.startRecord(new Callbacks.BoolCallback() {
            @Override
            public void onSuccess(boolean bReq) {
                Log.e("abcd", "OnRequest onCallback发送结果: " + bReq);
            }
        }, new Callbacks.ResultCallback<RecordStartRsp>() {
            @Override
            public void onData(final RecordStartRsp data) {
                Log.e("abcd", "startSyncRecord 返回结果: " + data);
                int status = (int) data.getStatus();
                Log.e("abcd", "startSyncRecord 返回结果: " + status);
                // Status 0 means the pen accepted. Any other status shows a message, finishes this
                // activity and opens HomePageActivity; only status 1 adds type file.
                switch (status) {
                    case 0:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                readyToRecord = true;
                                startButton.setImageResource(R.mipmap.file_suspend);
                                // Removing pending ticks first keeps a single one-second timer
                                // chain when a resume or a repeated answer arrives.
                                uiHandler.removeMessages(1);
                                uiHandler.sendEmptyMessage(1);
                            }
                        });
                        break;
                    case 1:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(RecordActivity.this, "录音笔空间已满，无法录音", Toast.LENGTH_LONG).show();
                                finish();
                                Intent intent = new Intent(RecordActivity.this, HomePageActivity.class);
                                intent.putExtra("type", "file");
                                startActivity(intent);
                            }
                        });
                        break;
                    case 2:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                                Toast.makeText(RecordActivity.this, "录音笔处于u盘模式，无法录音", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(RecordActivity.this, HomePageActivity.class);
                                startActivity(intent);
                            }
                        });

                        break;
                    default:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                                Toast.makeText(RecordActivity.this, "录音笔未知异常，无法录音", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(RecordActivity.this, HomePageActivity.class);
                                startActivity(intent);
                            }
                        });
                        break;
                }
                Log.e("abcd", "end:" + status);
            }
        }, DecoderFactory.createOpusPcmDecoder().withDataCallback(new TimedDataCallback<short[]>() {   // 返回一段音频数据
            @Override
            public void onData(short[] pcm16Data, long timestamp) {
                try {
                    Log.e("abcd", "返回音频结果: ");
                    // Regroups arbitrary chunk sizes into 1600-sample frames. Example: bufferFill
                    // 1500 and a 320-sample chunk; 100 samples complete the frame for
                    // handleVoiceData, and the other 220 start the next one, leaving bufferFill at
                    // 220.
                    if (bufferFill + pcm16Data.length >= 1600) {
                        int part1Length = 1600 - bufferFill; // 第一部分长度
                        System.arraycopy(pcm16Data, 0, frameBuffer, bufferFill, part1Length);
                        handleVoiceData(frameBuffer);
                        bufferFill = 0; // 重置填充标记
                        frameBuffer = new short[1600];
                        int part2Length = pcm16Data.length - part1Length; // 第二部分长度
                        // A chunk that ends exactly at 1600 takes the first branch with
                        // part2Length 0 and leaves bufferFill at 0.
                        if (part2Length > 0) {
                            System.arraycopy(pcm16Data, part1Length, frameBuffer, bufferFill, part2Length);
                            bufferFill += part2Length; // 更新填充标记
                        }
                    } else if (bufferFill + pcm16Data.length < 1600) {
                        System.arraycopy(pcm16Data, 0, frameBuffer, bufferFill, pcm16Data.length);
                        bufferFill += pcm16Data.length;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).withCodeCallback(new com.torsatec.penblesdk.decode.Callbacks.CodeCallback() {
            @Override
            public void onCode(int code) {
                Log.e("abcd", "录音结束 code: " + code);
            }
        }));
    }

    private void notifyTransferEnd() {
        Log.e("finish", "进来了.." + fileId);
        // Called only with fileId set. It posts the id with the UserPrefs token, and the answer is
        // only logged; failures are ignored.
        OkHttpClient okhttp = new OkHttpClient();
        String url = application.getWebUrl() + "/huisheng_api/transferEnd";
        Log.e("finish", url);

        application.getAuthToken();
        FormBody build = new FormBody.Builder()
                .add("id", fileId)
                .add("token", UserPrefs.getInstance().getTokenId(this))
                .build();
        Request.Builder builder = new Request.Builder();
        Request request = builder.url(url).post(build).build();

        Call call = okhttp.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
                Log.e("finish", response.body().string().toString() + "...");
            }

            @Override
            public void onFailure(Call call, IOException e) {
            }
        });
    }

    private void addAudioSection() {
        try {
            //当一段话说完之后，写碎片化的话
            AudiosectionBean section = new AudiosectionBean();
            if (sentencePrepended) {
                // Drops the character already appended to the previous section.
                section.setTxt(recognizedText.substring(1));
            } else
                section.setTxt(recognizedText);

            section.setSpeaker("1");
            // With several entries, start is the sum of all earlier durations and end adds the
            // newest one. Each loop pass recomputes both, and the last pass leaves the final
            // values. Example: 2.5, 3.0, 1.5 give start 5.5 and end 7.0.
            if (pauseTimes.size() > 1) {
                float start = 0;
                for (int i = 0; i < pauseTimes.size(); i++) {
                    if (i < pauseTimes.size() - 1) {
                        start += pauseTimes.get(i);
                    }
                    section.setStarttime(start + "");
                    float end = start + pauseTimes.get(pauseTimes.size() - 1);
                    section.setEndtime(end + "");
                }
            } else {
                // The first section runs from 0 to its own time string.
                section.setStarttime("0");
                section.setEndtime(lastPcmTimes);
            }
            audioSections.add(section);
            // The .txt file gets the full result, including any leading punctuation moved to the
            // previous section.
            txtStream.write(recognizedText.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Exact decimal division rounded half-up to 10 places: 16000000 / 1600 gives 10000.0. A
     * divisor of 0 throws ArithmeticException.
     */
    public double divideAsDouble(long a, int b) {
        BigDecimal bd1 = new BigDecimal(Long.toString(a));
        BigDecimal bd2 = new BigDecimal(Integer.toString(b));
        return bd1.divide(bd2, 10, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Formats seconds as HH:MM:SS: 125 gives 00:02:05 and 3725 gives 01:02:05. Zero or negative
     * gives 00:00:00, and hours above 99 print with more digits.
     */
    public String formatDuration(int secondsParam) {
        String result = "";
        int seconds = 0;
        int minutes = 0;
        int hours = 0;

        if (secondsParam <= 0) {
            result = "00:00:00";
            return result;
        }

        minutes = secondsParam / 60;

        if (minutes < 60) {
            seconds = secondsParam % 60;
            result = "00:" + String.format("%02d", minutes) + ":"
                    + String.format("%02d", seconds);
        } else {
            hours = minutes / 60;
            minutes = minutes % 60;
            seconds = secondsParam % 60;
            result = String.format("%02d", hours) + ":"
                    + String.format("%02d", minutes) + ":"
                    + String.format("%02d", seconds);
        }
        return result;
    }

    /**
     * The gain is applied through BigDecimal, so the float gain is used as its decimal string
     * rather than its binary expansion. shortValue keeps only the low 16 bits of the integer part.
     * Fractions truncate toward zero: 3 × 1.5 = 4.5 becomes 4. Results outside the short range
     * are held at its limit: 20000 × 2.0 = 40000 becomes 32767.
     */
    public short scaleSample(short sample, float amplification) {   // 按增益缩放采样值
        BigDecimal bigSample = new BigDecimal(Short.toString(sample));
        BigDecimal bigAmplification = new BigDecimal(Float.toString(amplification));
        BigDecimal scaledBig = bigSample.multiply(bigAmplification);
        return scaledBig.max(new BigDecimal(Short.MIN_VALUE)).min(new BigDecimal(Short.MAX_VALUE)).shortValue();
    }

    @Override
    public void onConfirm() {
        exitDialog.dismiss();
        stopRecording();
    }

    @Override
    public void onBackPressed() {
        exitDialog = new FinishTransferDialog(this);
        exitDialog.setListener(this);
        exitDialog.show();
    }

    @Override
    public void onClick(View v) {
        // The back icon and its label toggle between transcript and waveform, and the label's own
        // text records the current mode.
        switch (v.getId()) {
            case R.id.main_back_iv:
            case R.id.main_back_tv:
                if (backText.getText().equals("转写")) {
                    recordText.setVisibility(View.VISIBLE);
                    waveImage.setVisibility(View.GONE);
                    backText.setText("返回");
                    backIcon.setImageResource(R.mipmap.main_back);
                } else {
                    recordText.setVisibility(View.GONE);
                    waveImage.setVisibility(View.VISIBLE);
                    backText.setText("转写");
                    backIcon.setImageResource(R.mipmap.toscreen);
                }

                break;
            case R.id.record_start_iv:  // 暂停录音，开始录音
                pendingStart = true;
                // isStarted decides whether this press starts or resumes, or pauses.
                if (!isStarted) {   // 开始录音
                    Log.e("start", isStarted + "..");
                    startButton.setImageResource(R.mipmap.file_suspend);
                    startRecording();   // 录音
                } else {
                    Log.e("start", isStarted + "..");
                    startButton.setImageResource(R.mipmap.file_play);
                    pauseRecording();
                }
                break;
            case R.id.record_finish_tv:
                // Ignored until the pen has answered status 0 to a start.
                if (readyToRecord) {    // 结束录音
                    stopRecording();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags and the no-title feature are applied before setContentView, which
        // requestWindowFeature requires.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams
                .FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_record);
        app = (MyApplication) getApplication();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Dropping every message stops the timer, countdown, icon updates and any pending save
        // from reaching a destroyed activity.
        uiHandler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(asrReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Message codes: 1 is a timer tick, 2 stops the timer, 3 updates the microphone icon, 4 is a
     * countdown step and 6 saves and leaves.
     */
    private static class UiHandler extends Handler {
        private final RecordActivity activity;

        public UiHandler(RecordActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            if (activity != null)
                switch (msg.what) {
                    case 1:
                        // Shows the current count, then increments it and schedules the next tick,
                        // so the first tick shows 00:00:00.
                        String time = activity.formatDuration(activity.application.recordSeconds);
                        activity.timerText.setText(time);
                        Log.e("RecordActivity", "计时器显示时间：" + time);
                        activity.application.recordSeconds++;
                        sendEmptyMessageDelayed(1, 1000);
                        // 5 × 60 × 60 is 18000. The check runs after the increment, so the restart
                        // fires when the count reaches 18000, 36000 and so on.
                        if (activity.application.recordSeconds % (5 * 60 * 60) == 0) {
                            activity.restartRecording();
                        }
                        break;
                    case 2:
                        removeMessages(1);
                        break;
                    case 3:
                        activity.updateMicLevel(activity.micEnergy);
                        break;
                    case 4:
                        // The transcript is hidden on every step and shown again only at 0.
                        activity.recordText.setVisibility(View.GONE);
                        activity.countdownValue = (int) msg.obj;
                        switch (activity.countdownValue) {
                            case 0: // 0代表倒计时结束
                                activity.readyPicture.setVisibility(View.GONE);
                                activity.recordText.setVisibility(View.VISIBLE);
                                break;
                            case 1:
                                activity.readyPicture.setVisibility(View.VISIBLE);
                                activity.readyPicture.setBackgroundResource(R.mipmap.one);
                                break;

                            case 2:
                                activity.readyPicture.setVisibility(View.VISIBLE);
                                activity.readyPicture.setBackgroundResource(R.mipmap.two);
                                break;
                            case 3:
                                activity.readyPicture.setVisibility(View.VISIBLE);
                                activity.readyPicture.setBackgroundResource(R.mipmap.three);
                                break;
                        }
                        // Starting from 3, the steps show 3, 2, 1, 0 one second apart; after 0 the
                        // value is -1 and no further message is sent.
                        activity.countdownValue--;
                        if (activity.countdownValue >= 0) {
                            Message message = new Message();
                            message.what = 4;
                            message.obj = activity.countdownValue;
                            sendMessageDelayed(message, 1000);
                        }
                        break;
                    case 6:
                        // Drops any other queued save before finishRecording runs.
                        activity.uiHandler.removeMessages(6);
                        activity.finishRecording();
                        break;
                }
        }
    }

}
