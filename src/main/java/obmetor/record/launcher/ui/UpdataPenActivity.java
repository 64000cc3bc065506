/*
 * Downloads pen firmware and pushes it to the connected recording pen over BLE. A press of the
 * update button disables it and starts FileDownloader; the download callbacks post codes 1 to 3 to
 * UpdateHandler. On success startOtaUpgrade hands the file, the pen's current version and the
 * app's firmware version to the BLE agent's OTA push, which drives progressBar. At 100% a spinner
 * dialog appears and the pen is reconnected every second until a local "deviceFotaResult"
 * broadcast delivers the pen's status. A cancelled flag set from the download dialog stops later
 * steps.
 */
package obmetor.record.launcher.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.util.FileDownloader;
import obmetor.record.launcher.util.ParcelStore;
import obmetor.record.launcher.util.ToastUtils;
import obmetor.record.recordpen.R;

public class UpdataPenActivity extends BaseActivity implements View.OnClickListener {

  /**
   * 按钮：升级
   */
  private Button updateButton;
  /**
   * 按钮：返回
   */
  private ImageView backImage;
  private TextView versionText;
  private com.torsatec.penblesdk.core.BleDevice penDevice;
  private String penVersion;
  private MyApplication app;
  private com.torsatec.penblesdk.api.BleAgent penManager;
  private ProgressBar progressBar;
  private UpdateHandler handler;
  private ProgressDialog downloadDialog,updateDialog;
  /**
   * 下载进度
   */
  private int downloadProgress;
  /**
   * Set by startDownload to the save path; startOtaUpgrade checks that it exists before pushing.
   */
  private File firmwareFile;
  private String penAddress;
  /**
   * Set by the download dialog's cancel button and cleared on each update press; startDownload and
   * startOtaUpgrade return early while it is true.
   */
  private boolean cancelled = false;

  /**
   * Codes: 1 download done, 2 download progress, 3 download failed, 4 waiting for the pen, 5 push
   * ended, 6 push error with its message in obj.
   */
  private static class UpdateHandler extends Handler {

    private final UpdataPenActivity activity;

    public UpdateHandler(UpdataPenActivity activity) {
      this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
      if (activity != null) {
        switch (msg.what) {
          case 1:// 下载完成
            activity.downloadDialog.dismiss();
            Toast.makeText(activity, "下载完毕，开始更新", Toast.LENGTH_LONG).show();
            activity.startOtaUpgrade();
            break;
          case 2:// 下载中
            // downloadProgress is written by the download callback before it posts code 2, so this
            // reads the latest value.
            activity.downloadDialog.setProgress(activity.downloadProgress);
            break;
          case 3:// 下载失败
            activity.downloadDialog.dismiss();
            activity.updateButton.setEnabled(true);
            Toast.makeText(activity, "下载失败请重试", Toast.LENGTH_LONG).show();
            break;
          // Re-posts itself every 1000 ms, keeping the spinner up and retrying connectPen each
          // second. The loop runs until code 6, the result broadcast or onDestroy removes it.
          case 4://升级
            activity.showUpdatingDialog();
            activity.connectPen();
            sendEmptyMessageDelayed(4,1000);
            break;
          case 5:// 升级结束
            activity.updateButton.setEnabled(true);
            break;
          case 6:// 写入失败: no result of the pen follows, so the wait after 100% ends too
            removeMessages(4);
            if (activity.updateDialog != null) activity.updateDialog.dismiss();
            Toast.makeText(activity, "写入失败请重试：" + msg.obj, Toast.LENGTH_LONG).show();
            break;
        }
      }
    }
  }

