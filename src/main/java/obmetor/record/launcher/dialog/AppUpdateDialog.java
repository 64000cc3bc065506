/*
 * Runs one APK download from a modal dialog. setDownloadInfo stores the URL and the target file,
 * the update button starts DownloadUtil, and DownloadUtil's callbacks post message codes to a
 * Handler that updates the dialog's texts. The downloading flag blocks a second start and also the
 * cancel button until the download succeeds or fails. On success the dialog dismisses itself and
 * passes the saved path to OnDownloadListener. On failure it deletes any file at the target path
 * and offers a retry.
 */
package obmetor.record.launcher.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;

import obmetor.record.launcher.util.DownloadUtil;
import obmetor.record.recordpen.R;

public class AppUpdateDialog extends Dialog implements View.OnClickListener {
    //View
    public View lineView;
    public TextView hintView;
    public TextView cancelView;
    private TextView progressView;
    private TextView updateView;
    //事件监听器
    private OnDownloadListener listener;

    //文件信息
    private String apkName;
    /**
     * Built by setDownloadInfo. For example, savePath "/sdcard/update/" gives
     * "/sdcard/update/RsLaunch.apk", so savePath must end with a separator.
     */
    private String apkPath;
    //标志与进度
    private boolean downloading = false;
    /**
     * Written by the download callback and read by the Handler when it handles message 2, so the
     * value shown is the latest one at handling time.
     */
    private int progress;

    //更新进度条的Handler
    private UpdateHandler handler;

    public AppUpdateDialog(Context context) {
        super(context, R.style.customLoadingDialog);
    }

    /**
     * 开始下载
     */
    private void startDownload() {
        // The callbacks only post message codes: 1 for success, 2 for progress, 0 for failure. All
        // view changes happen in UpdateHandler, on the looper of the thread that ran onCreate.
        DownloadUtil.getInstance().download(this.apkName, this.apkPath, new DownloadUtil.DownloadCallback() {
            @Override
            public void onDownloadSuccess() {
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onDownloading(int p) {
                progress = p;
                handler.sendEmptyMessage(2);
            }

            @Override
            public void onDownloadFailed() {
                handler.sendEmptyMessage(0);
            }
        });
    }

    public void setDownloadInfo(String url, String savePath) {
        // Resetting the flag lets a dialog given new info accept the update button again.
        downloading = false;
        this.apkName = url;
        this.apkPath = savePath+"RsLaunch.apk";
    }

    public void setOnDownloadListener(OnDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_cancle_tv:
                if (downloading) {
                    Toast.makeText(getContext(), "请等待下载完成", Toast.LENGTH_LONG).show();
                } else {
                    dismiss();
                }
                break;
            case R.id.app_update_tv:
                // The flag is set before the download starts, so repeated taps while it runs start
                // nothing.
                if (!downloading) {
                    downloading = true;
                    progressView.setText("下载进度：0%");
                    updateView.setText("正在下载");
                    startDownload();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_app);
        lineView = findViewById(R.id.app_line);
        hintView = findViewById(R.id.hint_tv);
        progressView = findViewById(R.id.app_pro_tv);
        cancelView = findViewById(R.id.app_cancle_tv);
        updateView = findViewById(R.id.app_update_tv);
        cancelView.setOnClickListener(this);
        updateView.setOnClickListener(this);

        handler = new UpdateHandler(this);

        setCancelable(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * 用于消息传递更新进度条
     * 设置为静态Handler防止泄露
     */
    private static class UpdateHandler extends Handler {
        //弱引用
        private final WeakReference<AppUpdateDialog> dialogRef;

        public UpdateHandler(AppUpdateDialog dialog) {
            // The weak reference lets a dismissed dialog be garbage-collected; messages that
            // arrive after that find null and are dropped.
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            AppUpdateDialog dialog = dialogRef.get();
            if (dialog != null) {
                switch (msg.what) {
                    case 0:
                        dialog.downloading = false;
                        dialog.updateView.setText("重新下载");
                        dialog.progressView.setText("下载失败");
                        File file = new File(dialog.apkPath);
                        if (file.exists()) {
                            file.delete();
                        }
                        break;
                    case 1:
                        dialog.downloading = false;
                        // The text change, dismissal and hand-off happen only when a listener is
                        // set. The path passed on is the same apkPath the download wrote to.
                        if (dialog.listener != null) {
                            dialog.updateView.setText("重新下载");
                            dialog.dismiss();
                            dialog.listener.onDownloaded(dialog.apkPath);
                        }
                        break;
                    case 2:
                        dialog.progressView.setText("当前进度：" + dialog.progress + "%");
                        break;
                }
            }
        }
    }

    public interface OnDownloadListener {
        void onDownloaded(String apkPath);
    }
}
