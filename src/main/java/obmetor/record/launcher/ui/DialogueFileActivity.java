/*
 * Shows a saved dialogue and plays its recording. initViews reads the MeetingBean from the intent
 * extras, parses its Chinese and English texts as JSON string arrays into parallel row lists for
 * the adapter, and gives the bean to an AudioPlayer. The play icon toggles between starting the
 * player on a new thread and pausing it. The player's listener calls post handler messages, so a
 * finished playback restores the play icon on the main thread.
 */
package obmetor.record.launcher.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import obmetor.record.launcher.adapter.DialogueAdapter;
import obmetor.record.launcher.asr.AudioPlayer;
import obmetor.record.launcher.bean.MeetingBean;
import obmetor.record.recordpen.R;

public class DialogueFileActivity extends Activity implements View.OnClickListener, AudioPlayer.PlayListener{
    //RecyclerView控件
    private RecyclerView recyclerView;
    //返回按钮
    private ImageView backButton;
    //消息处理的handler
    private DialogueFileActivityHandler handler;
    //文件名称
    private TextView title;
    //中文集合
    private ArrayList<String> chineseList;
    //英文集合
    private ArrayList<String> englishList;
    //录音回放
    private AudioPlayer player;
    //会议类
    private MeetingBean meetingBean;
    //拼接中文
    private StringBuilder chineseBuilder;
    //播放按钮
    private ImageView playButton;
    //是否在播放
    private boolean playing = false;
    /**
     * 消息静态handler类
     */
    private static class DialogueFileActivityHandler extends Handler {
        /**
         * Holds a strong reference, so the null check never triggers. Code 1 (playback ended)
         * shows the play icon again; 0 does nothing, and 2 matches no case.
         */
        private  final DialogueFileActivity mActivity;

        public DialogueFileActivityHandler(DialogueFileActivity activity) {
            mActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity == null) { //validate
                return;
            }
            switch (msg.what){
                case 0:
                    break;
                case 1:
                    // Clearing playing lets the next click start playback again.
                    mActivity.playing = false;
                    mActivity.playButton.setImageResource(R.mipmap.file_play);
                    break;
            }
        }
    }
    /**
     * 初始化视图
     */
    private void initViews() {
        backButton = findViewById(R.id.dialogue_back);
        backButton.setOnClickListener(this);
        chineseList = new ArrayList<>();
        englishList = new ArrayList<>();
        recyclerView = findViewById(R.id.dialogue_rv);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);
        handler = new DialogueFileActivityHandler(this);
        player = new AudioPlayer(this);
        player.setListener(this);
        chineseBuilder = new StringBuilder();
        title = findViewById(R.id.file_title);
        Bundle b = getIntent().getExtras();
        // The extras must exist, and only a missing bean is checked for; without a bean the screen
        // shows no rows and the player gets no meeting.
        meetingBean = (MeetingBean) b.getSerializable("meetingbean");
        if(meetingBean!=null){
            title.setText(meetingBean.getTitle());
            try{
                String chinesetext = meetingBean.getChinesetext();
                // Each array is read element by element as strings. A parse error skips the rest
                // of the try, so no adapter is attached, while setMeeting below still runs.
                JSONArray cArray = new JSONArray(chinesetext);
                for(int i = 0;i<cArray.length();i++){
                    chineseList.add(cArray.getString(i));
                }
                String englishtext = meetingBean.getEnglishtext();
                JSONArray eArray = new JSONArray(englishtext);
                for(int i = 0;i<eArray.length();i++){
                    englishList.add(eArray.getString(i));
                }
                // The adapter pairs the Chinese and English rows by index.
                DialogueAdapter listAdapter = new DialogueAdapter(DialogueFileActivity.this,chineseList,englishList);
                recyclerView.setAdapter(listAdapter);
            }catch(JSONException e){
                e.printStackTrace();
            }
            player.setMeeting(meetingBean);

        }
    }

    @Override
    public void onPlayStart() {
        handler.sendEmptyMessage(0);
    }

    private void startPlayback() {
        playing= true;
        // Each start runs the player on a new thread.
        new Thread(player).start();
        playButton.setImageResource(R.mipmap.file_suspend);

    }

    @Override
    public void onError() {
        handler.sendEmptyMessage(2);
    }

    @Override
    public void onFinish() {
        // Message 1 resets playing and the icon on the main thread.
        handler.sendEmptyMessage(1);
    }

    /**
     * 点击事件监听器
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.dialogue_back:
                Intent intent = new Intent(DialogueFileActivity.this,MainActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.item_play_iv:
                if(playing){
                    playing = false;
                    // Pausing leaves the player set up, so the next click starts a new thread on
                    // the same player.
                    player.pause();
                    playButton.setImageResource(R.mipmap.file_play);
                }else{
                    startPlayback();
                }
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialoguefile);
        initViews();
        // Looked up after initViews, whose code does not touch it.
        playButton = findViewById(R.id.item_play_iv);
        playButton.setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is paused and then released once the screen is gone.
        player.pause();
        player.release();
    }
}
