/*
 * Runs a hold-to-talk dialogue screen that turns the pen's recorded Chinese speech into rows of
 * Chinese text with English translations. While the speak button is held, the pen's Opus stream is
 * decoded to PCM, regrouped into 1600-sample frames, amplified, appended to a .pcm file and queued
 * for vadTask. Recognition results come back as local broadcasts. Each one extends the current
 * press's Chinese row, is appended to a .txt file and is sent for translation, and the reply fills
 * the same row's English. Every change reaches the list through handler messages on the main
 * thread, and onDestroy saves both row lists as one record if any row exists.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.google.gson.Gson;
import com.torsatec.penblesdk.TntAgent;
import com.torsatec.penblesdk.api.BleAgent;
import com.torsatec.penblesdk.core.Callbacks;
import com.torsatec.penblesdk.reply.RecordStartRsp;
import com.torsatec.penblesdk.reply.RecordStopRsp;
import com.torsatec.penblesdk.decode.impl.DecoderFactory;
import com.torsatec.penblesdk.decode.OpusDecoder;
import com.torsatec.penblesdk.decode.TimedDataCallback;
import com.torsatec.penblesdk.decode.OpusPcmDecoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obmetor.record.launcher.adapter.DialogueAdapter;
import obmetor.record.launcher.asr.VadTask;
import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.bean.MeetingBean;
import obmetor.record.launcher.util.MeetingDao;
import obmetor.record.recordpen.R;

/**
 * Implements OnClickListener only for the back icon; the speak button has its own touch listener,
 * set in initViews.
 */
public class DialogueActivity extends Activity implements View.OnClickListener{
    //列表适配器
    private DialogueAdapter listAdapter;
    //RecyclerView控件
    private RecyclerView recyclerView;
    //按住说话的按钮
    private Button speakButton;
    //返回按钮
    private ImageView backButton;
    //会议类
    private MeetingBean meetingBean;
    //消息处理的handler
    private DialogueActivityHandler handler;
    //当前的笔
    private BleAgent penManager;
    //缓存队列
    private BlockingQueue<short[]> audioQueue;
    //静音检测任务
    private VadTask vadTask;

    //识别到的文本
    private String recognizedText;
    /**
     * Holds the last string of a code 401 or 402 broadcast; it is only logged.
     */
    private String asrResult;
    //录音存储的文件
    private FileOutputStream pcmStream;
    //识别文本存储文件
    private FileOutputStream txtStream;
    //翻译结果
    private String translated;
    //分段中文
    private ArrayList<String> chineseList;
    //分段英文
    private ArrayList<String> englishList;
    //拼接中文
    private StringBuilder chineseBuilder;
    //拼接英文
    private StringBuilder englishBuilder;
    //应用对象
    private MyApplication app;
    /**
     * Latest code 400 result. A translation reply is applied only while its request text is
     * contained in this value, so a reply that arrives after a newer result is dropped.
     */
    private String lastChinese;
    //中文集合
    private ArrayList<String> chineseTexts;
    //英文集合
    private ArrayList<String> englishTexts;

    /**
     * Stamp taken when the screen opens; it names the .pcm and .txt files and becomes the saved
     * record's time and path.
     */
    private String dateString;
   //是否在一句长录音中
    private boolean newSegment = true;
    //是否在录音中。
    private boolean recording = false;
    /**
     * Number of samples already in buffer, from 0 to 1599.
     */
    private int bufferPos = 0;
    /**
     * Holds exactly 1600 samples, the encoder's frame. The decoder callback fills it before handing it on.
     * After each hand-off it is replaced with a new array, because the queued array must not be
     * overwritten while the voice detection thread still reads it.
     */
    private short[] buffer = new short[1600];
    /**
     * Set when onVoiceData launches a thread for vadTask and cleared once vadTask reports it is
     * not running, so the next frame launches a new thread.
     */
    private  boolean vadRunning = false;
    /**
     * 消息静态handler类
     */
    private static class DialogueActivityHandler extends Handler {
        /**
         * A weak reference lets the activity be collected while messages are still queued;
         * handleMessage then drops them.
         */
        private final WeakReference<DialogueActivity> mActivity;

