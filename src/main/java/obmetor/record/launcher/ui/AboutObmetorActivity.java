/*
 * Shows the app's version name and reacts to taps on the back button, the privacy-policy and
 * usage-agreement entries and two info entries. onCreate makes the window fullscreen without a
 * title, inflates the layout, binds it with ButterKnife so taps reach onViewClicked, and then
 * fills in the version text. onDestroy releases that binding. The back button and the system back
 * key both close this screen and start MainActivity with extra "type" set to "mine".
 */
package obmetor.record.launcher.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import obmetor.record.launcher.dialog.AgreementDialog;
import obmetor.record.recordpen.R;

/**
 * Screen showing the app version and the agreement links. Its click handler is wired up by the
 * generated AboutObmetorActivity_ViewBinding.
 */
public class AboutObmetorActivity extends AppCompatActivity {
    /**
     * Set by ButterKnife.bind in onCreate and released in onDestroy; releasing it a second time
     * throws IllegalStateException.
     */
    private Unbinder unbinder;
    private TextView versionView;
    /**
     * No ids are given here: the binding constructor attaches this handler to the five views
     * handled in the switch.
     */
    @OnClick
    public void onViewClicked(View view){
        switch(view.getId()){
            case R.id.back_btn:
                // finish only marks this activity to close, so the startActivity call below still
                // launches MainActivity.
                finish();
                Intent intent=new Intent(this,MainActivity.class);
                intent.putExtra("type","mine");
                startActivity(intent);
                break;
            case R.id.privacy_policy:
                new AgreementDialog(this,"privacy").show();
                break;
            case R.id.use_protocol:
                new AgreementDialog(this,"agreement").show();
                break;
            case R.id.weChat_official:
                Toast.makeText(this,"微信公众号",Toast.LENGTH_SHORT).show();
                break;
            case R.id.contact_way:
                Toast.makeText(this,"联系方式",Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        Intent intent=new Intent(this,MainActivity.class);
        intent.putExtra("type","mine");
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before setContentView, or Android throws, so this
        // stays above the next line.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about_obmetor);
        unbinder = ButterKnife.bind(this);
        // If getVersionName throws, or the view is missing, the stack trace is printed and the
        // label keeps its layout text; with versionName "1.2" the label reads "当前版本:  v1.2(0619)".
        try{
            versionView=findViewById(R.id.tv_version);
            versionView.setText("当前版本:  v"+getVersionName()+"(0619)");
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        unbinder.unbind();//解绑
    }
    /**
     * Reads this app's own package info with no extra flags; a null versionName shows up as "null"
     * in the label.
     */
    private String getVersionName() throws PackageManager.NameNotFoundException {
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        return packageInfo.versionName;
    }
}
