/*
 * A settings screen that lets the user tune the record gain with a seek bar, rename the device,
 * check for an app update, open system settings or other apps, and log out. Network calls run on
 * OkHttp worker threads and only post Message codes to UiHandler. UiHandler runs on the main
 * thread and shows the toasts, update dialog and logout dialogs. The gain and device name are
 * saved in onStop, the name both in SharedPreferences and on the server. The update path runs from
 * the check reply to AppUpdateDialog, then onDownloaded, then an optional unknown-sources
 * permission round trip, and finally openApkFile.
 */
package obmetor.record.launcher.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.ProtocolException;

import obmetor.record.launcher.dialog.AboutUsDialog;
import obmetor.record.launcher.dialog.AppUpdateDialog;
import obmetor.record.launcher.dialog.InternetErrorDialog;
import obmetor.record.launcher.dialog.LoginDialog;
import obmetor.record.launcher.dialog.LogoutDialog;
import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.base.SocketHeartService;
import obmetor.record.launcher.util.ActivityStack;
import obmetor.record.recordpen.R;

/**
 * Handles clicks on its own views and also receives the callbacks of the about, update and login
 * dialogs, which call back into onDeleteClick, onDownloaded and onConfirm.
 */
public class SetActivity extends AppCompatActivity implements View.OnClickListener, AboutUsDialog.OnDeleteClickListener, AppUpdateDialog.OnDownloadListener, LoginDialog.LoginListener {
    private LoginDialog userDialog;
    private LinearLayout backLayout;
    private Button systemSettingButton;
    private MyApplication myApplication;
    private SeekBar volumeBar;
    private TextView barValueText;
    private Button aboutButton;
    private TextView userTextView;
    private Button vadSettingButton;
    private Button checkButton;
    private EditText nameEditText;
    private LinearLayout userLayout;
    private Button screenButton;
    private ImageView bubbleView;
    private AboutUsDialog aboutDialog;
    private InternetErrorDialog networkDialog;
    /**
     * Stays empty until an update-check reply with status 1 rebuilds it into the download address.
     */
    private String downloadUrl ="";
    private AppUpdateDialog updateDialog;
    private UiHandler handler;
    /**
     * Holds the path of the last downloaded package so onActivityResult can resume the install
     * after the user returns from the unknown-sources settings.
     */
    private String apkPath;
    private View apkInstallView;
    /**
     * Counts taps on the hidden install view; see the apk_install case in onClick.
     */
    private int apkInstallClicks=0;
    /**
     * Created in initViews during onCreate with no Looper argument, so it binds to the main
     * thread's looper and every code below runs on the UI thread, even when sent from OkHttp
     * threads. The codes are: 1 network unreachable, 2 update-check reply, 3 and 4 device-name
     * reply, 5 device-name request failure, 6 update-service failure.
     */
    private class UiHandler extends Handler implements InternetErrorDialog.InternetErrorListener{
        private final SetActivity activity;

