package obmetor.record.launcher.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import obmetor.record.launcher.dialog.ConnectUsDialog;
import obmetor.record.recordpen.R;

/**
 * Product repair page opened from help and feedback: how to get a pen repaired, with the contact
 * dialog. Back returns to the help page, which stays open below.
 */
public class ProductRepairActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productrepair);
        ImageView backButton = findViewById(R.id.iv_back);
        TextView contactView = findViewById(R.id.tv_connectus);
        backButton.setOnClickListener(this);
        contactView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_connectus:
                new ConnectUsDialog(this, this).show();
                break;
        }
    }
}
