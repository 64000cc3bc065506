/*
 * Asks the user to confirm disconnecting, calls OnDisconnectListener.onDisconnectConfirm on
 * confirm, and closes on either button.
 */
package obmetor.record.launcher.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import obmetor.record.recordpen.R;

/**
 * 断开连接对话框
 */
public class DisconnectDialog extends Dialog implements View.OnClickListener {
    //View
    private TextView cancelView;
    private TextView confirmView;
    //事件监听器
    private OnDisconnectListener listener;

    public DisconnectDialog(Context context) {
        super(context, R.style.customLoadingDialog);
    }

    public void setOnDisconnectListener(OnDisconnectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Both buttons are ignored until a listener is set, and since the dialog is not cancelable
        // it then stays open.
        if (listener != null) {
            switch (v.getId()) {
                case R.id.login_confirm_tv:
                    // The listener runs before dismiss, because with no break here control falls
                    // into the cancel case below.
                    listener.onDisconnectConfirm();
                    //确认后同样关闭对话框
                case R.id.login_cancle_tv:
                    dismiss();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_disconnect);
        cancelView = findViewById(R.id.login_cancle_tv);
        confirmView = findViewById(R.id.login_confirm_tv);
        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
        setCancelable(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Called at most once per confirm tap, before the dialog is dismissed.
     */
    public interface OnDisconnectListener {
        void onDisconnectConfirm();
    }
}