        public DialogueActivityHandler(DialogueActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DialogueActivity activity = mActivity.get();
            if (activity == null) { //validate
                return;
            }
            // Codes 1 and 3 both build a new adapter over the current row lists and attach it,
            // which redraws every row; code 2 only shows a toast.
            switch (msg.what){
                case 1:
                    activity.listAdapter = new DialogueAdapter(activity,activity.chineseList,activity.englishList);
                    activity.listAdapter.notifyDataSetChanged();
                    activity.recyclerView.setAdapter(activity.listAdapter);
                    break;
                case 2://翻译失败
                    Toast.makeText(activity,"翻译错误，请重试", Toast.LENGTH_LONG).show();
                    break;
                case 3://翻译成功。
                    activity.listAdapter = new DialogueAdapter(activity,activity.chineseList,activity.englishList);
                    activity.listAdapter.notifyDataSetChanged();
                    activity.recyclerView.setAdapter(activity.listAdapter);
                    break;
            }
        }
    }
    /**
     * 初始化视图
     */
    private void initViews() {
        meetingBean = new MeetingBean();
        meetingBean.setType("dialogue");
        chineseTexts = new ArrayList<>();
        englishTexts = new ArrayList<>();
        backButton = findViewById(R.id.dialogue_back);
        backButton.setOnClickListener(this);
        // The handler and the row lists are created before asrReceiver is registered below,
        // because its onReceive uses them.
        handler = new DialogueActivityHandler(this);
        chineseBuilder = new StringBuilder();
        englishBuilder = new StringBuilder();
        chineseList = new ArrayList<>();
        englishList = new ArrayList<>();
        app = (MyApplication) getApplication();
        penManager = TntAgent.getBleAgent();
        // Bounded to 500 frames of 1600 samples. onVoiceData uses add, which throws when the queue
        // is full, and its catch then drops that frame after it was already written to the .pcm
        // file.
        audioQueue = new LinkedBlockingQueue<>(500);
        // vadTask reads the frames that onVoiceData puts into this queue.
        vadTask = new VadTask(audioQueue,this);
        vadTask.setCallback(vadListener);
        // asrReceiver gets only local broadcasts with this action and is unregistered in
        // onDestroy.
        IntentFilter filter = new IntentFilter("asr.rec.action");
        LocalBroadcastManager.getInstance(this).registerReceiver(asrReceiver, filter);
        recyclerView = findViewById(R.id.dialogue_rv);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);

