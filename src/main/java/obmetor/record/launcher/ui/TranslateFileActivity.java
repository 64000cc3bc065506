/*
 * Shows a saved meeting's Chinese and English translations as a scrolling list and plays the
 * meeting's audio. initViews reads a serialized MeetingBean from the launching intent, parses its
 * two JSON string arrays into separate lists for TranslateAdapter, and passes the bean to an
 * AudioPlayer. The play button switches between starting the player on a new thread and pausing
 * it. The player's callbacks post codes to TranslateHandler, so their effects run on the main
 * thread; only the finish code is acted on, resetting isPlay and the icon.
 */
package obmetor.record.launcher.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import obmetor.record.launcher.adapter.TranslateAdapter;
import obmetor.record.launcher.bean.MeetingBean;
import obmetor.record.launcher.asr.AudioPlayer;
import obmetor.record.recordpen.R;

public class TranslateFileActivity extends Activity implements View.OnClickListener, AudioPlayer.PlayListener{
    private TextView titleView;
    private ImageView backButton,playButton;
    private ArrayList<String> chineseTranslate,englishTranslate;
    private RecyclerView recyclerView;
    private MeetingBean meetingBean;


    private StringBuilder text;
    private TranslateHandler handler;
    private AudioPlayer player;
    /**
     * Chooses between pause and start in onClick; set by startPlay and cleared on pause or when
     * the handler gets the finish code.
     */
    private boolean isPlay = false;

    /**
     * Looks up views, so it must run after setContentView; playButton is bound later in onCreate,
     * not here.
     */
    private void initViews() {
        backButton = findViewById(R.id.translate_back);
        backButton.setOnClickListener(this);
        chineseTranslate = new ArrayList<>();
        englishTranslate = new ArrayList<>();
        recyclerView = findViewById(R.id.translatefile_rv);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        handler = new TranslateHandler(this);
        player = new AudioPlayer(this);
        player.setListener(this);
        text = new StringBuilder();
        titleView = findViewById(R.id.file_title);
        Bundle bundle = getIntent().getExtras();
        meetingBean = (MeetingBean) bundle.getSerializable("meetingbean");
        // Without a bean the list gets no adapter and the player gets no meeting.
        if (meetingBean!= null) {
            titleView.setText(meetingBean.getTitle());
            try {
            // Each text must be a JSON array of strings. If either fails to parse, the adapter is
            // never set, but the bean still reaches the player below.
            JSONArray chineseArray = new JSONArray(meetingBean.getChinesetext());
                for (int i = 0; i < chineseArray.length(); i++) {
                    chineseTranslate.add(chineseArray.getString(i));
                }
                JSONArray englishArray = new JSONArray(meetingBean.getEnglishtext());
                for (int i = 0; i< englishArray.length(); i++) {
                    englishTranslate.add(englishArray.getString(i));
                }
                Log.e("abcde",englishTranslate+"123");
                TranslateAdapter translateAdapter = new TranslateAdapter(this,chineseTranslate,englishTranslate);
                recyclerView.setAdapter(translateAdapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            player.setMeeting(meetingBean);
        }
    }



    /**
     * Each call starts a fresh thread running the player, then shows the pause image.
     */
    private void startPlay() {
        isPlay = true;
        new Thread(player).start();

        playButton.setImageResource(R.mipmap.file_suspend);

    }

    /**
     * Codes for TranslateHandler are 0 for start, 1 for finish and 2 for error; only 1 changes
     * anything.
     */
    @Override
    public void onPlayStart() {
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onError() {
        handler.sendEmptyMessage(2);
    }

    @Override
    public void onFinish() {
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onClick(View v) {
        // The play control toggles playback; the back control opens MainActivity and closes this
        // screen.
        switch (v.getId()){
            case R.id.item_play_iv:
                if (isPlay) {
                    isPlay = false;
                    player.pause();
                    playButton.setImageResource(R.mipmap.file_play);
                } else {
                    startPlay();
                }
                break;
            case R.id.translate_back:
                startActivity(new Intent(this,MainActivity.class));
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translatefile);
        initViews();
        playButton = findViewById(R.id.item_play_iv);
        playButton.setOnClickListener(this);
    }

    /**
     * Pauses before releasing the player, which may still be running on its thread.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.pause();
        player.release();
    }

    /**
     * Created in onCreate on the main thread, so its messages are handled there and may touch the
     * views directly.
     */
    private static class TranslateHandler extends Handler {

        private final TranslateFileActivity activity;

        public TranslateHandler(TranslateFileActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            if (activity != null) {
                int what = msg.what;
                if (what == 1) {//播放结束
                    activity.isPlay = false;
                    activity.playButton.setImageResource(R.mipmap.file_play);
                }
            }

        }
    }


}
