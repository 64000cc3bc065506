/*
 * Shows a help menu that opens the usage-tips, product-repair or feedback screen, or returns to
 * MainActivity. Clicks reach onViewClicked through the ButterKnife binding made in onCreate and
 * released in onDestroy. Both the back button and the system back key finish this screen and start
 * MainActivity with type "mine".
 */
package obmetor.record.launcher.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import obmetor.record.recordpen.R;

public class HelpFeedbackActivity extends AppCompatActivity {


    private Unbinder unbinder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // This must come before setContentView, because Android rejects feature requests after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_help_feedback);


        // Attaches the click listeners; the Unbinder is kept for onDestroy.
        unbinder = ButterKnife.bind(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
    }

    /**
     * Only the back branch finishes this activity; the other three open their screen on top of it.
     */
    @OnClick({R.id.use_tips, R.id.product_repair, R.id.feedback, R.id.back_btn})
    public void onViewClicked(View v) {

        Intent intent = null;
        switch (v.getId()) {


            case R.id.use_tips:

                intent = new Intent(this, UseTipsActivity.class);

                startActivity(intent);
                break;

            case R.id.product_repair:

                intent = new Intent(this, ProductRepairActivity.class);

                startActivity(intent);
                break;

            case R.id.feedback:

                intent = new Intent(this, FeedbackActivity.class);

                startActivity(intent);
                break;

            case R.id.back_btn:

                finish();
                intent = new Intent(this, MainActivity.class);
                intent.putExtra("type", "mine");
                startActivity(intent);

                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Overrides the default back action, so it behaves the same as back_btn instead of only
        // closing.
        finish();

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("type", "mine");

        startActivity(intent);
    }
}