        public UiHandler(SetActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            if (activity != null) {
                switch (msg.what) {
                    case 1:
                        // The error dialog is built once and reused, with this handler as its
                        // listener, so confirming it runs onEnsure below.
                        if (networkDialog == null) {
                            networkDialog = new InternetErrorDialog(activity);
                            networkDialog.setListener(this);
                        }
                        networkDialog.show();
                        break;
                    case 2:
                        // The obj is the raw response body string read in the request callback.
                        String response = (String) msg.obj;
                        Log.e("ff", response+"..");
                        try {
                            JSONObject json = new JSONObject(response);
                            String code=json.getString("code");
                            Log.e("aaaaa",response);


                            // Codes are compared as strings, and a reply whose code matches none
                            // of these branches is dropped without any feedback.
                            if(code.equals("200")){
                                JSONObject data= json.getJSONObject("data");
                                String status=data.getString("status");
                                // A status of 1 means a newer version exists and 0 means none; any
                                // other status does nothing.
                                if(status.equals("1")){
                                    String version=data.getString("version");
                                    downloadUrl=data.getString("update_url");
                                    SharedPreferences sp=getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                                    String serverAddress=sp.getString("serviceaddress","");
                                    // The server's update_url is not fetched directly: it is
                                    // URL-encoded and passed as the url parameter of the web
                                    // server's download endpoint, together with the session token.
                                    downloadUrl=myApplication.getWebUrl()+"/huisheng_api/downloadVersionFile?token="+myApplication.getWebToken()+"&url="+Uri.encode(downloadUrl);
                                    // The dialog receives the final URL and the record directory
                                    // as the target; when a download completes, it reports the
                                    // saved path through onDownloaded.
                                    activity.updateDialog.setDownloadInfo(downloadUrl, activity.myApplication.getRecordDir());
                                    // Keeps a second check reply from showing the same dialog
                                    // twice.
                                    if (!activity.updateDialog.isShowing()) {
                                        activity.updateDialog.show();
                                    }
                                }else if(status.equals("0")){
                                    showToast("未检测到新版本");
                                }

                            }else if(code.equals("400")){
                                // For code 400 the server's own error text is shown as it is.
                                String error=json.getString("error");
                                showToast(error);

                            }else if(code.equals("104")){
                                // Codes 104, 101 and 105 all open the logout dialog; 101 and 105
                                // only replace its texts once it is shown.
                                LogoutDialog bigDialog=new LogoutDialog(activity,activity);
                                bigDialog.show();
                            }else if(code.equals("101")){
                                LogoutDialog bigDialog=new LogoutDialog(activity,activity);
                                bigDialog.show();
                                TextView titleView=bigDialog.findViewById(R.id.loginerror_tv);
                                TextView contentView=bigDialog.findViewById(R.id.errorcontent_tv);
                                contentView.setText("账号已被冻结");

                            }else if(code.equals("105")){
                                LogoutDialog bigDialog=new LogoutDialog(activity,activity);
                                bigDialog.show();
                                TextView titleView=bigDialog.findViewById(R.id.loginerror_tv);
                                TextView contentView=bigDialog.findViewById(R.id.errorcontent_tv);
                                contentView.setText("授权状态发生改变，请去主页重新申请授权");
                                titleView.setText("授权异常");
                            }
                        }catch (JSONException e) {
                            // A malformed body only prints a stack trace, and the user sees
                            // nothing.
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                      String responses = (String) msg.obj;
                        Log.e("ff", responses+"..");
                        // falls through to the device name update handling
                    case 4:
                        String saveReply = (String) msg.obj;
                        try {
                            // Both the save reply and the logged code 3 reach this point with a
                            // body string in obj.
                            JSONObject json = new JSONObject(saveReply);
                            String code=json.getString("code");
                            if(code.equals("200")){
                                showToast("保存成功");

                            }else if(activity.isFinishing()){
                                // The name is sent when the screen stops, so the reply can come
                                // after it has closed: no window is left for the logout dialog.
                                showToast("设备名保存失败");
                            }else if(code.equals("104")){
                                LogoutDialog bigDialog=new LogoutDialog(activity,activity);
                                bigDialog.show();
                            }else if(code.equals("101")){
                                LogoutDialog bigDialog=new LogoutDialog(activity,activity);
                                bigDialog.show();
                                TextView titleView=bigDialog.findViewById(R.id.loginerror_tv);
                                TextView contentView=bigDialog.findViewById(R.id.errorcontent_tv);
                                contentView.setText("账号已被冻结");

                            }else if(code.equals("105")){
                                LogoutDialog bigDialog=new LogoutDialog(activity,activity);
                                bigDialog.show();
                                TextView titleView=bigDialog.findViewById(R.id.loginerror_tv);
                                TextView contentView=bigDialog.findViewById(R.id.errorcontent_tv);
                                contentView.setText("授权状态发生改变，请去主页重新申请授权");
                                titleView.setText("授权异常");
                            }else{
                                showToast("设备名保存失败");
                            }
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 5:
                        // Sent by the onFailure callback of the device-name request in onStop.
                        showToast("设备名保存失败,检查网络后重试");
                        break;
                    case 6:
                        // Sent when the update check fails for any reason other than an
                        // unreachable network; it then reaches the empty default case.
                        showToast("更新服务异常");
                    default:
                        break;
                }
            }
        }

        @Override
        public void onEnsure() {
            networkDialog.dismiss();
            activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags and requestWindowFeature have to come before setContentView; the platform
        // rejects a feature request made after the content is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_set);
        // Registers this screen so that ActivityStack.finishAll in onConfirm can close it;
        // onDestroy removes it again.
        ActivityStack.addActivity(this);
        initViews();
    }

    private void initViews() {
        // The handler is created before any click listener is attached, so no request can start
        // without a handler to report to.
        handler = new UiHandler(this);
        apkInstallView=findViewById(R.id.apk_install);
        apkInstallView.setOnClickListener(this);

        barValueText = findViewById(R.id.set_bar_tv);
        // myApplication must be assigned before initVolumeBar, which reads the stored gain from
        // it.
        myApplication = (MyApplication) getApplication();
        systemSettingButton = findViewById(R.id.set_systemsetting_btn);
        systemSettingButton.setOnClickListener(this);
        backLayout = findViewById(R.id.set_back_layout);
        backLayout.setOnClickListener(this);
        initVolumeBar();
        userLayout = findViewById(R.id.set_user_layout);
        userLayout.setOnClickListener(this);
        aboutButton = findViewById(R.id.set_aboutus_btn);
        aboutButton.setOnClickListener(this);
        nameEditText = findViewById(R.id.setting_name_et);
        // The stored name becomes the text field's starting value, and onStop compares the edited
        // text against it to decide whether to send an update.
        SharedPreferences sp = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
        String name=sp.getString("terminalname","");
        Log.e("vvv",name + "..");
        nameEditText.setText(name);
        checkButton = findViewById(R.id.set_check_button);
        checkButton.setOnClickListener(this);
        screenButton = findViewById(R.id.set_screen_btn);
        screenButton.setOnClickListener(this);
        // Built eagerly because handler code 2 uses updateDialog without a null check.
        updateDialog = new AppUpdateDialog(this);
        updateDialog.setOnDownloadListener(this);
        userTextView = findViewById(R.id.set_user_tv);
        userTextView.setText(myApplication.getLoginName());
        vadSettingButton = findViewById(R.id.set_vad_setting);
        vadSettingButton.setOnClickListener(this);
        // The seek bar listener reads bubbleView only on later progress changes, because
        // initVolumeBar sets the starting progress before it attaches the listener.
        bubbleView=findViewById(R.id.set_iv_qipao);

    }
    /**
     * Maps the stored gain to a progress value. Gains of 1.0 and above use steps of 0.02; gains
     * below 1.0 use steps of 0.01 counted from 0.5. onStop applies the inverse mapping.
     */
    private void initVolumeBar(){
        int seekprogress;
        if(myApplication.getRecordGain() >= 1.0F) {
            // For example, a gain of 1.0 gives 50 and a gain of 1.5 gives 75.
            seekprogress = divideToInt(myApplication.getRecordGain(), 0.02F);
        }else {
            // For example, a gain of 0.7 gives 0.2 * 100 = 20, and a gain of 0.5 gives 0.
            seekprogress = (int)(subtract(myApplication.getRecordGain(), 0.5F) * 100.0F);
        }
        volumeBar = findViewById(R.id.set_seek_bar);
        // The progress is set before the listener is attached, so this first value neither shows
        // the bubble nor touches bubbleView.
        volumeBar.setProgress(seekprogress);
        barValueText.setText(seekprogress+"");
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                barValueText.setText(progress+"");
                bubbleView.setVisibility(View.VISIBLE);
                // Moves the bubble with the thumb by setting a left padding of progress * 100 / 28
                // pixels in integer math; a progress of 56, for example, gives 200.
                bubbleView.setPadding(progress * 100 / 28,0,0,0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
               }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                bubbleView.setVisibility(View.INVISIBLE);
            }
        });
    }
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.set_back_layout:
                finish();
                break;
            case R.id.set_aboutus_btn:
                if (aboutDialog == null) {
                    aboutDialog = new AboutUsDialog(this,this);
                    aboutDialog.setOnDeleteClickListener(this);
                }
                aboutDialog.show();
                break;
            case R.id.set_systemsetting_btn:
                // Opens the platform's main settings screen through its action string.
                intent = new Intent("android.settings.SETTINGS");
                startActivity(intent);
                break;
            case R.id.set_user_layout:
                // The login dialog is built once and reused; its confirmation arrives in
                // onConfirm.
                if (userDialog == null) {

                    userDialog = new LoginDialog(this);
                    userDialog.setListener(this);
                }
                userDialog.show();

