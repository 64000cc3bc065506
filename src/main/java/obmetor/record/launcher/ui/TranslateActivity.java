/*
 * onCreate wires the list, a bounded audio queue, the voice-detection task and a local receiver
 * for recognition results, then starts the pen. Decoded samples are regrouped into frames and pass
 * through onVoiceData into the .pcm file and the queue that VadTask drains on its own thread.
 * Results reach asrReceiver, which appends a row to two parallel lists and calls translate. The
 * HTTP reply arrives on an OkHttp thread and goes through TranslateHandler, so the lists and
 * adapter change only on the main thread. finishTranslation runs once, from back or from
 * onDestroy.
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
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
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
import com.torsatec.penblesdk.decode.TimedDataCallback;
import com.torsatec.penblesdk.decode.impl.DecoderFactory;
import com.torsatec.penblesdk.reply.RecordStartRsp;
import com.torsatec.penblesdk.reply.RecordStopRsp;

import java.io.File;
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

import obmetor.record.launcher.adapter.TranslateAdapter;
import obmetor.record.launcher.asr.VadTask;
import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.bean.MeetingBean;
import obmetor.record.launcher.util.MeetingDao;
import obmetor.record.recordpen.R;

/**
 * Simultaneous translation. The pen records from the moment the screen opens; its audio is
 * amplified, written to a .pcm file and sent through voice detection to the recogniser. Every
 * recognised sentence becomes a row, and its English translation fills the row's second line.
 * On leaving, the pen stops and the sentences are saved as one meeting of type "translate",
 * which TranslateFileActivity plays back.
 */
public class TranslateActivity extends Activity implements View.OnClickListener {
    /**
     * Samples per frame handed to onVoiceData; each frame becomes 3200 bytes in the .pcm file.
     */
    private static final int FRAME = 1600;

    private TranslateAdapter listAdapter;
    private RecyclerView recyclerView;
    private TextView stateView;
    private TranslateHandler handler;
    private BleAgent penManager;
    private MyApplication app;
    /**
     * Bounded to 500 frames; offer drops a frame instead of blocking when VadTask falls that far
     * behind.
     */
    private BlockingQueue<short[]> audioQueue;
    private VadTask vadTask;
    private Thread vadThread;
    /**
     * Gathers decoder samples until FRAME are collected; bufferPos counts how many are filled.
     */
    private short[] buffer = new short[FRAME];
    private int bufferPos = 0;
    private FileOutputStream pcmStream;
    private FileOutputStream txtStream;
    private String timeText;
    //显示用的中英文行
    private ArrayList<String> chineseList = new ArrayList<>();
    /**
     * Always the same length as chineseList; a row's entry is "" until its translation arrives.
     */
    private ArrayList<String> englishList = new ArrayList<>();
    /**
     * Makes finishTranslation do its work once, since both onBackPressed and onDestroy call it.
     */
    private boolean finished = false;

    /**
     * Static with a weak reference, so queued messages don't keep a finished activity alive. It
     * runs on the main looper because it is created in onCreate.
     */
    private static class TranslateHandler extends Handler {
        private final WeakReference<TranslateActivity> activityRef;

        TranslateHandler(TranslateActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TranslateActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 1://新的一句
                    activity.listAdapter.notifyDataSetChanged();
                    // Scrolls to the newest row, index size - 1.
                    activity.recyclerView.scrollToPosition(activity.chineseList.size() - 1);
                    break;
                case 2://翻译失败
                    Toast.makeText(activity, "翻译错误，请重试", Toast.LENGTH_LONG).show();
                    break;
                case 3://翻译成功，arg1 是行号
                    // arg1 is the row index captured when the request was sent. Rows are only ever
                    // appended, so the index still points at the same sentence.
                    activity.englishList.set(msg.arg1, (String) msg.obj);
                    activity.listAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translate);
        app = (MyApplication) getApplication();
        handler = new TranslateHandler(this);
        ImageView backButton = findViewById(R.id.translate_back);
        backButton.setOnClickListener(this);
        stateView = findViewById(R.id.tv_translate_state);
        recyclerView = findViewById(R.id.translate_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        listAdapter = new TranslateAdapter(this, chineseList, englishList);
        recyclerView.setAdapter(listAdapter);

        audioQueue = new LinkedBlockingQueue<>(500);
        // VadTask reads from audioQueue; this one Runnable is started on a fresh thread whenever
        // the previous thread has ended.
        vadTask = new VadTask(audioQueue, this);
        vadTask.setCallback(new VadTask.VadCallback() {
        });
        // Registered before recording starts so no result is missed; it is unregistered in
        // finishTranslation.
        LocalBroadcastManager.getInstance(this).registerReceiver(asrReceiver, new IntentFilter("asr.rec.action"));

        startRecording();
    }

