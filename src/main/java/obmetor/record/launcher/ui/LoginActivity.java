/*
 * Runs the login screen. It restores a remembered username and a Keystore-sealed password, then
 * starts an automatic login through app.afterServerConfig. It posts login, terminal-status and
 * server-config forms with OkHttp. Each OkHttp callback runs off the main thread and only posts a
 * numbered Message. LoginHandler, created on the main thread, decodes that message, updates the
 * views, stores the session in UserPrefs and MyApplication, and opens the next screen. The server
 * settings, network error and authorization dialogs call back into this activity through their
 * listener interfaces.
 */
package obmetor.record.launcher.ui;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obmetor.record.launcher.dialog.ConnectUsDialog;
import obmetor.record.launcher.dialog.EmpowerDialog;
import obmetor.record.launcher.dialog.InternetErrorDialog;
import obmetor.record.launcher.dialog.LearnAgreementDialog;
import obmetor.record.launcher.dialog.LoginSettingDialog;
import obmetor.record.launcher.dialog.LoadingDialog;
import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.bean.SceneBean;
import obmetor.record.recordpen.R;

/**
 * Acts as click listener for the three tappable views and as listener for the authorization,
 * network-error and server-settings dialogs, so each dialog reports back through one of the
 * overridden callbacks below.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener , EmpowerDialog.OnEmpowerListener, InternetErrorDialog.InternetErrorListener, LoginSettingDialog.LoginSettingListener {

    /**
     * Rebound to the same package-named preference file wherever it is used, so reads and writes
     * from any method share one store.
     */
    private SharedPreferences preferences;


    private EditText usernameEdit;
    private EditText passwordEdit;
    private CheckBox rememberCheckBox;

    /**
     * Remembered credentials loaded in initViews; the auto-login Runnable reads these fields, not
     * the edit texts.
     */
    private String username;
    private String password;

    /**
     * Must be assigned before any network callback or onStart posts to it; initViews creates it
     * from onCreate, which runs first.
     */
    private LoginHandler handler;

    private LoadingDialog loadingDialog;

    /**
     * Rebuilt from app.getWebUrl() before each request, so a server change saved through the
     * settings dialog reaches the next login or status check.
     */
    private String loginUrl;
    private String statusUrl;


    private Button loginButton;
    private ImageView settingButton;
    private TextView hintText;
    private TextView connectUsText;

    private InternetErrorDialog networkDialog;
    private EmpowerDialog authorizationDialog;
    private LoginSettingDialog serverSettingsDialog;
    /**
     * Filled from the SCENES array of the server config reply and handed to MyApplication; a new
     * list replaces the old one on every successful config fetch.
     */
    private ArrayList<SceneBean> sceneList;

    /**
     * Sent as the "mac" field of both the login and the status forms.
     */
    private String macAddress;
    private MyApplication app;

    /**
     * Permission request code; onRequestPermissionsResult ignores results carrying any other code.
     */
    private final int requestCode = 10;

    /**
     * Set on a login reply whose status is "2" and read straight after to choose the
     * user-information screen over the home page.
     */
    private boolean needUserInfo = false;

    /**
     * 上次按返回键的时间，两秒内再按一次退出APP
     */
    private long lastBackPressTime = 0;

    /**
     * Enlarges the area that reacts to touches on the button by padding pixels on each side,
     * delegated from its parent view.
     */
    public static void enlargeTouchArea(final View button, final int padding) {
        final View parent = (View) button.getParent();
        // Posted so the rectangle is read after layout; before layout the hit rect is still empty.
        parent.post(new Runnable() {
            @Override
            public void run() {
                // Worked example: a hit rect of left 100, top 40, right 160, bottom 100 with
                // padding 50 becomes left 50, top -10, right 210, bottom 150, relative to the
                // parent.
                Rect rect = new Rect();
                button.getHitRect(rect);
                rect.top -= padding;
                rect.bottom += padding;
                rect.left -= padding;
                rect.right += padding;
                // A view holds one TouchDelegate, so a second call on a sibling in the same parent
                // replaces the first enlargement.
                parent.setTouchDelegate(new TouchDelegate(rect, button));
            }
        });
    }

    public static void expandTouchArea(View view) {
        // Shorthand for a fixed 20-pixel margin.
        enlargeTouchArea(view, 20);
    }

    /**
     * Ends the whole app rather than just this screen: first every task of the app is finished and
     * removed from recents, then the process is killed.
     */
    public static void exitApp(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> appTaskList = manager.getAppTasks();
        for (ActivityManager.AppTask appTask : appTaskList) {
            appTask.finishAndRemoveTask();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        // Only reached if killProcess has not already ended the process.
        System.exit(0);

    }

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // Example: a first press at 10000 ms is more than 2000 ms after the initial 0, so it shows
        // the "press again to exit" toast and records 10000. A press at 11500 is 1500 ms later and
        // exits. A press at 12500 would instead show the toast again and restart the window.
        if ((currentTime - lastBackPressTime) > 2000) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            lastBackPressTime = currentTime;
        } else {
            exitApp(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The window flags are set after super.onCreate but before setContentView;
        // requestWindowFeature must come before content is added, or the framework throws.
        super.onCreate(savedInstanceState);

        //全屏并隐藏标题栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // initViews looks views up by id, so it has to follow setContentView.
        setContentView(R.layout.activity_login);

        initViews();
    }

    private void showToast(final String m){
        Toast.makeText(this, m, Toast.LENGTH_SHORT).show();
    }
    /**
     * Turns the cause text of a failed OkHttp call into a handler code. An unreachable network
     * gives 2, which opens the network dialog. A refused or closed socket gives 4. Anything else
     * gives 5. Codes 4 and 5 both show the same server-error toast. A null cause posts nothing, so
     * callers send 5 themselves in that case.
     */
    private void handleConnectionError(Throwable cause) {
        if(null != cause) {
            String errorMsg = cause.toString();
            Log.e("aaaaa", errorMsg);
            if (errorMsg.contains("Network is unreachable")) {
                // Runs on an OkHttp worker thread; going through the handler moves the UI work
                // onto the main thread.
                handler.sendEmptyMessage(2);

            } else if (errorMsg.contains("Connection refused") || errorMsg.contains("Socket closed")) {
                handler.sendEmptyMessage(4);

            } else if (errorMsg.contains("No address associated with hostname")) {
                handler.sendEmptyMessage(5);
            } else {
                handler.sendEmptyMessage(5);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only answers the request started in checkPermissions, which uses the same code 10.
        if (requestCode == this.requestCode ) {
            // An empty grantResults array, as for an interrupted request, leaves this true.
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            // A denial is only logged; the screen stays usable and the agreement step below still
            // runs.
            if (!allGranted) {
                Log.e("aa","权限被拒绝");
            }

            // On a first login the agreement dialog follows the permission prompt whether or not
            // permissions were granted.
            if(obmetor.record.launcher.util.UserPrefs.getInstance().isFirstLogin(this)) {
                LearnAgreementDialog dialog = new LearnAgreementDialog(this, this);
                dialog.show();
            }
        }
    }

    /**
     * Collects every listed permission not yet granted and asks for all of them in one system
     * prompt. Returns true only when none were missing; the answer arrives later in
     * onRequestPermissionsResult.
     */
    private boolean checkPermissions() {
        List<String> permissions = new LinkedList<>();
        addPermissionIfDenied(permissions, Manifest.permission.INTERNET);
        addPermissionIfDenied(permissions, Manifest.permission.ACCESS_NETWORK_STATE);
        addPermissionIfDenied(permissions, Manifest.permission.BLUETOOTH);
        addPermissionIfDenied(permissions, Manifest.permission.BLUETOOTH_ADMIN);
        addPermissionIfDenied(permissions, Manifest.permission.ACCESS_COARSE_LOCATION);
        addPermissionIfDenied(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addPermissionIfDenied(permissions, Manifest.permission.READ_EXTERNAL_STORAGE);
        addPermissionIfDenied(permissions, Manifest.permission.READ_PHONE_STATE);
        addPermissionIfDenied(permissions, Manifest.permission.RECORD_AUDIO);
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(LoginActivity.this, permissions.toArray(new String[0]), requestCode);
            return false;
        }
        return true;
    }

    private void addPermissionIfDenied(List<String> permissions, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(permission);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.login_btn:
                // Passes whatever is in the edit texts at tap time; attemptLogin does the empty
                // checks.
                attemptLogin(usernameEdit.getText().toString(), passwordEdit.getText().toString());
                break;
            case R.id.login_setting_btn:
                // A fresh dialog is created on every tap and stored, so requestServerConfig later
                // dismisses the most recently opened one.
                serverSettingsDialog = new LoginSettingDialog(this);
                serverSettingsDialog.setListener(this);
                serverSettingsDialog.show();
                break;
            case R.id.tv_connectus:
                new ConnectUsDialog(this,this).show();
                break;
        }
    }

    @Override
    public void onSave(final String serverTitle, final String serverAddress) {
        Log.e("aaa","a"+serverTitle);
        // Both the terminal name and the server address must be non-empty; otherwise only a toast
        // asks for them and nothing is sent.
        if (0 != serverTitle.length() && 0 != serverAddress.length()) {
            requestServerConfig(serverTitle, serverAddress);

        } else {
            showToast("名称地址不能为空");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 200 clears both fields, whatever resultCode or data came back.
        if(requestCode==200){
            usernameEdit.setText("");
            passwordEdit.setText("");
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // handler already exists here because onCreate, which calls initViews, always precedes
        // onStart.
        handler.sendEmptyMessageDelayed(6, 1000L);
    }

    /**
     * Called by the network dialog's confirm action: closes it and opens the system wireless
     * settings so the user can connect.
     */
    @Override
    public void onEnsure() {
        networkDialog.dismiss();
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        startActivity(intent);
    }

    @Override
    public void onChangeServer() {
        // Created lazily and then reused, unlike the settings click in onClick, which always
        // builds a new dialog.
        if (serverSettingsDialog == null) {
            serverSettingsDialog = new LoginSettingDialog(this);
            serverSettingsDialog.setListener(this);
        }
        serverSettingsDialog.show();
    }

    /**
     * Asks the server whether this terminal is authorized. It sends the box MAC, the terminal name
     * saved by requestServerConfig and type "2". The reply goes to the handler as message 1.
     */
    @Override
    public void onCheckEmpower() {
        preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        String terminalName=preferences.getString("terminalname","");
        String serverAddress=preferences.getString("serviceaddress","1");
        Log.e("aaa","aa"+terminalName+serverAddress);

        statusUrl = app.getWebUrl() + "/huisheng_api/checkStatus";
        OkHttpClient mOkHttpClient = new OkHttpClient();
        Log.e("aaa",macAddress+"0.0.0");
        FormBody formBody = new FormBody.Builder()
                .add("mac", macAddress)
                .add("title",terminalName)
                .add("type", "2")
                .build();
        Request request = new Request.Builder()
                .url(statusUrl)
                .post(formBody)
                .build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
                // The body is read whatever the HTTP status, so any reply text reaches the JSON
                // parsing in LoginHandler case 1.
                final String reply = response.body().string();
                Log.e("aaa", "success" + reply);
                Message msg = new Message();
                msg.what = 1;
                msg.obj = reply;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.e("aaaaa", e.toString());
                if (e.getCause() != null) {
                    handleConnectionError(e.getCause());
                }else {
                    handler.sendEmptyMessage(5);
                }
            }
        });
    }


    /**
     * Validates the two inputs, then posts mac, type "2", username and password to the checkLogin
     * endpoint. The request runs on an OkHttp thread, and its reply comes back to the handler as
     * message 3. A request that fails with an I/O error is mapped through handleConnectionError
     * instead.
     */
    private void attemptLogin(String username, String password) {
        try {
            // Exactly one of these four branches matches. With both fields filled, the last one
            // sends the request.
            if (username.equals("") && password.equals("")) {
                hintText.setVisibility(View.VISIBLE);
                hintText.setText("请输入用户名和密码");
            } else if (username.equals("") && !password.equals("")) {
                hintText.setVisibility(View.VISIBLE);
                hintText.setText("请输入用户名");
            } else if (!username.equals("") && password.equals("")) {
                hintText.setVisibility(View.VISIBLE);
                hintText.setText("请输入密码");
            } else if (!username.equals("") && !password.equals("")) {
                preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                String serviceAddress = preferences.getString("serviceaddress", "");
                loginUrl = app.getWebUrl() + "/huisheng_api/checkLogin";
                OkHttpClient mOkHttpClient = new OkHttpClient();
                // The loading dialog is shown before the request is built so the catch below can
                // dismiss it if building fails.
                loadingDialog = new LoadingDialog(this);
                loadingDialog.show();
                Log.e("aaaaa",macAddress+app.getWebUrl());
                FormBody formBody = new FormBody.Builder()
                        .add("mac", macAddress)
                        .add("type", "2")
                        .add("username", username)
                        .add("password", password)
                        .build();
                Request request = new Request.Builder()
                        .url(loginUrl)
                        .post(formBody)
                        .build();

                // The enqueue returns at once; the screen stays responsive while the request runs.
                mOkHttpClient.newCall(request).enqueue(new Callback() {

                    @Override
                    public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
                        final String reply = response.body().string();
                        Log.e("aaa", "success");
                        Message msg = new Message();
                        // The dialog is dismissed before the reply is parsed, so it also goes away
                        // when the handler finds an unknown code.
                        loadingDialog.dismiss();
                        msg.what = 3;
                        msg.obj=reply;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        Log.e("aaaaa", e.toString());
                        if(e.getCause()!=null){
                            handleConnectionError(e.getCause());
                        }else {
                            handler.sendEmptyMessage(5);
                        }
                    }
                });
            }
        } catch (IllegalArgumentException e) {
            Toast.makeText(LoginActivity.this, "服务器地址格式错误,请重新设置服务器地址", Toast.LENGTH_LONG).show();
            Log.e("aaaaa", "异常");
            if (null!=loadingDialog&&loadingDialog.isShowing()){
                loadingDialog.dismiss();
            }
            Log.e("aaaaa", "结束");
        }
    }

    /**
     * The remembered password as it is stored: AES-GCM under a key that stays in the Android
     * Keystore, Base64 of the IV and of the sealed bytes. An empty password, a device below API 23
     * or a failure keeps nothing.
     */
    static String sealPassword(String password) {
        // An empty password gives "" without touching the Keystore. Because openPassword also
        // returns "" for that value, an empty or unsealable password is never auto-filled.
        if (password.isEmpty() || Build.VERSION.SDK_INT < 23) return "";
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed: on encryption the Keystore cipher picks a fresh random IV, which is
            // read back below and stored next to the sealed bytes.
            cipher.init(Cipher.ENCRYPT_MODE, passwordKey());
            // Stored form is "iv:sealed". For the password "abc" the 12-byte IV becomes 16 Base64
            // characters. The 3 text bytes plus the 16-byte GCM tag make 19 bytes, which become 28
            // characters. Base64 never emits ':', so the separator stays unique.
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** The password sealPassword stored, or "" when there is none or it cannot be read back. */
    private static String openPassword(String sealed) {
        // A stored "" splits into one part and returns "" straight away; so does any value without
        // exactly one ':'.
        String[] parts = sealed.split(":");
        if (parts.length != 2 || Build.VERSION.SDK_INT < 23) return "";
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the Keystore's GCM default used when sealing. A value
            // sealed under a key that has since been replaced fails the tag check and yields "".
            cipher.init(Cipher.DECRYPT_MODE, passwordKey(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the app's single AES key under the alias remembered_password. It reuses the key when
     * present so values sealed in earlier launches can still be opened. Only the first call
     * creates and stores the key inside the Keystore.
     */
    private static SecretKey passwordKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore provider must be loaded, with a null parameter, before any alias can
        // be queried.
        store.load(null);
        if (store.containsAlias("remembered_password")) {
            return (SecretKey) store.getKey("remembered_password", null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // GCM with no padding here must match the "AES/GCM/NoPadding" transformation used by the
        // two cipher methods, or init rejects the key.
        generator.init(new KeyGenParameterSpec.Builder("remembered_password", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    /**
     * Fetches the server's layout from the address typed in the settings dialog and applies it.
     * The gRPC ip and port, the web protocol, ip and port, and the scene list go into
     * MyApplication. Only after the whole reply parses are the terminal name and address saved and
     * the dialog closed.
     */
    private void requestServerConfig(final String serverTitle, final String serverAddress) {
        String scheme = "http://";
        if (serverAddress.endsWith("43")) {
            scheme = "https://";
        }

        String configUrl = scheme + serverAddress + "/huisheng_api/getServerConfig";
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // An empty form is sent just so the call goes out as a POST.
        FormBody formBody = new FormBody.Builder()
                .build();
        Request request = new Request.Builder()
                .url(configUrl)
                .post(formBody)
                .build();

        mOkHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
                final String reply = response.body().string();
                Log.e("zxcv", "success" + reply);
                try {
                    // A missing key or a non-object scene throws before the preferences are
                    // written, so nothing is saved and the dialog stays open. Setters that already
                    // ran keep their new values.
                    JSONObject respJson = new JSONObject(reply);
                    JSONObject data = respJson.getJSONObject("data");

                    JSONObject grpc=data.getJSONObject("GRPC");
                    String grpcIp=grpc.getString("ip");
                    String grpcPort=grpc.getString("port");
                    app.setGrpcIp(grpcIp);
                    app.setGrpcPort(grpcPort);

                    JSONObject web=data.getJSONObject("WEB");
                    String webIp=web.getString("ip");
                    String webPort=web.getString("port");
                    String webProtocol=web.getString("protocol");
                    app.setWebIp(webIp);
                    app.setWebPort(webPort);
                    app.setWebProtocol(webProtocol);
                    String url=webProtocol+"://"+webIp+":"+webPort;
                    app.setWebUrl(url);

                    JSONArray scenes = data.getJSONArray("SCENES");
                    sceneList = new ArrayList<>();
                    for (int i = 0; i < scenes.length(); i++) {

                        SceneBean scene = new SceneBean();
                        // A cast rather than getJSONObject: a non-object element throws
                        // ClassCastException, which the JSONException catch below does not handle.
                        JSONObject sceneJson = (JSONObject) scenes.get(i);
                       int id = sceneJson.getInt("id");
                        String sceneKey = sceneJson.getString("scene");
                        String sceneName =sceneJson.getString("name");
                        scene.setId(id);
                        scene.setScene(sceneKey);
                        scene.setName(sceneName);

                        sceneList.add(scene);
                    }
                   app.setScenes(sceneList);

                    preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("terminalname", serverTitle);
                    editor.putString("serviceaddress", serverAddress);
                    // commit writes synchronously, so the terminal name is on disk before a later
                    // onCheckEmpower reads it.
                    editor.commit();
                    app.setServerUrl(serverAddress);
                    serverSettingsDialog.dismiss();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                if(null!=e.getCause()) {
                    handleConnectionError(e.getCause());
                }else {
                    handler.sendEmptyMessage(5);
                }
            }
        });
    }

    /**
     * Reports false for a null context or when no network is active. Otherwise it reports whether
     * the active network is connected.
     */
    public boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * Sets up the screen in a fixed order: the permission prompt, the handler and the URLs, the
     * views, a warning when offline, clearing the stored password when opened with the "back"
     * extra, and the auto-login.
     */
    private void initViews() {
        Log.e("aaaaa",obmetor.record.launcher.util.UserPrefs.getInstance().isFirstLogin(this)+"...");

        if (obmetor.record.launcher.util.UserPrefs.getInstance().isFirstLogin(this)) {
            checkPermissions();
        }
        Log.e("aaaaa",isNetworkAvailable(this)+"..");


        // The default Handler constructor binds to the calling thread's looper; this runs on the
        // main thread, so handleMessage may touch views.
        handler = new LoginHandler(this);
        app = (MyApplication) getApplication();
        loginUrl = app.getWebUrl() + "/huisheng_api/checkLogin";
        macAddress = app.getBoxMac();
        statusUrl = app.getWebUrl()  + "/huisheng_api/checkStatus";
        settingButton = findViewById(R.id.login_setting_btn);
        loginButton = findViewById(R.id.login_btn);
        usernameEdit = findViewById(R.id.login_username_et);
        passwordEdit = findViewById(R.id.login_password_et);
        // Placeholder texts "account" and "password" appear only on first use.
        if(obmetor.record.launcher.util.UserPrefs.getInstance().isFirstUse(this)){
            usernameEdit.setHint("账号");
            passwordEdit.setHint("密码");
        }

        hintText = findViewById(R.id.login_hint);
        settingButton.setOnClickListener(this);
        // Adds 50 pixels around the small settings icon, a larger margin than expandTouchArea's
        // 20.
        enlargeTouchArea(settingButton, 50);
        loginButton.setOnClickListener(this);
        rememberCheckBox = findViewById(R.id.login_checkbox);
        connectUsText = findViewById(R.id.tv_connectus);
        connectUsText.setOnClickListener(this);

        preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        if (!isNetworkAvailable(this)) {
            if (networkDialog == null) {
                networkDialog = new InternetErrorDialog(this);
                networkDialog.setListener(this);
            }
            networkDialog.show();
            Toast.makeText(LoginActivity.this, "网络未连接,请连接网络", Toast.LENGTH_LONG).show();
        }
        String data = getIntent().getStringExtra("back");
        // Arriving with "back" keeps the stored username but blanks the stored password, so the
        // auto-login below cannot run.
        if ("back".equals(data)) {
            password = "";
            preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            String savedUsername = preferences.getString("username", "");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("username", savedUsername);
            editor.putString("password", "");
            editor.commit();
        }
        preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        username = preferences.getString("username", "");
        // An empty, old-format or unreadable value decrypts to "", which disables the auto-login.
        password = openPassword(preferences.getString("password", ""));

        Log.e("aaa",username+"...");
        if (!username.equals("") && !password.equals("")) {
            usernameEdit.setText(username);
            passwordEdit.setText(password);
            // Auto-login is handed to app.afterServerConfig as a Runnable rather than called here;
            // it logs in with the fields, which match what was just put in the edit texts.
            app.afterServerConfig(new Runnable() {
                @Override
                public void run() {
                    attemptLogin(username, password);
                }
            });
        }else {
            usernameEdit.setText("");
            passwordEdit.setText("");
        }
        // After "back" the password is empty, so the else branch above cleared both fields; this
        // puts the username back.
        if ("back".equals(data)) {
            usernameEdit.setText(username);
        }

    }

    /**
     * 处理网络请求结果的消息
     */
    private class LoginHandler extends Handler implements InternetErrorDialog.InternetErrorListener {

        /**
         * The activity whose context the toasts and dialogs use; being an inner class, the handler
         * also reads and writes the activity's fields directly.
         */
        private final LoginActivity activity;

        public LoginHandler(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Message codes: 1 is the terminal-status reply, 2 the unreachable network, 3 the
            // login reply, 4 and 5 the server connection errors.
            if (activity != null) {
                switch (msg.what) {
                    //终端授权检测的结果
                    case 1:
                        String statusReply = (String) msg.obj;
                        Log.e("aaa", statusReply);
                        try {
                            JSONObject respJson = new JSONObject(statusReply);
                            String code = respJson.getString("code");
                            // Codes arrive as JSON strings, so they are compared as text. "407"
                            // reports that the server's authorization quota is full. Every other
                            // code shows a generic authorization-failed toast.
                            switch (code) {
                                case "200":
                                    JSONObject data = respJson.getJSONObject("data");
                                    String status = data.getString("status");
                                    // Status "1" records checkpower=success and closes the
                                    // authorization dialog. Status "0" keeps it on screen,
                                    // relabels its button "check again" and says the request was
                                    // sent for an administrator to approve. Any other status
                                    // changes nothing.
                                    if(status.equals("1")){
                                        Toast.makeText(activity, "授权成功", Toast.LENGTH_SHORT).show();
                                        preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putString("checkpower", "success");
                                        editor.commit();
                                        authorizationDialog.dismiss();
                                    }else if(status.equals("0")){
                                        // A showing dialog is dismissed and shown again so it ends
                                        // up visible either way, with the new texts applied below.
                                        if(authorizationDialog.isShowing()) {
                                            authorizationDialog.dismiss();
                                            authorizationDialog.show();
                                        }else {
                                            authorizationDialog.show();
                                        }
                                        authorizationDialog.getCheckEmpowerView().setText("再次检测");
                                        authorizationDialog.getHintView().setText("请求已发送，请联系管理员授权终端接入。");

                                    }
                                    break;
                                case "407":
                                    Toast.makeText(activity, "服务器授权数已满", Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    Toast.makeText(activity, "授权失败", Toast.LENGTH_SHORT).show();
                                    break;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                        break;
                    case 2:
                        if (networkDialog == null) {
                            networkDialog = new InternetErrorDialog(activity);
                            // The handler itself listens to this dialog, so its confirm action
                            // goes to the handler's onEnsure below.
                            networkDialog.setListener(this);
                        }
                        networkDialog.show();
                        break;

                    case 3:
                        //登录请求的结果
                        String loginReply = (String) msg.obj;
                        Log.e("aaa", "ss");
                        try {
                            JSONObject respJson = new JSONObject(loginReply);
                            String code = respJson.getString("code");
                            // Maps the server code to an outcome. Example: {"code":"401"} gives 4
                            // and the "wrong username or password" hint. Codes "105" and "400"
                            // give the same hint. An unlisted code leaves -1, which matches no
                            // case below, so the screen does not change.
                            int outcome = -1;
                            switch (code) {
                                case "200":
                                    outcome = 0;
                                    break;
                                case "105":
                                    outcome = 1;
                                    break;
                                case "400":
                                    outcome = 2;
                                    break;
                                case "101":
                                    outcome = 3;
                                    break;
                                case "401":
                                    outcome = 4;
                                    break;
                                case "403":
                                    outcome = 5;
                                    break;
                            }
                            switch (outcome) {
                                case 0:
                                    JSONObject data = respJson.getJSONObject("data");
                                    String status = data.getString("status");
                                    // Status "1" is a full login and "2" one that still needs user
                                    // details; both log in. Status "0" means the terminal's
                                    // authorization must be requested again.
                                    if (status.equals("1") || status.equals("2")) {
                                        // The current edit texts are read, not the auto-login
                                        // fields; initViews filled the edit texts with the same
                                        // values before auto-login.
                                        String username = usernameEdit.getText().toString();
                                        String password = passwordEdit.getText().toString();

                                        app.setLoginName(username);
                                        preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

                                        // When the box is checked and both values are present, the
                                        // username and the sealed password are stored. A failed
                                        // seal stores "", so the next launch fills nothing.
                                        if (rememberCheckBox.isChecked() && !username.equals("") && !password.equals("")) {

                                            SharedPreferences.Editor editor = preferences.edit();
                                            Log.e("aaaaa", username);
                                            editor.putString("username", username);
                                            editor.putString("password", sealPassword(password));
                                            editor.commit();
                                        }
                                        // An unchecked box wipes both stored values and the
                                        // visible fields. The local copies read above still feed
                                        // the session below.
                                        if (!rememberCheckBox.isChecked()){
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putString("username", "");
                                            editor.putString("password", "");
                                            editor.commit();
                                            usernameEdit.setText("");
                                            passwordEdit.setText("");
                                        }

                                        if (status.equals("2")) {
                                            needUserInfo = true;
                                        } else {
                                            // Only a full login ("1") carries these keys. A
                                            // missing one throws JSONException, which skips the
                                            // rest of this case, so the screen is not left.
                                            String userId = data.getString("userId");
                                            String token = data.getString("token");
                                            String accountName = data.getString("username");
                                            String phoneNumber = data.getString("phone");
                                            String deviceId = data.getString("device_id");

                                            obmetor.record.launcher.util.UserPrefs.getInstance().setTokenId(activity, token);
                                            obmetor.record.launcher.util.UserPrefs.getInstance().setUserId(activity, userId);
                                            obmetor.record.launcher.util.UserPrefs.getInstance().setDeviceId(activity, deviceId);
                                            obmetor.record.launcher.util.UserPrefs.getInstance().setPhoneNum(activity, phoneNumber);

                                            app.setRecordingName(userId);
                                            app.setWebToken(token);
                                            app.setDeviceName(deviceId);
                                            Log.e("aaaaa", app.getRecordingName()+"..");
                                        }
                                        app.setSessionId(password);
                                        hintText.setVisibility(View.INVISIBLE);
                                        Intent intent = null;
                                        // needUserInfo is only ever set to true, so once a status
                                        // "2" reply has arrived in this instance, later successes
                                        // also go to the user-information screen.
                                        if (needUserInfo) {
                                            intent = new Intent(LoginActivity.this, UserImformationActivity.class);

                                        } else {
                                            intent = new Intent(LoginActivity.this, HomePageActivity.class);
                                        }

                                        startActivity(intent);
                                        // Finishing removes the login screen, so Back from the
                                        // next screen does not return here.
                                        finish();
                                    } else if (status.equals("0")) {
                                        // Created lazily and kept, so the status replies in case 1
                                        // work on the same dialog instance.
                                        if (authorizationDialog == null) {
                                            authorizationDialog = new EmpowerDialog(activity);
                                            authorizationDialog.setOnEmpowerListener(activity);
                                        }
                                        Toast.makeText(activity, "授权状态改变，重新申请授权", Toast.LENGTH_SHORT).show();
                                        authorizationDialog.show();
                                    }
                                    break;
                                case 5:
                                    hintText.setVisibility(View.VISIBLE);
                                    hintText.setText("sn号已经绑定用户");
                                    break;
                                case 1:
                                case 2:
                                    Log.e("aaa","提示啊");
                                    hintText.setVisibility(View.VISIBLE);
                                    hintText.setText("用户名或密码错误");
                                    break;
                                case 3:
                                    hintText.setVisibility(View.VISIBLE);
                                    hintText.setText("用户已被冻结");
                                    break;
                                case 4:
                                    Log.e("aaa","提示啊");
                                    hintText.setVisibility(View.VISIBLE);
                                    hintText.setText("用户名或密码错误");
                                    break;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;

                    // Both server-side connection failures show the same "server connection error"
                    // toast.
                    case 4:
                    case 5:
                        showToast("服务器连接异常");
                        break;



                }
            }
        }

        @Override
        public void onEnsure() {
            networkDialog.dismiss();
            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            startActivity(intent);
        }
    }
}