        try {
            // Second resolution, so each session has its own .pcm and .txt file.
            dateString = dateFormat.format(new Date());
            // The title combines the server version prefix with the same stamp used for the
            // file names.
            meetingBean.setTitle(app.getLoginName() + "-" + dateString + ".pcm");
            // Both streams open in append mode, so a later session that starts in the same second
            // adds to the same files.
            pcmStream = new FileOutputStream(new File(app.getRecordDir() + dateString + ".pcm"), true);
            txtStream = new FileOutputStream(new File(app.getRecordDir() + dateString + ".txt"), true);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
        speakButton = findViewById(R.id.dialogue_speak_btn);
        // Returning true consumes the touch, so the button also receives the matching UP or CANCEL
        // event; a press starts recording and a release or cancel stops it.
        speakButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        startRecording();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        stopRecording();
                        Log.e("acac","12345");
                        break;
                }
                return true;
            }
        });
    }


    /**
     * 翻译。
     * @param text 需要翻译的文本
     */
    private void translate(final String text){
        // Sends the text for translation asynchronously; the result reaches the rows only through
        // onResponse below.
        try {
            //请求体里面的内容
            JSONArray paramsJsonArray = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("text", text);
            paramsJsonArray.put(object);
            // The body is a one-element array, [{"text": ...}], and the reply parsed below holds
            // one entry per input element, each with a translations array.
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), paramsJsonArray.toString());
            //请求
            Request request = new Request.Builder()
                    .header("Ocp-Apim-Subscription-Key", "YOUR_TRANSLATOR_SUBSCRIPTION_KEY")
                    .header("Content-Type", "application/json")
                    .url(getSharedPreferences(getPackageName(), MODE_PRIVATE).getString("translator_url", "https://api.cognitive.microsofttranslator.com") + "/translate?api-version=3.0&from=zh-Hans&to=en")
                    .post(requestBody)
                    .build();
            // A new client is made per call. enqueue runs the request on OkHttp's own threads, so
            // both callbacks run off the main thread and reach the screen through handler
            // messages.
            OkHttpClient client = new OkHttpClient();
            //提交
            Call call = client.newCall(request);
            //执行
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure shows the error toast through message 2.
                    handler.sendEmptyMessage(2);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    JSONArray cautionArr;
                    try {
                        String responseString = response.body().string();
                        Log.e("abcd",responseString);
                        cautionArr = new JSONArray(responseString);
                        // An empty reply array also counts as a failure.
                        if(cautionArr.length()>0){
                            //只处理仍属于最近一句识别结果的翻译
                            if(lastChinese.contains(text)){
                                // Takes the first translation of the single input text.
                                translated = cautionArr.getJSONObject(0).getJSONArray("translations").getJSONObject(0).getString("text");
                                englishBuilder.append(translated);
                                englishTexts.add(translated);
                                // The row's English, added empty with its Chinese, is replaced with
                                // the accumulated text of the press, so a failed translation leaves
                                // only its own row without English.
                                englishList.set(englishList.size()-1,englishBuilder.toString());
                                handler.sendEmptyMessage(3);
                            }else{
                                // A newer recognition result no longer contains this text, so the
                                // reply is ignored and no message is sent.
                                Log.i("aaa","超时失效");
                            }

                        }else{
                            handler.sendEmptyMessage(2);
                        }
                    } catch (JSONException e) {
                        // A reply that is not a JSON array, or that lacks the expected keys, shows
                        // the same error toast.
                        handler.sendEmptyMessage(2);
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 静音检测回调接口对象
     */
    VadTask.VadCallback vadListener = new VadTask.VadCallback() {

    };

    /**
     * 识别回调接收数据广播
     */
    private BroadcastReceiver asrReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Code 400 carries text that is added to the dialogue; 401 and 402 are only logged,
            // and other codes are ignored.
            int msgWhat = bundle.getInt("ASR_RESULT_RET");
            switch (msgWhat)
            {
                case 400:
                    recognizedText = bundle.getString("ASR_RESULT_STRING");
                    // chineseBuilder collects every result of the current press, and
                    // startRecording replaces it. Example: results "你好" then "世界" in one press
                    // make the row "你好世界".
                    chineseBuilder.append(recognizedText);
                    // The first result after a press adds a Chinese row with an empty English
                    // partner; later results of the same press overwrite that last row.
                    if(newSegment){
                        chineseList.add(chineseBuilder.toString());
                        englishList.add("");
                        newSegment = false;
                    }else{
                        chineseList.set(chineseList.size()-1, chineseBuilder.toString());
                    }
                    // lastChinese is set before translate, so the reply's check in onResponse
                    // compares against this result or a later one.
                    lastChinese = recognizedText;
                    translate(lastChinese);
                    try {
                        chineseTexts.add(recognizedText);
                        // Results are written back to back with no separator, encoded in the
                        // platform default charset.
                        txtStream.write(recognizedText.getBytes());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Message 1 redraws the list with the changed row.
                    handler.sendEmptyMessage(1);
                    Log.e("abcd2",recognizedText);
                    break;
                case 401:
                    asrResult = bundle.getString("ASR_RESULT_STRING");
                    Log.e("abcd1",asrResult);
                    break;
                case 402:
                    asrResult = bundle.getString("ASR_RESULT_ERROR_STRING");
                    Log.e("abcd",asrResult);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * 录音处理写入
     * @param pack 音频数组
     */
    private void onVoiceData(short[] pack) {
        try {
            // applyGain scales the frame in place and writes it to the .pcm file, so the queue
            // receives the amplified samples.
            applyGain(pack);
            Log.e("abcd", "receiveVoiceData: " + pack.length);
            audioQueue.add(pack);
            // The first frame, or the first after vadTask stopped, starts a thread over the same
            // vadTask; this callback then sleeps 100 ms before isRunning is checked below.
            if (!vadRunning) {
                new Thread(vadTask).start();
                vadRunning = true;
                Log.e("abcd", "开启VAD线程");
                Thread.sleep(100);
            }
            // Once vadTask reports it has stopped, the flag is cleared so the next frame starts it
            // again.
            if (!vadTask.isRunning()) {
                vadRunning = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止录音
     */
    private void stopRecording() {
        // Clearing recording lets the next press start again. The end packet makes the
        // recogniser finish the utterance; its result still joins this press's row.
        speakButton.setBackgroundResource(R.drawable.dialogue_btn);
        recording = false;
        // Both callbacks only log the pen's replies.
        penManager.stopRecord(new Callbacks.BoolCallback() {
            @Override
            public void onSuccess(boolean result) {
                Log.e("abcd", "stopRecord 发送结果: " + result);
            }
        }, new Callbacks.ResultCallback<RecordStopRsp>() {
            @Override
            public void onData(RecordStopRsp data) {
                Log.e("abcd", "stopRecord 返回结果: " + data);
            }
        });
        // A global broadcast with action ASR_STOP_ACTION and message "end"; onDestroy sends the
        // same action with "exit".
        Intent end = new Intent("ASR_STOP_ACTION");
        end.putExtra("message", "end");
        sendBroadcast(end);
    }

    /**
     * 声音调节方法，并将调节后的数据写入录音文件
     * @param seg 音频数组
     */
    private void applyGain(short[] seg) {
        // Little-endian 16-bit PCM, two bytes per sample with the low byte first. Example: 0x1234
        // becomes 0x34, 0x12, and -1 becomes 0xFF, 0xFF, since the shift and mask keep only the
        // needed byte.
        byte bArr[] = new byte[2 * seg.length];
        for (int i = 0; i < seg.length; i++) {
            // The scaled value replaces the sample in seg itself, so the caller's array carries
            // it; the gain is read from app for each sample.
            seg[i] = scale(seg[i], app.getRecordGain());
            short curSample = seg[i];
            for (int j = 0; j < 2; j++) {
                bArr[i * 2 + j] = (byte) ((curSample >>> (j * 8)) & 0xFF);
            }
        }
        try {
            // From onVoiceData this is one 1600-sample frame, 3200 bytes, appended per call.
            pcmStream.write(bArr);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * 开始录音
     */
    private void startRecording() {
        // The pressed background is set even when already recording.
        speakButton.setBackgroundResource(R.drawable.dialogue_btn_pressed);
        // A repeat press while recording returns without a second startRecord.
        if (recording) {
            return;
        }
        recording = true;
        // Each press starts new rows in both languages.
        newSegment = true;
        // New builders give this press's rows an empty start; earlier rows keep their text in the
        // lists.
        chineseBuilder = new StringBuilder();
        englishBuilder = new StringBuilder();
        // startRecord takes two logging callbacks and an Opus decoder whose data callback receives
        // decoded samples; its timeSeconds argument is not used.
        penManager.startRecord(new Callbacks.BoolCallback() {
            @Override
            public void onSuccess(boolean result) {
                Log.e("abcd", "startSyncRecord 发送结果: " + result);
            }
        }, new Callbacks.ResultCallback<RecordStartRsp>() {
            @Override
            public void onData(RecordStartRsp data) {
                Log.e("abcd", "startSyncRecord 返回结果: " + data);
            }
        }, (OpusDecoder) ((OpusDecoder) DecoderFactory.createOpusPcmDecoder().withDataCallback(new TimedDataCallback<short[]>() {

            @Override
            public void onData(short[] data, long timeSeconds) {
                try {
                    //凑满1600个采样后再送去处理，多余的留到下一包
                    if (bufferPos + data.length >= 1600) {
                        // Example: bufferPos 1400 and a 500-sample packet. 200 samples complete
                        // the buffer, and the other 300 start the next one. An exact fill leaves
                        // remain at 0.
                        int deta = 1600 - bufferPos;
                        System.arraycopy(data, 0, buffer, bufferPos, deta);
                        // onVoiceData receives this array and queues it, so a fresh array is
                        // allocated next instead of refilling this one.
                        onVoiceData(buffer);
                        bufferPos = 0;
                        buffer = new short[1600];
                        int remain = data.length - deta;
                        if (remain > 0) {
                            System.arraycopy(data, deta, buffer, bufferPos, remain);
                            bufferPos += remain;
                        }
                    } else if (bufferPos + data.length < 1600) {
                        System.arraycopy(data, 0, buffer, bufferPos, data.length);
                        bufferPos += data.length;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        })).withCodeCallback(new com.torsatec.penblesdk.decode.Callbacks.CodeCallback() {
            @Override
            public void onCode(int code) {
                // Only logs the decoder's end code.
                Log.e("abcd", "录音结束 code: " + code);
            }
        }));
    }

    /**
     * 增加音量大小
     * @param a 要放大的声音数字
     * @param b 放大的倍数
     */
    public short scale(final short a, final float b){
        // The float is read from its decimal string, so a gain of 1.5 is exactly 1.5. shortValue
        // drops the fraction toward zero (3 * 1.5 = 4.5 becomes 4); results outside the short range
        // are held at its limit, so 30000 * 1.5 = 45000 becomes 32767.
        BigDecimal big=new BigDecimal(Short.toString(a));
        BigDecimal big2=new BigDecimal(Float.toString(b));
        // Example with gain 2: -20000 gives -40000, which is held at -32768.
        return big.multiply(big2).max(new BigDecimal(Short.MIN_VALUE)).min(new BigDecimal(Short.MAX_VALUE)).shortValue();
    }
    /**
     * 点击事件监听
     */
    @Override
    public void onClick(View v) {
        // Only the back icon is handled here.
        switch (v.getId()){
            case R.id.dialogue_back:
                // Opens MainActivity and ends this screen, which saves the dialogue.
                Intent intent = new Intent(DialogueActivity.this,MainActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialogue);
        // initViews looks up views, so the layout must be set first.
        initViews();
    }

    /**
     * Field initialisers run at construction, before onCreate, so this is ready when initViews
     * formats the stamp.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    @Override
    protected void onDestroy() {
        // Stores the session: both row lists as Gson JSON arrays of strings, plus the .pcm path
        // and the stamp. DialogueFileActivity reads these arrays back as plain strings.
        Intent exit = new Intent("ASR_STOP_ACTION");
        // Sent with message "exit", unlike the "end" sent when a press ends.
        exit.putExtra("message", "exit");
        sendBroadcast(exit);
        // After this, results that are still broadcast are no longer added to the lists.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(asrReceiver);
        try {
            Gson gson = new Gson();
            // Each list becomes a JSON array of strings, for example ["你好世界"] and ["Hello world"];
            // the two arrays pair by index.
            String chinese = gson.toJson(chineseList);
            String english = gson.toJson(englishList);
            meetingBean.setChinesetext(chinese);
            meetingBean.setEnglishtext(english);
            // The path repeats the name built in initViews, so it points at this session's .pcm
            // file.
            meetingBean.setPath(app.getRecordDir() + dateString + ".pcm");
            meetingBean.setTime(dateString);
            // For a new dialogue record the file id stays empty, and isedit and status take fixed
            // values.
            meetingBean.setFileid("");
            meetingBean.setIsedit("0");
            meetingBean.setStatus("5");
            MeetingDao dao = new MeetingDao(this);
            // A session with no rows is not inserted, since the && skips dao.insert; the flag only
            // goes to the log.
            boolean rowId = !chineseList.isEmpty() && dao.insert(meetingBean);
            Log.e("qwer",rowId + "0.");
            // The streams are closed after saving, inside the same try.
            pcmStream.close();
            txtStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // super.onDestroy runs last, after the broadcast and the save.
        super.onDestroy();
    }
}
