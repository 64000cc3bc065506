/*
 * Shows a single question and its answer. The question text comes from the intent extra
 * "question". The answer is picked from a fixed list of six tips by the "position" extra, which
 * defaults to 0. The back icon closes the screen.
 */
package obmetor.record.launcher.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import obmetor.record.launcher.bean.TipsBean;
import obmetor.record.recordpen.R;

public class AnswerActivity extends AppCompatActivity {
    private TextView questionView;
    private TextView answerView;
    /**
     * Filled in order 0 to 5, so a list index equals the first TipsBean argument; the lookup below
     * uses the list index.
     */
    private List<TipsBean>tips=new ArrayList<>();
    private String question;
    private int position;
    private ImageView backButton;

    private void initViews(){
        tips.add(new TipsBean(0, "录音笔的主要功能有:录音存储、实时转写、非实时转写、结果修改、微信分享"));
        tips.add(new TipsBean(1, "先让手机连接上录音笔，点击主页上的麦克风图标就可以开始录音"));
        tips.add(new TipsBean(2, "第一次连接录音笔时，点击主页的麦克风图标或者左上角的未连接文字。点击对应的录音笔连接（录音笔包装后面找到对应sn号）"));
        tips.add(new TipsBean(3, "请给录音笔充电10分钟以上再次尝试"));
        tips.add(new TipsBean(4, "蓝灯表示已经开机，蓝灯闪烁表示在配对状态，黄灯在闪烁表示在录音中，红灯表示电量低"));
        tips.add(new TipsBean(5, "请确认手机蓝牙是否开启，请确认录音笔在配对状态（蓝灯闪烁）"));
        question =getIntent().getStringExtra("question");
        // position must be 0 to 5; any other value makes tips.get throw IndexOutOfBoundsException.
        position = getIntent().getIntExtra("position",0);
        questionView = findViewById(R.id.tv_question);
        answerView= findViewById(R.id.tv_answer);
        // Without the "question" extra the label reads "q:null".
        questionView.setText("q:"+question);
        answerView.setText("a:"+tips.get(position).getTitle());
        backButton = findViewById(R.id.iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer);
        // Runs after setContentView, because its findViewById calls need the inflated layout.
        initViews();
    }
}
