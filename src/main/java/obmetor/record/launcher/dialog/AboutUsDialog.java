/*
 * Shows an about box with the app version name, a device name taken from MyApplication and the
 * hardware serial. It also has a close icon whose tap is handed to an OnDeleteClickListener. The
 * texts are filled once in onCreate. The dialog cannot be cancelled by back press or outside
 * touch, so closing it is left to the listener or to other code holding the dialog.
 */
package obmetor.record.launcher.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import obmetor.record.launcher.base.MyApplication;
import obmetor.record.recordpen.R;

/**
 * 关于我们对话框
 */
public class AboutUsDialog extends Dialog implements View.OnClickListener {
    /**
     * Supplies the package manager, package name and Application; the Context passed to the
     * constructor serves only as the dialog's own context.
     */
    private final Activity activity;
    private TextView versionText, deviceIdText, deleteView, serialText;
    private OnDeleteClickListener listener;

    public AboutUsDialog(Context context, Activity activity) {
        super(context, R.style.customLoadingDialog);
        this.activity = activity;
    }

    /**
     * 获取版本名称
     */
    private String getAppVersion() throws PackageManager.NameNotFoundException {
        // Flags 0 asks for basic package info, which includes versionName. The call throws
        // NameNotFoundException if the package name is not found.
        PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        return packageInfo.versionName;
    }

    /**
     * 设置关闭监听器
     *
     * @param listener OnDeleteClickListener
     */
    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, the close icon does nothing, since the dialog never dismisses
        // itself here.
        if (listener != null && v.getId()==R.id.aboutus_delete_iv){
            listener.onDeleteClick();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_aboutus);
        versionText = findViewById(R.id.aboutus_version_tv);
        deviceIdText = findViewById(R.id.aboutus_deviceid_tv);
        serialText = findViewById(R.id.aboutus_serialnumber_tv);

        MyApplication application = (MyApplication) activity.getApplication();
        // A single try covers all three texts. If getAppVersion throws, the device id and serial
        // lines keep their layout text and the error is only printed.
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
            String versionTime = simpleDateFormat.format(new Date());
            versionText.setText("当前版本号: v 0." + getAppVersion());
            deviceIdText.setText("设备id:" + application.getDeviceName());
            serialText.setText("序列号:" + Build.SERIAL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        deleteView = findViewById(R.id.aboutus_delete_iv);
        deleteView.setOnClickListener(this);
        setCancelable(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * 关闭按钮点击监听
     */
    public interface OnDeleteClickListener {
        void onDeleteClick();
    }
}
