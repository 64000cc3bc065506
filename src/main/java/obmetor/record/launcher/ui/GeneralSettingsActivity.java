/*
 * Shows a settings screen that checks a web server for a newer app build, downloads and installs
 * it, and offers logout, an about page and a way back to MainActivity. On create it binds clicks
 * through ButterKnife and sends a silent version query whose reply can only reveal a red badge on
 * the update row. Tapping that row sends the same query, and the reply is handed to MessageHandler
 * on the main thread, which opens AppUpdateDialog when status is "1". The dialog's listener
 * callback onDownloaded may first send the user to the unknown-sources settings screen and picks
 * up again in onActivityResult. installApk refuses any archive whose package name or signatures
 * differ from the installed app.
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
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import obmetor.record.launcher.dialog.AppUpdateDialog;
import obmetor.record.launcher.dialog.InternetErrorDialog;
import obmetor.record.launcher.dialog.LogoutDialog;
import obmetor.record.launcher.dialog.LoginDialog;
import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.base.SocketHeartService;
import obmetor.record.launcher.view.TextBar;
import obmetor.record.recordpen.R;

/**
 * Serves as the listener for both the download dialog (onDownloaded) and the logout LoginDialog
 * (onConfirm). OkHttp callbacks run on worker threads, so they reach the fields below only through
 * handler or runOnUiThread.
 */
public class GeneralSettingsActivity extends AppCompatActivity implements AppUpdateDialog.OnDownloadListener, LoginDialog.LoginListener {

    /**
     * Supplies the web base URL, the token and the record directory; when getWebUrl() is null,
     * both version queries are skipped.
     */
    private MyApplication app;

    /**
     * Created lazily on the first network-unreachable message and reused afterwards, so its
     * listener is set only once.
     */
    private InternetErrorDialog retryDialog;
    /**
     * Built in initViews before any request is sent, so message 2 can use it without a null check.
     */
    private AppUpdateDialog downloadDialog;
    private LoginDialog loginDialog;

    /**
     * Created in initViews on the main thread; background callbacks post message codes to it
     * instead of touching views.
     */
    private MessageHandler handler;

    /**
     * Returned by ButterKnife.bind in onCreate and released in onDestroy.
     */
    private Unbinder unbinder;

    /**
     * Starts empty; message 2 first stores the server's raw update_url here and then replaces it
     * with the proxied download address.
     */
    private String updateUrl = "";

    /**
     * The check_updata row; its child view redstar is the update badge.
     */
    private TextBar updateBar;


    /**
     * Keeps the downloaded file path in memory across the trip to the unknown-sources settings
     * screen, so onActivityResult can resume the install.
     */
    private String apkPath;


    /**
     * Sorts a failure cause into a handler message by its toString text: "Network is unreachable"
     * posts 1 (the retry dialog), and any other non-null cause posts 6. It is called on the OkHttp
     * thread, so it only posts messages.
     */
    private void onError(Throwable e) {
        if (e != null) {
            String error = e.toString();
            Log.e("error", error);
            if (error.contains("Network is unreachable")) {
                handler.sendEmptyMessage(1);
            } else {
                // Both inner branches are empty, so refused, closed or unresolved connections all
                // end in the generic message 6 below.
                if (error.contains("Connection refused") || error.contains("Socket closed")) {
                    // 服务器异常
                } else if (error.contains("No address associated with hostname")) {
                    // 服务器IP异常
                }
                handler.sendEmptyMessage(6);
            }
        }
    }

    /**
     * Turns message codes into dialogs and toasts on the thread that created it, which is the main
     * thread, because initViews runs from onCreate. The codes are: 1 retry dialog; 2 update reply
     * in obj; 3 and 4 save reply in obj; 5 and 6 fixed toasts. It is also the retry dialog's
     * listener.
     */
    private class MessageHandler extends Handler implements InternetErrorDialog.InternetErrorListener {

        /**
         * The only construction site passes the enclosing activity; as an inner class it also
         * reads outer fields such as retryDialog directly.
         */
        private final GeneralSettingsActivity activity;

