/*
 * Shows a non-cancelable login prompt with cancel and confirm actions; confirm goes to a listener
 * supplied by the caller and cancel dismisses. It works the same way as the transfer-finish dialog
 * and differs only in its layout.
 */
package obmetor.record.launcher.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import obmetor.record.recordpen.R;

/**
 * 登录对话框
 */

public class LoginDialog extends Dialog implements View.OnClickListener {
    /**
     * Called on confirm only; the dialog does not dismiss itself afterwards.
     */
    public interface LoginListener {
        void onConfirm();
    }
    private TextView cancelView, confirmView;
    private LoginListener listener;
    public LoginDialog(Context context) {
        super(context, R.style.customLoadingDialog);
    }
    public void setListener(LoginListener listener){
        this.listener = listener;
    }
    @Override
    public void onClick(View v) {
        // Both buttons are inert until a listener is set, cancel included.
        if(listener!=null) {
            switch (v.getId()) {
                case R.id.login_cancle_tv:
                    this.dismiss();
                    break;
                case R.id.login_confirm_tv:
                    listener.onConfirm();
                    break;
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_login);
        cancelView = findViewById(R.id.login_cancle_tv);
        confirmView = findViewById(R.id.login_confirm_tv);
        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
        setCancelable(false);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Clears the window background so only the shape drawn by the layout is visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

}
