/*
 * Runs the home screen that routes taps to the file list, recording, profile, scene and
 * pen-connection screens, and keeps a battery-level button in step with the pen's BLE connection.
 * When ParcelStore holds a saved pen, onResume makes this activity the SDK agent's listener and
 * starts a scan. A scan result with the same MAC is connected, and the agent callbacks then update
 * the button on the UI thread. Two OkHttp requests, one for an app update and one for pen
 * firmware, hand their raw responses to HomeHandler, which parses the JSON on the main thread and
 * shows the update dialog or the firmware tip. A downloaded APK is installed only once unknown
 * sources are allowed and its signer matches this app's.
 */
package obmetor.record.launcher.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;


import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torsatec.penblesdk.BleErrorCodes;
import com.torsatec.penblesdk.TntAgent;
import com.torsatec.penblesdk.api.BleAgent;
import com.torsatec.penblesdk.core.BleDevice;
import com.torsatec.penblesdk.core.ConnectState;
import com.torsatec.penblesdk.reply.AppFotaPushRsp;
import com.torsatec.penblesdk.reply.GetStateRsp;
import com.torsatec.penblesdk.reply.RecordStartRsp;
import com.torsatec.penblesdk.reply.RecordStopRsp;
import com.torsatec.penblesdk.reply.StatusRsp;
import com.torsatec.penblesdk.reply.StorageRsp;
import com.torsatec.penblesdk.ble.agent.DeviceCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.base.SocketHeartService;
import obmetor.record.launcher.dialog.AppUpdateDialog;
import obmetor.record.launcher.dialog.ConnectFailDialog;
import obmetor.record.launcher.dialog.LocationPermissionDialog;
import obmetor.record.launcher.dialog.SceneMenuDialog;
import obmetor.record.launcher.util.ActivityStack;
import obmetor.record.launcher.util.ParcelStore;
import obmetor.record.launcher.util.UserPrefs;
import obmetor.record.recordpen.R;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Acts as click listener, device callback for the pen agent, and download listener for
 * AppUpdateDialog, so all three kinds of event land in the same fields and views.
 */
public class HomePageActivity extends Activity implements View.OnClickListener,DeviceCallback, AppUpdateDialog.OnDownloadListener {
    private LinearLayout listLayout,funcLayout,mainLayout;
    private RadioButton connectButton,sceneButton;
    private LinearLayout connectLayout;
    private ImageView loadingView;
    private String userName = "";
    private SceneMenuDialog sceneDialog;
    private BleAgent penManager;
    private MyApplication app;
    private AppUpdateDialog updateDialog;
    private String apkPath;
    /**
     * Guards startRecording against running twice. It is cleared on entry, set again at the end of
     * the branch that creates the agent, and reset to true in every onResume.
     */
    private boolean canRecord = true;
    /**
     * Set only by the CONNECTED callback and cleared by updateConnectState after it shows the
     * success toast, so that toast appears once per connection, on the first refresh with a valid
     * battery level.
     */
    private boolean showConnectedToast = false;
    private View firmwareTip;
    /**
     * The pen that ParcelStore saved, loaded in onResume. onDeviceScanned replaces it with the
     * scanned device whose MAC matches, and the CONNECTED callback saves it back.
     */
    private BleDevice device;
    /**
     * Created in initViews on the UI thread, so it is bound to the main looper, and network
     * callbacks can hand their results to it for view updates.
     */
    private HomeHandler handler;

    /**
     * -1 until onFotaResult stores a status.
     */
    private int fotaStatus= -1;

    /**
     * Adds the permission to the list only when it is not yet granted, so the request below never
     * asks for one the app already holds.
     */
    private void addIfNotGranted(List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(HomePageActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
        }
    }