        public MessageHandler(GeneralSettingsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message message) {
            if (activity != null) {
                // A malformed reply or a missing key throws JSONException, which is caught below
                // and only printed, so that message shows nothing to the user.
                try {

                    switch (message.what) {
                        //网络错误
                        case 1:
                            // Reusing one instance means repeated unreachable errors show the same
                            // dialog again instead of stacking new ones.
                            if (retryDialog == null) {
                                retryDialog = new InternetErrorDialog(activity);
                                retryDialog.setListener(this);
                            }
                            retryDialog.show();
                            break;

                        case 5:
                            showToast("\u8bbe\u5907\u540d\u4fdd\u5b58\u5931\u8d25,\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5");
                            break;
                        case 2:

                            // The reply from checkUpdate is expected to look like
                            // {"code":"200","data":{"status":"1","version":...,"update_url":...}};
                            // getString throws for a missing key, which ends in the catch.
                            String reply = (String) message.obj;
                            Log.e("ff", reply + "..");
                            JSONObject json = new JSONObject(reply);
                            String code = json.getString("code");
                            Log.e("aaaaa", reply);
                            // 成功状态码
                            if (code.equals("200")) {
                                // 有更新
                                JSONObject data = json.getJSONObject("data");
                                String status = data.getString("status");
                                // Status "1" means a newer build exists and "0" shows a toast; any
                                // other status does nothing.
                                if (status.equals("1")) {
                                    String newversion = data.getString("version");
                                    updateUrl = data.getString("update_url");

                                    SharedPreferences sp1 = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                                    String address = sp1.getString("serviceaddress", "");
                                    // The download goes through the web server with the account
                                    // name as token and the server's update_url encoded as the
                                    // url parameter, e.g.
                                    // ".../sample_api/downloadVersionFile?token=<account>&url=<update_url>".
                                    updateUrl = activity.app.getWebUrl() + "/sample_api/downloadVersionFile?token=" + app.getWebToken() + "&url=" + Uri.encode(updateUrl);

                                    // Gives the dialog the proxied URL and the record directory,
                                    // then shows it unless an earlier tap already has it open.
                                    activity.downloadDialog.setDownloadInfo(updateUrl, activity.app.getRecordDir());
                                    if (!activity.downloadDialog.isShowing()) {
                                        activity.downloadDialog.show();
                                    }
                                } else if (status.equals("0")) {
                                    showToast("\u672a\u68c0\u6d4b\u5230\u65b0\u7248\u672c");
                                }
                                // 消息提醒状态码
                            } else if (code.equals("400")) {
                                // 提醒消息内容
                                String error = json.getString("error");
                                // For code "400" the server supplies the toast text itself in
                                // "error".
                                showToast(error);

                            } else if (code.equals("104")) {
                                // Code 104 shows the logout dialog with its default texts; 101 and
                                // 105 reuse it but overwrite the content text, and 105 also
                                // overwrites the title.
                                new LogoutDialog(activity,activity).show();

                            } else if (code.equals("101")) {
                                LogoutDialog logoutDialog = new LogoutDialog(activity,activity);
                                logoutDialog.show();
                                // Only the content text is replaced here; the title keeps its
                                // default, unlike code 105.
                                TextView title = logoutDialog.findViewById(R.id.loginerror_tv);
                                TextView content = logoutDialog.findViewById(R.id.errorcontent_tv);
                                content.setText("\u8d26\u53f7\u5df2\u88ab\u51bb\u7ed3");

                            } else if (code.equals("105")) {
                                LogoutDialog logoutDialog = new LogoutDialog(activity,activity);
                                logoutDialog.show();
                                TextView title = logoutDialog.findViewById(R.id.loginerror_tv);
                                TextView content = logoutDialog.findViewById(R.id.errorcontent_tv);
                                content.setText("\u6388\u6743\u72b6\u6001\u53d1\u751f\u6539\u53d8\uff0c\u8bf7\u53bb\u4e3b\u9875\u91cd\u65b0\u7533\u8bf7\u6388\u6743");
                                title.setText("\u6388\u6743\u5f02\u5e38");

                            }
                            break;


                        case 3:

                            // Case 3 only logs the reply, then runs the same save handling as case
                            // 4.
                            String jsons = (String) message.obj;
                            Log.e("ff", jsons + "..");

                            // fall through to case 4

                        case 4:

                            // For the save reply, "200" shows a success toast, 104, 101 and 105
                            // open the same logout dialogs as the update reply, and any other code
                            // shows a failure toast.
                            String saveReply = (String) message.obj;
                            JSONObject saveJson = new JSONObject(saveReply);
                            String saveCode = saveJson.getString("code");

                            if (saveCode.equals("200")) {

                                showToast("\u4fdd\u5b58\u6210\u529f");

                            } else if (saveCode.equals("104")) {

                                new LogoutDialog(activity,activity).show();
                            } else if (saveCode.equals("101")) {
                                LogoutDialog logoutDialog = new LogoutDialog(activity,activity);
                                logoutDialog.show();
                                TextView title = logoutDialog.findViewById(R.id.loginerror_tv);
                                TextView content = logoutDialog.findViewById(R.id.errorcontent_tv);
                                content.setText("\u8d26\u53f7\u5df2\u88ab\u51bb\u7ed3");

                            } else if (saveCode.equals("105")) {
                                LogoutDialog logoutDialog = new LogoutDialog(activity,activity);
                                logoutDialog.show();
                                TextView title = logoutDialog.findViewById(R.id.loginerror_tv);
                                TextView content = logoutDialog.findViewById(R.id.errorcontent_tv);
                                content.setText("\u6388\u6743\u72b6\u6001\u53d1\u751f\u6539\u53d8\uff0c\u8bf7\u53bb\u4e3b\u9875\u91cd\u65b0\u7533\u8bf7\u6388\u6743");
                                title.setText("\u6388\u6743\u5f02\u5e38");

                            } else {
                                showToast("\u8bbe\u5907\u540d\u4fdd\u5b58\u5931\u8d25");

                            }
                            break;
                        // A generic update failure, posted by onError, by the null-URL check, by
                        // failed requests and by a rejected archive.
                        case 6:
                            showToast("\u66f4\u65b0\u670d\u52a1\u5f02\u5e38");

                            break;

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onEnsure() {
            // Closes the retry dialog and opens the system wireless settings. retryDialog is
            // non-null here because the handler registers itself on the dialog only after creating
            // it.
            retryDialog.dismiss();
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    
    /**
     * Called only from handleMessage, which runs on the main thread as Toast requires.
     */
    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // This must come before setContentView, because Android rejects feature requests after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_general_settings);
        // Must run first: showUpdateBadge reads app, and its callback reads updateBar.
        initViews();

        unbinder = ButterKnife.bind(this);


        // Sends the silent version query right away, so the badge can appear without a tap.
        showUpdateBadge();

    }

    /**
     * Creates the handler, the app reference and the download dialog, registers this activity as
     * the download listener, and finds the update row.
     */
    private void initViews() {
        handler = new MessageHandler(this);
        app = (MyApplication) getApplication();
        downloadDialog = new AppUpdateDialog(this);
        downloadDialog.setOnDownloadListener(this);

        updateBar = findViewById(R.id.check_updata);

    }

    /**
     * Posts version, token, versioncode and type "2" as a form to getLatestVersion and passes the
     * raw reply to handler as message 2; with no web URL it posts 6 at once. If getVersionName
     * throws, code is never read, so the form carries version=1.3 and versioncode=0.
     */
    private void checkUpdate() {

        if (app.getWebUrl() == null) {
            handler.sendEmptyMessage(6);
            return;
        }

        // A new client is made per call; the request is asynchronous, so this method returns
        // before any reply.
        OkHttpClient httpClient = new OkHttpClient();

        int code = 0;

        String version = "1.3";
        try {
            version = getVersionName();

            code = getVersionCode(this);

        } catch (Exception e) {
            e.printStackTrace();
        }


        Log.e("aaaaa", version);
        FormBody body = new FormBody.Builder().add("version", version).add("token", app.getWebToken()).add("versioncode", code + "").add("type", "2").build();
        Log.e("aaaaa", version);
        SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        String address = sp.getString("serviceaddress", "");
        String url = app.getWebUrl() + "/sample_api/getLatestVersion";

        Call call = httpClient.newCall(new Request.Builder().url(url).post(body).build());
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                Log.e("aaaa", "success" + json);
                Message m = new Message();
                m.what = 2;
                m.obj = json;
                handler.sendMessage(m);


            }

            @Override
            public void onFailure(Call call, IOException e) {
                // A failure with a cause goes to onError to be sorted; one without a cause becomes
                // message 6.
                if (e.getCause() != null) {
                    onError(e.getCause());
                } else {
                    handler.sendEmptyMessage(6);
                }
            }
        });

    }
    /**
     * Sends the same query as checkUpdate but handles the reply inside the callback: only code
     * "200" with status "1" makes the badge visible. Failures, other codes and bad JSON are
     * ignored, and a null web URL skips the request.
     */
    private void showUpdateBadge() {
        if (app.getWebUrl() == null) {
            return;
        }

        OkHttpClient httpClient = new OkHttpClient();

        int code = 0;

        String version = "1.3";
        try {
            version = getVersionName();

            code = getVersionCode(this);

        } catch (Exception e) {
            e.printStackTrace();
        }


        Log.e("aaaaa", version);
        FormBody body = new FormBody.Builder().add("version", version).add("token", app.getWebToken()).add("versioncode", code + "").add("type", "2").build();
        Log.e("aaaaa", version);
        String url = app.getWebUrl() + "/sample_api/getLatestVersion";

        Call call = httpClient.newCall(new Request.Builder().url(url).post(body).build());
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();

                try {
                JSONObject json1 = new JSONObject(json);

                        if (json1.getString("code").equals("200")) {
                            // 有更新
                            JSONObject data = json1.getJSONObject("data");
                            String status = data.getString("status");
                            if(status.equals("1")){

                                // The callback runs on an OkHttp thread, so the view change is
                                // posted to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e("asff",  "\u8fdb\u6765\u4e86");
                                        updateBar.findViewById(R.id.redstar).setVisibility(View.VISIBLE);
                                    }
                                });
                            }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(Call call, IOException e) {

            }
        });

    }
    /**
     * Reads this app's own versionName; NameNotFoundException goes to both callers, which catch it
     * and keep "1.3".
     */
    private String getVersionName() throws PackageManager.NameNotFoundException {
        // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        // getPackageName()是当前应用的包名，0表示不请求额外信息
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);
        String version = packInfo.versionName;
        return version;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the click listeners that the binding set up in onCreate.
        unbinder.unbind();
    }

    /**
     * The single click entry for the five views bound in GeneralSettingsActivity_ViewBinding; it
     * switches on the view id.
     */
    @OnClick
    public void onViewClicked(View v) {
        Intent intent = null;
        switch (v.getId()) {

            // check_updata starts the visible update check; clear_cache only shows a toast.
            case R.id.check_updata:
                checkUpdate();
                break;


            case R.id.about_raisonud:

                intent = new Intent(this, AboutObmetorActivity.class);
                startActivity(intent);
                break;

            case R.id.clear_cache:

                Toast.makeText(this, "\u6e05\u9664\u7f13\u5b58", Toast.LENGTH_SHORT).show();
                break;

            case R.id.log_off:
                // Only asks for confirmation; the logout itself happens in onConfirm.
                loginDialog = new LoginDialog(this);
                loginDialog.setListener(this);
                loginDialog.show();

                break;


            case R.id.back_btn:

                // Back finishes this screen and reopens MainActivity with type "mine", the same
                // path onBackPressed takes.
                finish();
                intent = new Intent(this, MainActivity.class);
                intent.putExtra("type", "mine");

                startActivity(intent);

                break;

        }
    }

    /**
     * Returns this app's versionCode, or 0 if the package lookup fails, so callers never see an
     * exception from it.
     */
    public synchronized int getVersionCode(Context context) {
        //1、获取包管理器
        PackageManager pm=context.getPackageManager();
        try {
            //2、获取app的包信息
            PackageInfo packageInfo=pm.getPackageInfo(context.getPackageName(),0);
            return  packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * From API 26 the app needs the user's permission to install packages. Without it, this opens
     * the unknown-sources settings with request code 10012 and waits for onActivityResult;
     * otherwise it goes straight to installApk.
     */
    @Override
    public void onDownloaded(String path) {
        // Stored first, so the resumed install after the settings screen uses the same path.
        apkPath = path;
        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            startActivityForResult(intent, 10012);
        }else {
            installApk(path);
        }
    }

    /**
     * Checks the archive first, then starts the system package installer with an ACTION_VIEW
     * intent; a failed check posts message 6 and stops.
     */
    public void installApk(String path) {
        File apkFile = new File(path);

        if (!isSignedLikeInstalledApp(apkFile.getAbsolutePath())) {
            handler.sendEmptyMessage(6);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);

        Uri apkUri;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // 在AndroidManifest中的android:authorities要和下面保持一致
            apkUri = FileProvider.getUriForFile(this, getPackageName(), apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            apkUri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Accepts the archive only when it parses, carries at least one signature, has this app's
     * package name, and its signature array equals the installed app's element by element, in
     * order. For example, an APK signed with another key, or one built for another package,
     * returns false, and so does a NameNotFoundException.
     */
    private boolean isSignedLikeInstalledApp(String path) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Login dialog confirmed. Closes the dialog and this screen and opens LoginActivity with the
     * "back" extra.
     */
    @Override
    public void onConfirm() {

        loginDialog.dismiss();
        // The service is stopped only here; onDestroy leaves it running, so only a confirmed
        // logout ends it.
        stopService(new Intent(this, SocketHeartService.class));
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("back", "back");

        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the unknown-sources settings, the install goes on only if the user allowed it;
        // otherwise the user stays here and can start the update again.
        if (requestCode==10012 && getPackageManager().canRequestPackageInstalls()){
            // Goes back into onDownloaded rather than installApk, so the permission check runs
            // once more with the stored path.
            onDownloaded(apkPath);
        }
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back action, so leaving always reopens MainActivity with the "type"
        // extra "mine".
        finish();

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("type", "mine");

        startActivity(intent);
    }
}