                break;
            case R.id.set_check_button:
                OkHttpClient httpClient = new OkHttpClient();
                String version;
                try {
                    // If the package lookup throws, the fixed version "1.3" is sent instead.
                    version=getVersionName();
                }catch (Exception e){
                    e.printStackTrace();
                    version="1.3";
                }
                Log.e("aaaaa",version);
                FormBody formBody = new FormBody.Builder()
                        .add("version",version)
                        .add("token",myApplication.getWebToken())
                        .build();
                Log.e("aaaaa",version);

                SharedPreferences sp=getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
                String address=sp.getString("serviceaddress","");
                String getUrl=myApplication.getWebUrl()+"/huisheng_api/getLatestVersion";
                Request request = new Request.Builder()
                        .url(getUrl)
                        .post(formBody)
                        .build();
                // enqueue runs these callbacks on an OkHttp thread, so they only hand the results
                // to the handler and never touch views.
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
                        // Reads the whole body on the worker thread, so the main thread receives a
                        // finished string.
                        String result = response.body().string();
                        Log.e("aaaa", "success" + result);
                        Message message = new Message();
                        message.what = 2;
                        message.obj = result;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onFailure(Call call, IOException e ) {
                        // When the failure has a cause, reportError chooses between code 1 and
                        // code 6; without a cause, code 6 is always sent.
                        if(e.getCause()!=null){
                            reportError(e.getCause());
                        }else{
                            handler.sendEmptyMessage(6);
                        }

                    }

                });
                break;
            case R.id.set_screen_btn:
                // Starts another app by its package name, or shows a toast if that app is not
                // installed.
                launchApp("com.eshare.ui");
                break;
            case R.id.apk_install:
                // From the fifth tap on, each tap tries to start the installer package. The
                // counter resets only when a launch intent is found, so if that package is absent,
                // every later tap checks again.
                apkInstallClicks++;
                if(apkInstallClicks>=5){
                    intent = getPackageManager().getLaunchIntentForPackage("com.android.apkinstaller");
                    if (null != intent) {
                        apkInstallClicks=0;
                        startActivity(intent);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Classifies a failure by the text of its toString: text containing "Network is unreachable"
     * posts code 1 (the network dialog), and anything else posts code 6. A null throwable posts
     * nothing.
     */
    private void reportError(Throwable throwable) {
        if (throwable != null) {
            String err = throwable.toString();
            Log.e("error", err);
            if (err.contains("Network is unreachable")) {
                handler.sendEmptyMessage(1);
            } else {
                handler.sendEmptyMessage(6);
            }

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        float gain = 0.0F;
        // This is the inverse of initVolumeBar. A progress of 50 gives 50 * 0.02 = 1.0, a progress
        // of 20 gives 0.2 + 0.5 = 0.7, and a progress of 49 gives 0.99, which maps back to 49.
        if(volumeBar.getProgress() >= 50) {
            gain = multiply(volumeBar.getProgress(), 0.02F);
        }else {
            float a = multiply(volumeBar.getProgress(), 0.01F);
            gain = add(a, 0.5F);
        }
        // Writes only when the value differs, so a visit with no drag stores nothing.
        if (gain != myApplication.getRecordGain()) myApplication.setRecordGain(gain);
        String newName=nameEditText.getText().toString();
        SharedPreferences sp= getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
        // An unchanged name ends the method here, and no request is sent.
        if (newName.equals(sp.getString("terminalname", ""))) return;
        String address=sp.getString("serviceaddress","");
        SharedPreferences.Editor editor = sp.edit();//获取编辑器
        editor.putString("terminalname", newName);
        // commit writes synchronously, and the new name is stored before any server reply arrives,
        // so a later stop compares against this value whether the upload succeeds or fails.
        editor.commit();//提交刷新数据
        String updateUrl=myApplication.getWebUrl()+"/huisheng_api/deviceNameUpdate";
        OkHttpClient httpClient = new OkHttpClient();
        FormBody formBody = new FormBody.Builder()
                .add("device_id",myApplication.getDeviceName())
                .add("title",newName)
                .add("token",myApplication.getWebToken())
                .build();
        Log.e("aaaa",myApplication.getDeviceName()+".."+newName);
        // A reply goes to handler code 4, and a transport failure goes to code 5.
        httpClient.newCall(new Request.Builder()
                .url(updateUrl)
                .post(formBody)
                .build())
                .enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
                String result = response.body().string();
                Log.e("aaa", "success" + result);
                Message message = new Message();
                message.what = 4;
                message.obj = result;
                handler.sendMessage(message);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(5);
            }
        });
    }
    /**
     * Integer.toString and Float.toString turn both operands into decimal BigDecimals, so 35 *
     * 0.01F yields 0.35 before floatValue, rather than the product of two binary floats.
     */
    public float multiply(int value, float factor) {
        BigDecimal b1 = new BigDecimal(Integer.toString(value));
        BigDecimal b2 = new BigDecimal(Float.toString(factor));
        return b1.multiply(b2).floatValue();
    }
    /**
     * Divides with 10 decimal places using HALF_UP, and intValue then truncates toward zero; 1.5 /
     * 0.02 gives 75.0000000000, which becomes 75.
     */
    public int divideToInt(float value1,float value2) {
        BigDecimal b1 = new BigDecimal(Float.toString(value1));
        BigDecimal b2 = new BigDecimal(Float.toString(value2));
        return b1.divide(b2,10, BigDecimal.ROUND_HALF_UP).intValue();
    }
    /**
     * Works the same decimal way as multiply: 0.7F - 0.5F becomes 0.2 before the conversion back
     * to float.
     */
    public float subtract(float value1,float value2) {
        BigDecimal b1 = new BigDecimal(Float.toString(value1));
        BigDecimal b2 = new BigDecimal(Float.toString(value2));
        return b1.subtract(b2).floatValue();
    }

    /**
     * Adds through decimal strings, so 0.35 + 0.5 yields 0.85 before floatValue.
     */
    public float add(float value1,float value2) {
        BigDecimal b1 = new BigDecimal(Float.toString(value1));
        BigDecimal b2 = new BigDecimal(Float.toString(value2));
        return b1.add(b2).floatValue();
    }
    @Override
    public void onDeleteClick() {
        aboutDialog.dismiss();
    }

    @Override
    public void onConfirm() {
        Intent intent=new Intent(this,LoginActivity.class);
        intent.putExtra("back", "back");
        myApplication.getSocketClient().send("boxlogout","");
        stopService(new Intent(this, SocketHeartService.class));
        startActivity(intent);
        ActivityStack.finishAll();
    }

    @Override
    public void onDownloaded(String path) {
        apkPath=path;
        // From API 26 on, installing a package needs the user's per-app permission, so the
        // settings screen is opened first whenever that permission is missing.
        if(Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()){
            // Request 10012 is matched in onActivityResult, which retries through onDownloaded
            // once the permission has been granted.
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), 10012);
        }else{
            openApkFile(path);
        }
    }
    /**
     * Hands the package file to the system installer through an ACTION_VIEW intent with the
     * package archive MIME type.
     */
    public void openApkFile(String path){
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data;
        if (Build.VERSION.SDK_INT >= 24) {
            // From API 24 on, file URIs cannot be shared with other apps, so a content URI is
            // built instead; the package name is used as the authority and must match the
            // FileProvider authority declared for the app.
            data = FileProvider.getUriForFile(this, getPackageName(), file);
            // Lets the installer read the content URI that this app owns.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Below API 24, a plain file URI is still accepted.
            data = Uri.fromFile(file);
        }
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The install goes on only if the user allowed it in the unknown-sources settings.
        if(requestCode==10012 && getPackageManager().canRequestPackageInstalls()){
            onDownloaded(apkPath);
        }
    }
    /**
     * Starts the launch activity of the given package, or shows a "not installed" toast when the
     * package has no launch intent.
     */
    private void launchApp(String packagename) {
        PackageManager packageManager = getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packagename);
        if (intent == null) {
            showToast("未安装");
        } else {
            startActivity(intent);
        }
    }
    /**
     * Reads this app's own versionName; the caller catches the lookup exception and falls back to
     * a fixed version.
     */
    private String getVersionName() throws PackageManager.NameNotFoundException {
        // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        String version = packInfo.versionName;
        return version;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addActivity call in onCreate, so a destroyed screen is not left in
        // ActivityStack.
        ActivityStack.removeActivity(this);
    }
}
