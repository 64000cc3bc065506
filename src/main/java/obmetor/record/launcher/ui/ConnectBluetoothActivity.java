/*
 * Lets the user pick a recording pen over Bluetooth LE and connect to it. initViews asks for any
 * missing permissions, starts a loading animation, registers this activity as the BleAgent
 * listener and starts scanning. onDeviceScanned gathers pens whose name contains "录音笔" into
 * devices. Tapping one stops the scan, hides the list and calls connectDevice with boxMac. The
 * result comes back through callbacks: CONNECTED saves the tapped device, sends "BLE_CONNECTED",
 * closes this screen and opens the one that the "type" extra names. Connect error 0x05 shows
 * ConnectFailDialog and restarts scanning.
 */
package obmetor.record.launcher.ui;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torsatec.penblesdk.TntAgent;
import com.torsatec.penblesdk.BleErrorCodes.ConnectBleError;
import com.torsatec.penblesdk.BleErrorCodes.ScanError;
import com.torsatec.penblesdk.api.BleAgent;
import com.torsatec.penblesdk.ble.agent.DeviceCallback;
import com.torsatec.penblesdk.core.BleDevice;
import com.torsatec.penblesdk.core.ConnectState;
import com.torsatec.penblesdk.reply.AppFotaPushRsp;
import com.torsatec.penblesdk.reply.GetStateRsp;
import com.torsatec.penblesdk.reply.RecordStartRsp;
import com.torsatec.penblesdk.reply.RecordStopRsp;
import com.torsatec.penblesdk.reply.StatusRsp;
import com.torsatec.penblesdk.reply.StorageRsp;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import obmetor.record.launcher.adapter.DeviceListAdapter;
import obmetor.record.launcher.dialog.ConnectFailDialog;
import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.util.ParcelStore;
import obmetor.record.recordpen.R;

//连接录音笔
public class ConnectBluetoothActivity extends Activity implements View.OnClickListener, DeviceCallback, DeviceListAdapter.OnDeviceClickListener {

    /**
     * Must match case 10 in onRequestPermissionsResult; any other code is ignored there.
     */
    private final int requestCode = 10;
    /**
     * Replaced in initViews by the application's box MAC, then passed with the chosen device to
     * connectDevice.
     */
    private String boxMac="";
    /**
     * Shared agent from TntAgent.getBleAgent(); this activity becomes its listener in initViews,
     * and onDestroy clears that only while it is still this activity.
     */
    private BleAgent penManager;
    private MyApplication app;

    /**
     * Only ever grows; the same list object is handed to every adapter made in onDeviceScanned.
     */
    private ArrayList<BleDevice> devices;
    private DeviceListAdapter deviceAdapter;
    private RecyclerView deviceList;
    private ImageView deleteView;