    /**
     * 开始录音：笔端录音并实时回传音频
     */
    private void startRecording() {
        penManager = TntAgent.getBleAgent();
        // With no connected pen the method stops after the notice: no files are opened and no
        // recording starts.
        if (penManager == null || !penManager.isConnected()) {
            stateView.setText("未连接录音笔");
            return;
        }
        stateView.setText("正在同声传译…");
        // One stamp names both files and later the saved meeting, tying them together.
        timeText = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        try {
            // If opening fails the stream stays null, and later writes are skipped by their null
            // checks.
            pcmStream = new FileOutputStream(new File(app.getRecordDir() + timeText + ".pcm"));
            txtStream = new FileOutputStream(new File(app.getRecordDir() + timeText + ".txt"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        penManager.startRecord(new Callbacks.BoolCallback() {
            @Override
            public void onSuccess(boolean result) {
                Log.e("translate", "start 发送结果: " + result);
            }
        }, new Callbacks.ResultCallback<RecordStartRsp>() {
            @Override
            public void onData(RecordStartRsp data) {
                Log.e("translate", "start 返回结果: " + data);
            }
        }, DecoderFactory.createOpusPcmDecoder().withDataCallback(new TimedDataCallback<short[]>() {
            @Override
            public void onData(short[] data, long timeSeconds) {
                // Decoder chunks come in any size and are regrouped into 1600-sample frames,
                // the size the Opus encoder takes.
                int pos = 0;
                // Example: with bufferPos 0, a 2000-sample chunk copies 1600, sends a frame and
                // resets, then copies the remaining 400 and waits. A following 1500-sample chunk
                // copies 1200 to complete the next frame and keeps 300.
                while (pos < data.length) {
                    int n = Math.min(FRAME - bufferPos, data.length - pos);
                    System.arraycopy(data, pos, buffer, bufferPos, n);
                    bufferPos += n;
                    pos += n;
                    if (bufferPos == FRAME) {
                        onVoiceData(buffer);
                        // A new array is needed because the frame just sent now sits in the queue
                        // for VadTask; reusing it would overwrite audio not yet read.
                        buffer = new short[FRAME];
                        bufferPos = 0;
                    }
                }
            }
        }).withCodeCallback(new com.torsatec.penblesdk.decode.Callbacks.CodeCallback() {
            @Override
            public void onCode(int code) {
                Log.e("translate", "录音结束 code: " + code);
            }
        }));
    }

    /**
     * 增益、写入录音文件并送去静音检测
     */
    private void onVoiceData(short[] frame) {
        byte[] bytes = new byte[frame.length * 2];
        for (int i = 0; i < frame.length; i++) {
            // Each sample is multiplied by the gain setting in decimal, clamped to the short range
            // and truncated toward zero. 20000 with gain 2.0 gives 40000, clamped to 32767; -3
            // with gain 1.5 gives -4.5, stored as -4.
            frame[i] = new BigDecimal(Short.toString(frame[i]))
                    .multiply(new BigDecimal(Float.toString(app.getRecordGain())))
                    .max(new BigDecimal(Short.MIN_VALUE)).min(new BigDecimal(Short.MAX_VALUE)).shortValue();
            // Little-endian 16-bit PCM, low byte first: -2 (0xFFFE) is written as FE then FF.
            bytes[i * 2] = (byte) (frame[i] & 0xFF);
            bytes[i * 2 + 1] = (byte) ((frame[i] >> 8) & 0xFF);
        }
        try {
            if (pcmStream != null) {
                pcmStream.write(bytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The gained frame is both written and queued. When the queue is full, offer returns false
        // and the frame is left out of recognition but is still in the file.
        audioQueue.offer(frame);
        // The voice detection thread ends on its own after a gap in the audio; the next frame
        // starts it again.
        if (vadThread == null || !vadThread.isAlive()) {
            vadThread = new Thread(vadTask);
            vadThread.start();
        }
    }

    /**
     * 识别结果：每句一行，随后翻译
     */
    private BroadcastReceiver asrReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only results with ASR_RESULT_RET equal to 400 add a row. Anything else, including a
            // missing value that reads as 0, is only logged.
            if (intent.getIntExtra("ASR_RESULT_RET", 0) != 400) {
                Log.e("translate", "asr " + intent.getExtras());
                return;
            }
            String text = intent.getStringExtra("ASR_RESULT_STRING");
            // Both lists grow together so index i stays aligned; the English slot starts empty.
            chineseList.add(text);
            englishList.add("");
            try {
                if (txtStream != null) {
                    // Sentences are appended to the .txt file as UTF-8 bytes in arrival order.
                    txtStream.write(text.getBytes("UTF-8"));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The row is shown first; its index, size - 1, is then passed to translate so the
            // reply fills that row.
            handler.sendEmptyMessage(1);
            translate(chineseList.size() - 1, text);
        }
    };

    /**
     * 翻译一句，结果写入同一行
     */
    private void translate(final int row, String text) {
        try {
            // The body is a JSON array with one object, [{"text": "..."}].
            JSONArray params = new JSONArray();
            params.put(new JSONObject().put("text", text));
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params.toString());
            Request request = new Request.Builder()
                    .header("Ocp-Apim-Subscription-Key", "YOUR_TRANSLATOR_SUBSCRIPTION_KEY")
                    .header("Content-Type", "application/json")
                    // The translator's address is a setting (pref translator_url), as in DialogueActivity.
                    .url(getSharedPreferences(getPackageName(), MODE_PRIVATE).getString("translator_url", "https://api.cognitive.microsofttranslator.com") + "/translate?api-version=3.0&from=zh-Hans&to=en")
                    .post(requestBody)
                    .build();
            // A new client is made for each sentence. enqueue runs the call on OkHttp's threads,
            // so results reach the UI only through the handler.
            new OkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    handler.sendEmptyMessage(2);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // Takes the first result's first translation; a reply of any other shape
                        // throws JSONException and becomes the error toast.
                        JSONArray reply = new JSONArray(response.body().string());
                        String english = reply.getJSONObject(0).getJSONArray("translations").getJSONObject(0).getString("text");
                        handler.obtainMessage(3, row, 0, english).sendToTarget();
                    } catch (JSONException e) {
                        handler.sendEmptyMessage(2);
                    }
                }
            });
        } catch (JSONException e) {
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * 停止录音和识别，保存为一条同传记录
     */
    private void finishTranslation() {
        if (finished) {
            return;
        }
        finished = true;
        // The stop command is sent only while the link is up; its replies are only logged.
        if (penManager != null && penManager.isConnected()) {
            penManager.stopRecord(new Callbacks.BoolCallback() {
                @Override
                public void onSuccess(boolean result) {
                    Log.e("translate", "stop 发送结果: " + result);
                }
            }, new Callbacks.ResultCallback<RecordStopRsp>() {
                @Override
                public void onData(RecordStopRsp data) {
                    Log.e("translate", "stop 返回结果: " + data);
                }
            });
        }
        // Unlike the result receiver, this goes out through sendBroadcast with message "exit", so
        // receivers registered with the system get it.
        Intent exit = new Intent("ASR_STOP_ACTION");
        exit.putExtra("message", "exit");
        sendBroadcast(exit);
        // Unregistering here stops rows being added after the lists are saved.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(asrReceiver);
        try {
            if (pcmStream != null) pcmStream.close();
            if (txtStream != null) txtStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // With no sentence recognised nothing is inserted, though the .pcm and .txt files already
        // written stay on disk.
        if (chineseList.isEmpty()) {
            return;
        }
        Gson gson = new Gson();
        MeetingBean meeting = new MeetingBean();
        meeting.setType("translate");
        // Gson turns each list into a JSON array string, e.g. ["..."]. A translation still pending
        // is saved as "".
        meeting.setChinesetext(gson.toJson(chineseList));
        meeting.setEnglishtext(gson.toJson(englishList));
        // The title is the login name, a dash and the current time to the minute.
        meeting.setTitle(app.getLoginName() + "-" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        // Same path as the stream opened in startRecording.
        meeting.setPath(app.getRecordDir() + timeText + ".pcm");
        meeting.setTime(timeText);
        meeting.setFileid("");
        meeting.setIsedit("0");
        meeting.setStatus("5");
        new MeetingDao(this).insert(meeting);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.translate_back) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        finishTranslation();
        // When nothing lies below in the task, back opens the tab host rather than leaving the
        // app.
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        finishTranslation();
        // Drops pending handler messages so a late translation reply does nothing once the
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