  /**
   * Registered in initListeners and unregistered in onDestroy. A broadcast without a status extra
   * reads as 0 and is reported as success.
   */
  private BroadcastReceiver fotaReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {//升级回调
      int status = intent.getIntExtra("status", 0);
      updateButton.setEnabled(true);
      // Clearing every message also stops the repeating code 4.
      handler.removeCallbacksAndMessages(null);
      if (updateDialog != null) updateDialog.dismiss(); // the wait for the pen's result is over
      // Statuses outside 0 to 7 only re-enable the button and close the dialog; only 0 closes the
      // activity.
      switch (status) {
        case 1://升级失败
          ToastUtils.showToast(app, "升级失败");
          break;
        case 2://升级失败，版本信息不匹配
          ToastUtils.showToast(app, "版本信息不匹配");
          break;
        case 3://升级失败，固件写入失败
          ToastUtils.showToast(app, "固件写入失败");
          break;
        case 4://升级失败，文件太大
          ToastUtils.showToast(app, "升级失败，文件太大");
          break;
        case 5://升级失败，重试次数过多
          ToastUtils.showToast(app, "升级失败，尝试次数过多");
          break;
        case 6://升级失败，录音笔处于U盘模式
          ToastUtils.showToast(app, "录音笔处于U盘模式，请先退出U盘模式");
          break;
        case 7://升级失败，录音笔处于录音状态
          ToastUtils.showToast(app, "录音笔处于录音状态，请先停止录音");
          break;
        case 0://更新成功
          ToastUtils.showToast(app, "升级完成");
          finish();
      }
    }
  };

  /**
   * 录音笔断开时重新连接
   */
  private void connectPen(){
    // Reloads the stored device on each call. A connect with the address from initData is issued
    // only when the device has a name and the agent reports no connection. Exceptions are logged
    // and swallowed, so the one-second retry loop keeps going.
    try {
      com.torsatec.penblesdk.core.BleDevice penDevice = ParcelStore.loadBean(this);
      if (penDevice!=null&&penDevice.getName()!=null){
        if (!penManager.isConnected()){
          penManager.connectDevice(penDevice,penAddress);
          Log.e("ota","录音笔断开的");
        }else {
          Log.e("ota","录音笔连上的");
        }
      }
    }catch (Exception e){
      Log.e("exception",String.valueOf(e.getMessage()));
    }
  }

  /**
   * 开始升级
   */
  private void startOtaUpgrade() {
    if(cancelled){//取消升级
      return;
    }
    // Reached after a reported download success; if nothing is at the save path, the button is
    // re-enabled and the user is asked to retry.
    if (firmwareFile==null||!firmwareFile.exists()){
      updateButton.setEnabled(true);
      showToast("下载失败，请重试");
      return;
    }
    // Reads the version from the currently connected device, not from the stored bean shown in
    // versionText.
    String penVersion = penManager.getConnectedDevice().getVersion();//录音笔版本
    Log.e("ota",firmwareFile.getAbsolutePath()+penVersion+app.getFirmwareVersion());
    penManager.startOtaPush(firmwareFile.getAbsolutePath(), penVersion, app.getFirmwareVersion(), new com.torsatec.penblesdk.core.Callbacks.FileCallback() {
      @Override
      public void onResult(com.torsatec.penblesdk.BleErrorCodes.OtaPushError otaPushError) {
        // Posts 5 and then 6: the button is re-enabled, then the wait loop is stopped and the
        // dialog is closed with the error text.
        handler.sendEmptyMessage(5);
        Log.e("ota","error//"+otaPushError.getErrMsg());
        handler.obtainMessage(6, otaPushError.getErrMsg()).sendToTarget();
      }
      @Override
      public void onProgress(double percent) {//升级接口OTA升级进度
        Log.e("ota",percent+".");
        progressBar.setProgress((int) percent);
        // Exact comparison: only a callback reporting exactly 100.0 starts the wait loop, so a
        // last value of 99.9 would leave the spinner unshown.
        if (percent==100){
          handler.sendEmptyMessage(4);
        }
      }
      @Override
      public void onDone() {//升级完成
        handler.sendEmptyMessage(5);
        Log.e("ota","finish");
      }
    });
  }

  /**
   * 开始下载升级文件
   */
  private void startDownload() {
    if(cancelled){
      return;
    }
    showDownloadDialog();
    // The firmware URL is percent-encoded so that its own '?' and '&' stay inside the url
    // parameter instead of splitting the query.
    String url = app.getWebUrl()+"/huisheng_api/firmware/download?token="
            +app.getWebToken()+"&url="+Uri.encode(app.getFirmwareUrl());// 下载地址

    // The directory string is joined without a separator. For version "1.2" the path is the record
    // dir followed by "1.2.BIN".
    String savepath = app.getRecordDir()+app.getFirmwareVersion()+".BIN";
    firmwareFile = new File(savepath);
    // Removing an older copy first means the exists check in startOtaUpgrade only passes for a
    // file this download wrote.
    if (firmwareFile.exists()){
      firmwareFile.delete();
    }
    FileDownloader.getInstance().download(url, savepath, new FileDownloader.DownloadListener() {
      @Override
      public void onSuccess() {
        handler.sendEmptyMessage(1);
      }

      @Override
      public void onProgress(int progress) {
        // The field is set before posting so the handler shows this value.
        downloadProgress = progress;
        handler.sendEmptyMessage(2);
      }

      @Override
      public void onFailure() {
        handler.sendEmptyMessage(3);
      }
    });
  }

  @Override
  public int getLayoutId() {
    return R.layout.activity_updatapen;
  }

  @Override
  public void initViews() {
    updateButton = findViewById(R.id.btn_updata);
    backImage = findViewById(R.id.back_iv);
    versionText = findViewById(R.id.tv_version);
    progressBar = findViewById(R.id.probar_updata);
  }

  @Override
  public void initListeners() {
    updateButton.setOnClickListener(this);
    backImage.setOnClickListener(this);
    IntentFilter filter = new IntentFilter("deviceFotaResult");
    LocalBroadcastManager.getInstance(this).registerReceiver(fotaReceiver, filter);
  }

  /**
   * penManager and handler must exist before any download or broadcast uses them. versionText
   * shows the stored device's version, or nothing when no device is stored.
   */
  @Override
  public void initData() {
    penDevice = ParcelStore.loadBean(this);
    penVersion = penDevice == null ? null : penDevice.getVersion();
    versionText.setText(penVersion);
    app = (MyApplication) getApplication();
    penManager = com.torsatec.penblesdk.TntAgent.getBleAgent();
    handler = new UpdateHandler(this);
    penAddress = app.getBoxMac();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_updata://更新
        // The button stays disabled until a failure, a push result or the result broadcast
        // re-enables it, so repeated taps cannot start parallel downloads.
        cancelled = false;
        updateButton.setEnabled(false);
        startDownload();
        break;
      case R.id.back_iv://退出
        finish();
        break;
    }
  }

  /**
   * Removing handler messages prevents a delayed code 4 from touching dialogs or the pen after
   * destruction.
   */
  @Override
  protected void onDestroy() {
    if (downloadDialog!=null&&downloadDialog.isShowing()){
      downloadDialog.dismiss();
    }
    if (updateDialog!=null&&updateDialog.isShowing()){
      updateDialog.dismiss();
    }
    if (fotaReceiver!=null)
      LocalBroadcastManager.getInstance(this).unregisterReceiver(fotaReceiver);
    if (handler!=null){
      handler.removeCallbacksAndMessages(null);
    }
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Built once and reused; progress is reset to 0 each time the dialog is shown again.
   */
  private void showDownloadDialog() {
    if (downloadDialog == null) {
      downloadDialog = new ProgressDialog(this);
      downloadDialog.setMax(100);
      downloadDialog.setTitle("固件下载中");
      downloadDialog.setCancelable(false);
      downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      downloadDialog.setIndeterminate(false);
      downloadDialog.setButton("取消下载", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          // Setting cancelled makes a late success callback skip startOtaUpgrade.
          cancelled = true;
          FileDownloader.getInstance().cancel();
        }
      });
    }
    if (!downloadDialog.isShowing()) {
      downloadDialog.setProgress(0);
      downloadDialog.show();
    }
  }

  /**
   * Built once and shown only if hidden, because code 4 calls this every second.
   */
  private void showUpdatingDialog(){
    if (updateDialog==null){
      updateDialog = new ProgressDialog(this);
      updateDialog.setTitle("固件更新");
      updateDialog.setMessage("固件正在更新中,请稍后...");
      updateDialog.setCancelable(false);
      updateDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      updateDialog.setIndeterminate(true);
    }
    if (!updateDialog.isShowing()){
      updateDialog.show();
    }
  }
}
