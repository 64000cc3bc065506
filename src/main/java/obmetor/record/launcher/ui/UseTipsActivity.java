/*
 * Shows a fixed list of six usage questions and opens AnswerActivity for the one tapped. addTips
 * fills the list before the adapter is built. A tap sends the item's id as "position" and its
 * title as "question"; the back image just finishes the activity.
 */
package obmetor.record.launcher.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import obmetor.record.launcher.adapter.TipsAdapter;
import obmetor.record.launcher.bean.TipsBean;
import obmetor.record.recordpen.R;

public class UseTipsActivity extends AppCompatActivity {

    private ListView tipsListView;
    private List<TipsBean> tips = new ArrayList<TipsBean>();
    private ImageView backButton;

    /**
     * Ids run 0 to 5 in insertion order, so each id equals its row index.
     */
    private void addTips(){
        tips.add(new TipsBean(0,"录音笔有哪些功能？"));
        tips.add(new TipsBean(1,"录音如何操作？"));
        tips.add(new TipsBean(2,"如何连接录音笔？"));
        tips.add(new TipsBean(3,"无法开机怎么办？"));
        tips.add(new TipsBean(4,"笔上的指示灯表示什么意思？"));
        tips.add(new TipsBean(5,"连接时找不到设备？"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen is set and the title bar is removed before setContentView, which
        // requestWindowFeature requires.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_use_tips);
        addTips();
        TipsAdapter adapter = new TipsAdapter(UseTipsActivity.this, R.layout.item_text_bar , tips);
        tipsListView = findViewById(R.id.tips_list_view);
        backButton = findViewById(R.id.back_btn);
        tipsListView.setAdapter(adapter);

        tipsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from the same tips list given to the adapter, so position picks the tapped
                // question.
                TipsBean item = tips.get(position);
                Intent intent = new Intent(UseTipsActivity.this, AnswerActivity.class);
                intent.putExtra("position", item.getId());
                intent.putExtra("question", item.getTitle());
                startActivity(intent);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