    /**
     * Returns true only when every listed permission is already granted. Otherwise it requests
     * just the missing ones and returns false, so the caller's action does not run on this tap.
     * Example: WRITE granted and READ denied requests READ alone under code 10013.
     */
    private boolean requestPermissions(List<String> permissionsList) {
        List<String> permissions = new LinkedList<>();
        for (int i = 0; i < permissionsList.size(); i++) {
            addIfNotGranted(permissions, permissionsList.get(i));
        }
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(HomePageActivity.this,permissions.toArray(new String[permissions.size()]),10013);
            return false;
        }
        return true;
    }

    /**
     * Returns the installed versionCode from PackageManager, or 0 if the lookup throws.
     * checkAppVersion sends that 0 to the server as is.
     */
    public static synchronized int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            // 获取软件版本号
            versionCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Must run after setContentView, since it looks up views by id. It also starts the app-version
     * request and registers the local receiver that onDestroy removes.
     */
    private void initViews(){
        // Made before checkAppVersion below, because that request's callback posts its result to
        // this handler.
        handler = new HomeHandler(HomePageActivity.this);
        funcLayout = findViewById(R.id.main_func_layout);
        listLayout = findViewById(R.id.main_list_layout);
        mainLayout = findViewById(R.id.main_main_layout);
        firmwareTip = findViewById(R.id.v_firmware_tip);
        funcLayout.setOnClickListener(this);
        listLayout.setOnClickListener(this);
        mainLayout.setOnClickListener(this);
        connectButton = findViewById(R.id.rb_connect);
        app = (MyApplication) getApplication();
        userName = app.getBoxMac();
        // The agent can be null here. onClick and startRecording check for that before using it.
        penManager = TntAgent.getBleAgent();
        connectButton.setOnClickListener(this);
        sceneButton = findViewById(R.id.rb_scene);
        // A scene name the user picked earlier wins. With none stored, the first scene from the
        // application list is shown, and with an empty list the button keeps its layout text.
        String scene = UserPrefs.getInstance().getScene(this);
        if (!scene.equals("")) {
            sceneButton.setText(scene);
        } else {
            if (app.getScenes().size() > 0)
                sceneButton.setText(app.getScenes().get(0).getName());
        }
        sceneButton.setOnClickListener(this);
        // Runs on every creation of this screen, so the update check repeats each time the home
        // page is rebuilt.
        checkAppVersion();
        connectLayout = findViewById(R.id.ll_connect);
        connectLayout.setOnClickListener(this);
        loadingView = findViewById(R.id.iv_loading);
        // The first-use hint is shown once, and the flag is cleared at once so later launches skip
        // it.
        if (UserPrefs.getInstance().isFirstUse(this)){
            Toast.makeText(HomePageActivity.this,"请点击左上角连接设备，进行蓝牙配对连接",Toast.LENGTH_LONG).show();
            UserPrefs.getInstance().setFirstUse(HomePageActivity.this,false);
        }


//注册
        IntentFilter filter=new IntentFilter("BLE_CONNECTED");

        // Any local BLE_CONNECTED broadcast makes the receiver at the end of the class run
        // checkFirmwareUpdate.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,filter);

    }
    /**
     * Finishes and removes every task of this app, then kills its own process. System.exit after
     * killProcess is reached only if the process is still running.
     */
    public static void exitApp(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);

        List<ActivityManager.AppTask> appTaskList = manager.getAppTasks();
        for (ActivityManager.AppTask task : appTaskList) {
            task.finishAndRemoveTask();
        }

        // 完全退出应用程序
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }



    /**
     * Asks the server whether newer firmware exists for the connected pen's version. It needs a
     * connected device, because it reads the version from getConnectedDevice. The reply goes to
     * HomeHandler as message 3.
     */
    private void checkFirmwareUpdate(){
       String version = penManager.getConnectedDevice().getVersion();
        // Each call builds its own OkHttpClient. enqueue runs the request on OkHttp's background
        // threads, so this method returns at once.
        OkHttpClient okHttpClient = new OkHttpClient();

        FormBody formBody = new FormBody.Builder()
                .add("version", version)
                .add("token",UserPrefs.getInstance().getTokenId(HomePageActivity.this))
                .build();
        Log.e("ota",version);
        SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        String serviceAddress = prefs.getString("serviceaddress", "");
        // The endpoint is built from the application's web URL. The stored serviceaddress value
        // read just above does not enter the request.
        String url = app.getWebUrl()+"/sample_api/firmware/check";

        final Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        // 3.创建一个call对象,参数就是Request请求对象
        Call call = okHttpClient.newCall(request);
        // 4.请求加入调度,重写回调方法
        call.enqueue(new Callback() {
            // On failure no message is posted, so the firmware tip stays as it was.
            @Override
            public void onFailure(Call call, IOException e) {
                //请求失败执行
            }

            // Runs on an OkHttp worker thread. The body is read here, since body().string()
            // consumes it, and only the string is passed on, so the JSON parsing and view changes
            // happen on the main thread.
            @Override
            public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
                //请求成功执行
                String responseData = response.body().string();
                Log.e("ota","success"+responseData);
                Message message = new Message();
                // what 3 selects the firmware branch of HomeHandler.handleMessage.
                message.what = 3;
                message.obj = responseData;
                handler.sendMessage(message);
            }

        });
    }

    /**
     * Returns versionName of the installed package. checkAppVersion catches the exception this may
     * throw.
     */
    private String getVersionName() throws PackageManager.NameNotFoundException {
        //获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        String version = packInfo.versionName;
        return version;
    }
    /**
     * Prepares the update dialog with this activity as its download listener, then posts the app
     * version, version code, token and device name to the version-check endpoint. The reply is
     * handled as message 2.
     */
    private void checkAppVersion() {
        updateDialog = new AppUpdateDialog(HomePageActivity.this);
        updateDialog.setOnDownloadListener(this);
        OkHttpClient okHttpClient = new OkHttpClient();
        // Fallback values are sent when the package lookup fails: version "1.3" and version code
        // 0.
        String version = "1.3";
        int versionCode=0;
        try {
            version = getVersionName();
            versionCode = getVersionCode(HomePageActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("aaaaa",version+" -"+app.getDeviceName()+" -"+versionCode);
        FormBody formBody = new FormBody.Builder()
                .add("version", version)
                .add("token",UserPrefs.getInstance().getTokenId(HomePageActivity.this))
                .add("box_id",app.getDeviceName())
                .add("versioncode",""+versionCode)
                .add("type","2")
                .build();
        Log.e("aaaaa",version);
        SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        String serviceAddress = prefs.getString("serviceaddress", "");
        String url = app.getWebUrl()+"/sample_api/checkVersionById";

        final Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        // 3.创建一个call对象,参数就是Request请求对象
        Call call = okHttpClient.newCall(request);
        // 4.请求加入调度,重写回调方法
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //请求失败执行
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
                //请求成功执行
                String responseData = response.body().string();
                Log.e("aaaa","success"+responseData);
                Message message = new Message();
                // what 2 selects the app-update branch of HomeHandler.handleMessage.
                message.what = 2;
                message.obj = responseData;
                handler.sendMessage(message);
            }

        });
    }

    /**
     * With the pen connected, opens RecordActivity and finishes this screen. Otherwise it shows
     * the location dialog when location is off, and then either asks the agent to enable Bluetooth
     * or opens the connect screen with type record. A null agent is first created through TntAgent
     * with the key shown.
     */
    private void startRecording(){
        if (canRecord) {
            canRecord = false;
            try {
                if (penManager != null) {
                    if (penManager.isConnected()) {
                        // Any earlier test.pcm in the record directory is deleted before
                        // RecordActivity starts, so it does not find a file of that name already
                        // there.
                        File file = new File(app.getRecordDir() + "test.pcm");
                        if (file.exists())
                            file.delete();
                        startActivity(new Intent(HomePageActivity.this, obmetor.record.launcher.ui.RecordActivity.class));
                        finish();
                    } else {
                        // The location dialog does not stop the flow. The Bluetooth step below
                        // still runs on the same tap.
                        if (!isLocationEnabled(HomePageActivity.this)) {
                            showTipDialog(HomePageActivity.this);
                        }
                        // When the adapter is off this tap only asks for it to be enabled and
                        // opens no screen, so the user has to tap again to reach the connect
                        // screen.
                        if (!penManager.isAdapterEnabled()) {
                            penManager.setAdapterEnabled(true);
                        } else {
                            Intent connect = new Intent(HomePageActivity.this, ConnectBluetoothActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("type", "record");
                            connect.putExtras(bundle);
                            startActivity(connect);
                        }
                    }
                } else {
                    TntAgent.getInstance(HomePageActivity.this, "YOUR_SDK_APP_KEY");
                    penManager = TntAgent.getBleAgent();
                    if (penManager.isConnected()) {

                        File file = new File(app.getRecordDir() + "test.pcm");
                        if (file.exists())
                            file.delete();
                        startActivity(new Intent(HomePageActivity.this, obmetor.record.launcher.ui.RecordActivity.class));
                        finish();
                    } else {
                        if (!isLocationEnabled(HomePageActivity.this)) {
                            showTipDialog(HomePageActivity.this);
                        }
                        if (!penManager.isAdapterEnabled()) {
                            penManager.setAdapterEnabled(true);
                        } else {
                            Intent connect = new Intent(HomePageActivity.this, ConnectBluetoothActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("type", "record");
                            connect.putExtras(bundle);
                            startActivity(connect);
                        }
                    }

                    // Only this branch re-enables recording before onResume. In the branch above,
                    // canRecord stays false until the screen resumes.
                    canRecord = true;
                }

            } catch (Exception e) {
                Log.e("exception", String.valueOf(e.getMessage()));
            }

        }

    }

    @Override
    public void onClick(View v) {

        Intent intent;
        // Each case maps one home-screen control to its screen. The file list and recording first
        // check their own pair of runtime permissions.
        switch (v.getId()){
            case R.id.main_list_layout:
                List<String> perssions = new LinkedList<>();
                perssions.add(WRITE_EXTERNAL_STORAGE);
                perssions.add(READ_EXTERNAL_STORAGE);
                // The file list opens only if both storage permissions are already held. Otherwise
                // the missing ones are requested and nothing opens on this tap.
                if (requestPermissions(perssions)) {
                    intent = new Intent(HomePageActivity.this,MainActivity.class);
                    intent.putExtra("type","file");
                    startActivity(intent);
                }
                break;
            case R.id.main_func_layout:
                perssions = new LinkedList<>();
                perssions.add(RECORD_AUDIO);
                perssions.add(READ_PHONE_STATE);
                // Recording needs RECORD_AUDIO and READ_PHONE_STATE before startRecording runs.
                if (requestPermissions(perssions)) {
                    Log.e("perssion","进来录音");
                    startRecording();
                }
                break;
            case R.id.main_main_layout:
                intent = new Intent(HomePageActivity.this,MainActivity.class);
                intent.putExtra("type","mine");
                startActivity(intent);
                break;
            // A connected pen leads to the pen management screen, and this screen is finished. An
            // unconnected pen goes through the same location and Bluetooth steps as
            // startRecording. A null agent goes straight to the connect screen with type back.
            case R.id.rb_connect:
                try {
                    Intent connect;
                    if (penManager != null) {
                        // The break inside the try leaves the switch, so the break after the catch
                        // is not reached on this path.
                        if (penManager.isConnected()) {
                            finish();
                            connect = new Intent(HomePageActivity.this, PenManagerActivity.class);
                            startActivity(connect);
                            break;
                        } else {
                            if (!isLocationEnabled(HomePageActivity.this)) {
                                showTipDialog(HomePageActivity.this);
                            }
                            if (!penManager.isAdapterEnabled()) {
                                penManager.setAdapterEnabled(true);
                            } else {
                                //启动扫描并连接动画
                                connect = new Intent(HomePageActivity.this, ConnectBluetoothActivity.class);
                                connect.putExtra("type", "back");
                                startActivity(connect);
                            }

                        }
                    } else {
                        connect = new Intent(HomePageActivity.this, ConnectBluetoothActivity.class);
                        connect.putExtra("type", "back");
                        startActivity(connect);
                        break;
                    }
                }catch (Exception e){
                    Log.e("exception", String.valueOf(e.getMessage()));
                }

                break;
            case R.id.rb_scene:
                // A new dialog is made on each tap. The chosen index looks up the application's
                // scene list, and the chosen name is stored in UserPrefs and shown on the button.
                sceneDialog = new SceneMenuDialog(this);

                sceneDialog.setListener(new SceneMenuDialog.SceneMenuListener() {
                    @Override
                    public void onItemClick(View view, int index) {
                        String name = app.getScenes().get(index).getName();
                        UserPrefs.getInstance().setScene(HomePageActivity.this, name);
                        sceneDialog.dismiss();
                        sceneButton.setText(name);
                    }
                });
                sceneDialog.show();
                break;

            // This layout is shown while a connection is in progress. Tapping it reopens the
            // connect screen with type back.
            case R.id.ll_connect:
                Intent connect = new Intent(HomePageActivity.this,ConnectBluetoothActivity.class);
                connect.putExtra("type", "back");
                startActivity(connect);
                break;
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag and the no-title feature are set before setContentView.
        // requestWindowFeature has to come before the content is set, or Android throws.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_homepage);
        initViews();
        // The heartbeat service is started on each creation of this activity. startService on a
        // running service just delivers the new intent to it.
        startService(new Intent(this, SocketHeartService.class));
    }

    @Override
    protected void onDestroy() {
        // Unregisters the BLE_CONNECTED receiver that initViews registered, so it no longer refers
        // to this destroyed activity.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    public void showTipDialog(Activity activity) {
        LocationPermissionDialog locationPermissionDialog = new LocationPermissionDialog(activity, activity);
        locationPermissionDialog.show();
    }

    /**
     * Each resume re-enables recording and, if a saved pen with a name exists, makes this activity
     * the agent's listener. An unconnected pen starts a scan that onDeviceScanned completes. A
     * connected pen refreshes the button and the firmware tip.
     */
    @Override
    protected void onResume() {
        Log.e("connect","onresume");
        super.onResume();
        canRecord = true;
        try {
            // A null result, or a pen with no name, skips all connection work. In that case no
            // listener is set and no scan starts.
            device = ParcelStore.loadBean(this);

            if (device!=null&&device.getName()!=null) {
                penManager.setListener(this);

                if (!penManager.isConnected()) {
                    Log.e("connect", "开始搜索");
                    // A scan already running is left alone. setScanning(true) is called only when
                    // the agent is idle.
                    if (!penManager.isScanning()) {
                        Log.e("connect", ".." + penManager.setScanning(true));
                    }
                    firmwareTip.setVisibility(View.GONE);
                }
                else{
                    updateConnectState();
                    // The tip shows only when the server reported a firmware version that differs
                    // from the pen's. Example: stored 1.2 and pen 1.1 shows it, stored 1.2 and pen
                    // 1.2 hides it, and a null stored version hides it.
                    if (app.getFirmwareVersion() == null) {
                        firmwareTip.setVisibility(View.GONE);
                    } else if (!app.getFirmwareVersion().equals(device.getVersion())){
                        firmwareTip.setVisibility(View.VISIBLE);
                    }else{
                        firmwareTip.setVisibility(View.GONE);
                    }
                }

            }
        }catch (Exception e){
            Log.e("exception", String.valueOf(e.getMessage()));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onSendFailDisconnect() {

    }

    @Override
    public void onChargingChanged(boolean charging) {

    }

    /**
     * Ignores every scan result except one whose name contains the shown text and whose MAC equals
     * the saved pen's. That device replaces the saved one, a connection is requested with the box
     * MAC as user name, and scanning stops.
     */
    @Override
    public void onDeviceScanned(BleDevice device) {
        Log.e("connect",""+"Home scanBaleDeviceReceiver: " + device);
        if(device.getName().contains("录音笔")){
            if (this.device.getMac().equals(device.getMac())) {
                Log.e("connect","关闭搜索录音笔");
                this.device = device;
                penManager.connectDevice(device, userName );

                penManager.setScanning(false);

            }
        }
    }

    @Override
    public void onScanError(BleErrorCodes.ScanError error) {

    }

    /**
     * The callback may come from a non-UI thread, so each state builds a Runnable and posts it
     * with runOnUiThread. Nothing runs once the activity is finishing, and states other than the
     * three listed change nothing.
     */
    @Override
    public void onConnectionStateChanged(ConnectState state) {
        if (!isFinishing()) {

            Runnable runnable = null;
            switch (state) {
                case CONNECTED:
                    Log.e("connect","连上录音笔");
                    ParcelStore.saveBean(device,this);
                    // The Thread object only wraps the Runnable. runOnUiThread calls its run on
                    // the UI thread and never starts a separate thread, so the view updates and
                    // the firmware request setup happen on the main thread.
                    runnable = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            showConnectedToast = true;
                           updateConnectState();
                           checkFirmwareUpdate();
                        }
                    });
                    break;
                case CONNECTING:
                    Log.e("connect","正在连接录音笔");
                    // While connecting, the button is hidden and the animated loading image is
                    // shown through Glide in its place.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            connectLayout.setVisibility(View.VISIBLE);
                            connectButton.setVisibility(View.INVISIBLE);
                            Glide.with(HomePageActivity.this)
                                    .load(Integer.valueOf(R.drawable.loading))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(loadingView);
                        }
                    };
                    break;
                case DISCONNECTING:
                    Log.e("connect","断开录音笔");
                    // On disconnect the button returns to its not-connected look, with the add-pen
                    // icon at 50x50 pixels.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            connectLayout.setVisibility(View.GONE);
                            connectButton.setVisibility(View.VISIBLE);
                            connectButton.setText("未连接");
                            connectButton.setTextColor(Color.parseColor("#0075da"));
                            Drawable img=getResources().getDrawable(R.mipmap.addrecordpen);
                            img.setBounds(0, 0, 50, 50);
                            connectButton.setCompoundDrawables(img, null, null, null);
                            // When the agent is not scanning after a disconnect, setScanning(true) is
                            // called again, as in onResume.
                            if(!penManager.isScanning()){
                                penManager.setScanning(true);
                            }
                            Log.e("connect", "开始搜索");
                            //todo:是否弹出设置界面
                        }
                    };
                    break;
                default:
                    break;
            }
            if(runnable!=null)

                runOnUiThread(runnable);
        }
    }

    @Override
    public void onSwitchWifiMode(StatusRsp statusRsp) {

    }

    @Override
    public void onFotaResult(AppFotaPushRsp fotaRsp) {
        Log.e("deviceFotaResult","status:" + fotaRsp.getStatus() + ",VersionName:" + fotaRsp.getVersionName());
        // The status is kept in the field so updateConnectState can relay it as a deviceFotaResult
        // broadcast. If the battery level is outside 0..100 at that time, it waits for a later
        // refresh.
        fotaStatus = fotaRsp.getStatus();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateConnectState();
            }
        });
    }

    @Override
    public void onDeviceState(GetStateRsp getStateRsp) {

    }

    /**
     * A recording started from the pen opens RecordActivity and finishes this screen, unless
     * ActivityStack reports RecordActivity already open, in which case nothing is opened.
     */
    @Override
    public void onRecordStarted(RecordStartRsp recordStartRsp) {
        if (!ActivityStack.containsActivity(HomePageActivity.this,"obmetor.record.launcher.ui.RecordActivity")) {
            startActivity(new Intent(HomePageActivity.this, RecordActivity.class));
            finish();
        }
        Log.e("deviceOpRecord","deviceOpRecordStart");
    }

    @Override
    public void onRecordStopped(RecordStopRsp recordStopRsp) {
        // Sends a local broadcast with the action named deviceOpRecordStart, even though this is
        // the stop callback.
        LocalBroadcastManager.getInstance(HomePageActivity.this).sendBroadcast(new Intent("deviceOpRecordStart"));
        Log.e("deviceOpRecord","deviceOpRecordStop");
    }

    @Override
    public void onStorageWarning(StorageRsp storageRsp) {

    }

    /**
     * Error code 5 shows ConnectFailDialog and resets the button to its not-connected look. Any
     * other code shows only a toast and leaves the loading view as it is.
     */
    @Override
    public void onConnectFailed(BleErrorCodes.ConnectBleError error) {
        Log.e("connect","蓝牙连接失败"+error.getErrMsg()+error.getErrCode());

        this.runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                if(error.getErrCode()==5) {
                    ConnectFailDialog connectFailDialog;
                    connectFailDialog = new ConnectFailDialog(HomePageActivity.this, HomePageActivity.this);

                    connectFailDialog.show();
                    connectLayout.setVisibility(View.GONE);
                    connectButton.setVisibility(View.VISIBLE);
                    connectButton.setText("未连接");
                    connectButton.setTextColor(Color.parseColor("#0075da"));
                    Drawable img=getResources().getDrawable(R.mipmap.addrecordpen);
                    img.setBounds(0, 0, 50, 50);
                    connectButton.setCompoundDrawables(img, null, null, null);
                }else{
                    Toast.makeText(HomePageActivity.this,"蓝牙连接失败",Toast.LENGTH_LONG).show();
                }
            }
        }));


    }

    @Override
    public void onHandshakeTimeoutChanged(long waitMillis) {

    }

    /**
     * Keeps the path in apkPath, because on API 26 and above the install may wait for the
     * unknown-sources settings screen to return. onActivityResult then calls this method again
     * with that same path.
     */
    @Override
    public void onDownloaded(String path) {
        apkPath = path;
        // From API 26 the app needs the unknown-sources permission before it can start an install.
        // The settings screen is opened with request code 10012, and onActivityResult calls back
        // into this method with the stored apkPath once installs are allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!getPackageManager().canRequestPackageInstalls()) {
                startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES),10012);
            } else
                installApk(path);
        } else {
            installApk(path);
        }

    }

    /**
     * 判断GPS是否打开
     *
     * @param context 上下文
     * @return true=开启 false=未开启
     */
    public boolean isLocationEnabled(Context context) {
        // From API 19 the LOCATION_MODE setting decides, and any mode other than off counts as
        // enabled. A missing setting returns false. On older releases, a null or empty list of
        // allowed providers returns false.
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }
    @Override
    public void onRssiUpdated(int rssi) {
    }
    @Override
    public void onBatteryLevel(int level) {
        Log.e("connect",level+"zz");
// The level passed in is only logged. The button shows the value that updateConnectState reads
// again from the agent.
this.runOnUiThread(new Thread(new Runnable() {
    @Override
    public void run() {
        updateConnectState();
    }
}));

    }
    @Override
    public void onMtuChanged(int mtu, boolean status) {
    }

    /**
     * getBatteryLevel() is shown as a percentage only when it lies in 0..100. For example, 87 becomes
     * "87%". Any other value leaves the button as it was.
     */
    public void updateConnectState(){
        // mtu holds the agent's battery level here, not an MTU value.
        int mtu = penManager.getBatteryLevel();
        Log.e("connect",mtu+"..");
        if((mtu>=0)&&mtu<=100){
            connectLayout.setVisibility(View.GONE);
            connectButton.setVisibility(View.VISIBLE);
            connectButton.setTextColor(Color.BLACK);
            connectButton.setText(mtu+"%");
            Drawable img=getResources().getDrawable(R.mipmap.recordpen);
            img.setBounds(0, 0, 50, 50);
            connectButton.setCompoundDrawables(img, null, null, null);
            // Both the success toast and the FOTA relay run only inside the valid-level branch, so
            // with a level outside 0..100 the flag and any pending status are kept for a later
            // call.
            if (showConnectedToast) {
                showConnectedToast = false;
                Toast.makeText(HomePageActivity.this, "连接成功", Toast.LENGTH_LONG).show();
            }
            // -1 means no FOTA result is waiting. A result is relayed once, when it arrives or at
            // the next update while the pen is connected.
            if (fotaStatus != -1) {
                Intent intent = new Intent("deviceFotaResult");
                intent.putExtra("status",fotaStatus);
                LocalBroadcastManager.getInstance(HomePageActivity.this).sendBroadcast(intent);
                fotaStatus = -1;
            }
        }
    }
    /**
     * Returns true only if the archive parses, carries at least one signature, has this app's
     * package name, and its signature array equals the installed app's in the same order. An
     * unparsable file gives a null archive and returns false.
     */
    private boolean hasSameSigner(File apkFile) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The signer check runs first, and a mismatch shows a toast and returns without starting any
     * installer. From Android N a FileProvider content URI with a read grant is used, because file
     * URIs sent to other apps throw there. Older releases use a plain file URI.
     */
    public void installApk(String urlContent) {
        File apkFile = new File(urlContent);
        if (!hasSameSigner(apkFile)) {
            Toast.makeText(HomePageActivity.this, "安装包校验失败", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri apkUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority passed is the package name itself.
            apkUri = FileProvider.getUriForFile(HomePageActivity.this, getPackageName(), apkFile);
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
     * The result code is not checked. Whether installs are allowed decides the outcome, so
     * returning with permission granted resumes the install from apkPath.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("onactivityresult",requestCode+"/"+resultCode);
        // Back from the unknown-sources settings, the install goes on only if the user allowed it;
        // otherwise the settings screen is not opened again.
        if (requestCode == 10012 && getPackageManager().canRequestPackageInstalls()) {
            onDownloaded(apkPath);
        }
    }

    /**
     * Time in milliseconds of the last back press that showed the exit hint. Starting at 0 makes
     * the first press always show the hint.
     */
    private long lastBackTime = 0;

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // Two presses within 2000 ms exit the app. Example: a hint at 10000 then a press at 11500
        // (a 1500 gap) exits, while a press at 12500 (a 2500 gap) shows the hint again and becomes
        // the new reference.
        if (currentTime - lastBackTime >2000) {
            Toast.makeText(this,"再按一次退出程序",Toast.LENGTH_SHORT).show();
            lastBackTime = currentTime;
        } else {
            exitApp(this);

        }
    }

    /**
     * Triggered by the local BLE_CONNECTED broadcast registered in initViews. It runs the firmware
     * check, which needs a connected pen.
     */
    BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkFirmwareUpdate();
        }
    };
    /**
     * Static nested class, so it holds the activity only through this field, and it processes
     * messages on the main looper it was created on.
     */
    private static class HomeHandler extends Handler
    {
        private final HomePageActivity activity;

        public HomeHandler(HomePageActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            if (activity != null) {
                // 1 re-runs the firmware check, 2 carries the app-version reply, and 3 carries the
                // firmware reply. Any other value is ignored.
                switch (msg.what){
                    case 1:
                        activity.checkFirmwareUpdate();
                        break;
                    case 2:
                        String responseData = (String) msg.obj;
                        try {
                            JSONObject jsonObj = new JSONObject(responseData);
                            String resultCode = jsonObj.getString("code");
                            Log.e("aaaaa",responseData);
                            // Nothing happens unless the code is "200", data.status is "1" and the
                            // screen is still open. Any parse failure is only printed.
                            if (resultCode.equals("200")) {
                                // A missing data object or field throws JSONException, and that
                                // reply is then only printed.
                                JSONObject data = jsonObj.getJSONObject("data");
                                String status = data.getString("status");
                                if (status.equals("1") && !activity.isFinishing()){
                                    //更新版本

                                    String appVersion = data.getString("version");
                                    String updateUrl = data.getString("update_url");
                                    String isForce = data.getString("is_force");

                                    SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), MODE_PRIVATE);
                                    String serviceAddress = prefs.getString("serviceaddress", "");
                                    // The download goes through the app's own server endpoint,
                                    // with the web token and the update_url from the reply
                                    // URL-encoded as a query parameter.
                                    String urlString=activity.app.getWebUrl()+"/sample_api/downloadVersionFile?token="+activity.app.getWebToken()+"&url="+Uri.encode(updateUrl);
                                    Log.e("aaaaa",updateUrl);
                                    // Sets the download URL and the record directory as the
                                    // target. The dialog later reports the saved file through
                                    // onDownloaded.
                                    activity.updateDialog.setDownloadInfo(urlString,activity.app.getRecordDir());
                                    // A forced update hides the cancel control so the dialog
                                    // cannot be dismissed that way. It is shown only if not
                                    // already showing, so a repeated response does not stack
                                    // dialogs. For is_force "0" it is shown with cancel visible.
                                    if ("1".equals(isForce)){
                                        //强制更新
                                        if (!activity.updateDialog.isShowing()){
                                            activity.updateDialog.show();
                                            activity.updateDialog.hintView.setText("检测到必要升级，请立刻更新");
                                            activity.updateDialog.lineView.setVisibility(View.GONE);
                                            activity.updateDialog.cancelView.setVisibility(View.GONE);
                                        }
                                    }else if ("0".equals(isForce)){
                                        //不强制更新
                                        if (!activity.updateDialog.isShowing()) activity.updateDialog.show();
                                    }

                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    case 3:

                        String responseData1 = (String) msg.obj;
                        try {
                            JSONObject jsonObj = new JSONObject(responseData1);
                            String resultCode = jsonObj.getString("code");

                            if (resultCode.equals("200")) {
                                JSONObject data = jsonObj.getJSONObject("data");
                                // update_status is read as an int, and only 1 counts as an update,
                                // which shows the tip and stores the version and URL. Any other
                                // value hides the tip.
                                int status = data.getInt("update_status");
                                if (status == 1){
                                    //更新
                                    activity.firmwareTip.setVisibility(View.VISIBLE);
                                    String updateUrl = data.getString("update_url");
                                    String version = data.getString("version");
                                    // Stored in the application so that onResume can compare it
                                    // with the connected pen's version and decide whether the tip
                                    // shows.
                                    activity.app.setFirmwareVersion(version);
                                    activity.app.setFirmwareUrl(updateUrl);
                                }else{
                                    activity.firmwareTip.setVisibility(View.GONE);
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
