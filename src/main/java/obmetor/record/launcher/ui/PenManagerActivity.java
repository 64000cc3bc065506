/*
 * Shows the state of the pen held by the SDK's BLE agent and offers actions on it. Fields are
 * filled in onResume rather than onCreate, so the page refreshes each time it returns from the
 * update or settings screens it opens. Disconnect goes through a confirmation dialog. Its confirm
 * callback closes the link, forgets the saved pen and leaves by the same path as the back button.
 */
package obmetor.record.launcher.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsatec.penblesdk.TntAgent;
import com.torsatec.penblesdk.api.BleAgent;
import com.torsatec.penblesdk.core.BleDevice;

import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.dialog.DisconnectDialog;
import obmetor.record.launcher.util.ParcelStore;

import obmetor.record.recordpen.R;

/**
 * The connected pen's page, opened from the home screen and the recordings list: name, battery
 * and firmware version, with firmware update, box settings and disconnect.
 */
public class PenManagerActivity extends Activity implements View.OnClickListener, DisconnectDialog.OnDisconnectListener {

    /**
     * Fetched once in onCreate and may be null; every use checks for that.
     */
    private BleAgent penManager;
    private MyApplication app;
    private TextView nameView, batteryView, versionView;
    private View firmwareTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_penmanager);
        app = (MyApplication) getApplication();
        penManager = TntAgent.getBleAgent();
        nameView = findViewById(R.id.tv_pen_name);
        batteryView = findViewById(R.id.tv_pen_battery);
        versionView = findViewById(R.id.tv_pen_version);
        firmwareTip = findViewById(R.id.v_pen_firmware_tip);
        ImageView backButton = findViewById(R.id.pen_back);
        backButton.setOnClickListener(this);
        findViewById(R.id.ll_pen_updata).setOnClickListener(this);
        findViewById(R.id.ll_pen_set).setOnClickListener(this);
        findViewById(R.id.ll_pen_disconnect).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Name, battery and version are set only while the agent reports a handshaken link.
        // Otherwise only the battery field and the tip change, and the name and version views keep
        // their earlier text.
        if (penManager != null && penManager.isConnected()) {
            BleDevice device = penManager.getConnectedDevice();
            // The device may be null even while connected, so name and version become null text
            // instead of throwing.
            String version = device == null ? null : device.getVersion();
            nameView.setText(device == null ? null : device.getName());
            // getBatteryLevel returns the last level the agent received, so a level of 80 shows as
            // "80%".
            batteryView.setText(penManager.getBatteryLevel() + "%");
            versionView.setText(version);
            // The latest firmware version from the last firmware check, as on the home screen.
            boolean newer = app.getFirmwareVersion() != null && version != null && !app.getFirmwareVersion().equals(version);
            firmwareTip.setVisibility(newer ? View.VISIBLE : View.GONE);
        } else {
            // The battery field doubles as the not-connected notice.
            batteryView.setText("未连接");
            firmwareTip.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pen_back:
                onBackPressed();
                break;
            case R.id.ll_pen_updata:
                startActivity(new Intent(this, UpdataPenActivity.class));
                break;
            case R.id.ll_pen_set:
                startActivity(new Intent(this, SetActivity.class));
                break;
            case R.id.ll_pen_disconnect:
                // A new dialog is made on each click; this activity is its listener, so a confirm
                // lands in onDisconnectConfirm.
                DisconnectDialog dialog = new DisconnectDialog(this);
                dialog.setOnDisconnectListener(this);
                dialog.show();
                break;
        }
    }

    @Override
    public void onDisconnectConfirm() {
        if (penManager != null) {
            // close is called before the saved pen is removed and before leaving the page.
            penManager.close();
        }
        // Forgotten too, or the home screen would connect the saved pen again.
        ParcelStore.removeBean(this);
        Toast.makeText(this, "已断开录音笔", Toast.LENGTH_SHORT).show();
        // Leaves through onBackPressed, so the home screen is started when this page is the task's
        // root.
        onBackPressed();
    }

    /**
     * The home screen finishes itself before opening this page; from the recordings list the tab
     * host is still below.
     */
    @Override
    public void onBackPressed() {
        if (isTaskRoot()) {
            startActivity(new Intent(this, HomePageActivity.class));
        }
        finish();
    }
}