    /**
     * Appends the permission only when it is not yet granted, so the request holds just the
     * missing ones.
     */
    private void addIfPermissionMissing(List<String> permissions, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PERMISSION_GRANTED) {
            permissions.add(permission);
        }
    }
    private ImageView loadingView;
    private void initViews() {
        // Its result is not used: setup goes on at once, and the user's answer arrives later in
        // onRequestPermissionsResult.
        checkPermissions();
        loadingView= findViewById(R.id.iv_load);
        Glide.with(this).load(R.drawable.loading).diskCacheStrategy(DiskCacheStrategy.ALL).into(loadingView);
        app = (MyApplication) getApplication();
        boxMac = app.getBoxMac();
        //录音笔
        penManager = TntAgent.getBleAgent();
        penManager.setListener(this);
        // setScanning is set to true here when the agent is not scanning, to false on a device click
        // when scanning, and back to true after connect error 0x05.
        if (!penManager.isScanning()) {
            penManager.setScanning(true);
        }
        //录音笔列表
        deviceList = findViewById(R.id.main_devices_rv);
        deviceList.setHasFixedSize(true);
        deviceList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        devices = new ArrayList<>();
        //取消按钮
        deleteView = findViewById(R.id.delete);
        deleteView.setOnClickListener(this);

    }

    /**
     * Returns true when all nine permissions are already granted. Otherwise it asks for the
     * missing ones in a single request and returns false; if only RECORD_AUDIO is missing, the
     * array holds that one entry.
     */
    private boolean checkPermissions() {
        List<String> permissions = new LinkedList<>();
        addIfPermissionMissing(permissions, Manifest.permission.INTERNET);
        addIfPermissionMissing(permissions, Manifest.permission.ACCESS_NETWORK_STATE);
        addIfPermissionMissing(permissions, Manifest.permission.BLUETOOTH);
        addIfPermissionMissing(permissions, Manifest.permission.BLUETOOTH_ADMIN);
        addIfPermissionMissing(permissions, Manifest.permission.ACCESS_COARSE_LOCATION);
        addIfPermissionMissing(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addIfPermissionMissing(permissions, Manifest.permission.READ_EXTERNAL_STORAGE);
        addIfPermissionMissing(permissions, Manifest.permission.READ_PHONE_STATE);
        addIfPermissionMissing(permissions, Manifest.permission.RECORD_AUDIO);

        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), requestCode);
            return false;
        }

        return true;
    }

    @Override
    public void onSendFailDisconnect() {


    }

    @Override
    public void onRssiUpdated(int rssi) {
        Log.e("sss", "rssiCallback: " + rssi);
    }

    /**
     * The last device tapped; the CONNECTED callback saves it. When it is still null, no device is
     * saved and no screen opens, but the broadcast is still sent.
     */
    private BleDevice connectedDevice;
    @Override
    public void onDeviceClick(int position, BleDevice device) {
        connectedDevice=device;
        Log.e("exception","点击了"+position);
        //没有连接
        if(penManager.getState() != ConnectState.CONNECTED){
            //蓝牙可用
            if(penManager.isScanning()) penManager.setScanning(false);
                // Only the setScanning call above depends on isScanning. This line and the rest of the
                // block run whenever the state is not CONNECTED.
                Log.e("exception","点击了"+device.getName());
                 //连接
                penManager.connectDevice(device,boxMac);
                // The list stays hidden until connect error 0x05 shows it again; other errors
                // leave it hidden.
                deviceList.setVisibility(View.INVISIBLE);
                //如果正在扫描录音笔，显示已连接录音笔
                try{
                    // Any exception from isConnected is only logged, and the click handling goes
                    // on.
                    if (penManager.isConnected())  Toast.makeText(this, "已连接录音笔", Toast.LENGTH_SHORT).show();
                }
                catch(Exception e){
                    Log.e("exception",String.valueOf(e.getMessage()));
                }
                // Nothing starts here; the screen the type asks for opens after the CONNECTED callback.
                Log.e("abcd",getIntent().getExtras().getString("type"));
                if("record".equals(getIntent().getExtras().getString("type"))){

                }

                else if("translate".equals(getIntent().getExtras().getString("type"))){
                }
                else if("dialogue".equals(getIntent().getExtras().getString("type"))){
                }
                else if("back".equals(getIntent().getExtras().getString("type"))){

                }
            }
            else{
                // Reached only when the agent already reports CONNECTED; nothing else happens.
                Log.e("exception","连接失败"+position);
            }


    }


    @Override
    public void onMtuChanged(int mtu, boolean opResult) {
        Log.e("sss", "mtuCallback：" + mtu + " opResult：" + opResult);
    }

    @Override
    public void onHandshakeTimeoutChanged(long waitMillis) {

    }

    @Override
    public void onConnectFailed(final ConnectBleError error) {
        Log.e("sss", "设备连接失败: " + error);
        //主线程弹出toast
        runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                if (error.getErrCode() == 0x05) {
                    ConnectFailDialog dialog=new ConnectFailDialog(ConnectBluetoothActivity.this,ConnectBluetoothActivity.this);
                    dialog.show();
                    penManager.setScanning(true);
                    deviceList.setVisibility(View.VISIBLE);
                }
                else Toast.makeText(ConnectBluetoothActivity.this, "蓝牙连接失败", Toast.LENGTH_LONG).show();
            }
        }));
    }

    @Override
    public void onScanError(ScanError error) {
        Log.e("sss", "扫描失败：" + error.getErrMsg());
    }

    @Override
    public void onFotaResult(AppFotaPushRsp rsp) {

    }

    @Override
    public void onSwitchWifiMode(StatusRsp rsp) {

    }

    @Override
    public void onDeviceState(GetStateRsp event) {

    }

    @Override
    public void onRecordStarted(RecordStartRsp rsp) {
        Log.e("sss", "设备开始录音: " + rsp.toString());
    }

    @Override
    public void onRecordStopped(RecordStopRsp rsp) {
        Log.e("sss", "设备结束录音: " + rsp.toString());
    }

    @Override
    public void onStorageWarning(StorageRsp rsp) {
        Log.e("sss", "设备存储空间警告: " + rsp.toString());

    }
    @Override
    public void onDeviceScanned(BleDevice device) {
        Log.e("connectt", "scanBaleDeviceReceiver: "+device);
        Log.e("connecttt", "scanBaleDeviceReceiver: "+device.getInfo());
        // Duplicates are found with devices.contains, which relies on BleDevice equality. A
        // matching device with an empty MAC is not added, but the list is still rebuilt below.
        if(device.getName().contains("录音笔")&&!devices.contains(device)){
            if(!device.getMac().equals("")) devices.add(device);

            // View updates are posted to the main thread, because Android views may only be
            // changed there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A new adapter is made and set on each matching scan result, each time over
                    // the same devices list.
                    deviceAdapter = new DeviceListAdapter(ConnectBluetoothActivity.this, devices);
                    deviceList.setAdapter(deviceAdapter);
                    deviceAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onConnectionStateChanged(ConnectState newState) {
        switch (newState) {
            case CONNECTED:
                Log.e("sss", newState.name() + "连接成功");
                runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(connectedDevice!=null){
                            ParcelStore.saveBean(connectedDevice,ConnectBluetoothActivity.this);
                            Toast.makeText(ConnectBluetoothActivity.this, "连接成功", Toast.LENGTH_LONG).show();
                            // onCreate puts "back" when the extra is absent, so selector is
                            // non-null here, and "back" opens nothing.
                            String selector=getIntent().getExtras().getString("type");
                            // Finishes first, then opens the screen of type "record", "translate" or
                            // "dialogue"; "back" just closes this screen.
                            finish();
                            if(selector.equals("record")){
                                Intent intent=new Intent(ConnectBluetoothActivity.this,RecordActivity.class);
                                startActivity(intent);
                            }
                            else if(selector.equals("translate")) startActivity(new Intent(ConnectBluetoothActivity.this, TranslateActivity.class));
                            else if(selector.equals("dialogue")) startActivity(new Intent(ConnectBluetoothActivity.this, DialogueActivity.class));
                        }
                    }
                }));
                // Sent straight from the callback, so receivers may hear it before the posted
                // runnable above has run.
                Intent intent=new Intent("BLE_CONNECTED");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                break;
            case OFF:
            // OFF and DISCONNECTED are only logged; no state on this screen is reset.
            case DISCONNECTED:
                Log.e("sss", newState.name() + "断开连接");
                break;
            default:
                break;
        }
    }

    @Override
    public void onChargingChanged(boolean charging) {
    }

    @Override
    public void onBatteryLevel(int level) {
        Log.e("sss", "设备电量：" + level);
    }


    @Override
    public void onClick(View view) {
        // Only the delete icon is registered with this listener, and it closes the screen.
        if(view.getId()==R.id.delete)  finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_connectbluetooth);
        if (getIntent().getStringExtra("type") == null) getIntent().putExtra("type", "back"); // started without a type: just connect
        // Runs after the "type" default is set, so every later read of that extra finds a value.
        initViews();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A closed screen hears the pen no more, unless another screen has taken the listener since.
        if (penManager.getListener() == this) penManager.setListener(null);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Any denial is only logged and nothing asks again. An empty grantResults array, as
            // when the request is cancelled, leaves allGranted true.
            case 10: {
                boolean allGranted = true;
                for (int result : grantResults) {
                    if (result != PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
                if (!allGranted) {
                    Log.e("aa", "权限被拒绝");
                }
                return;
            }
        }
    }
}
