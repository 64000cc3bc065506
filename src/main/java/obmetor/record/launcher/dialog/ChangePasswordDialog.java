/*
 * Collects an old password, a new one and a confirmation in three fields, and passes them as raw
 * strings to an OnPasswordChangeListener when the confirm button is tapped. The dialog performs no
 * checks itself. Comparing and validating the values, and dismissing the dialog afterwards, are
 * left to the listener.
 */
package obmetor.record.launcher.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import obmetor.record.recordpen.R;

/**
 * 更改密码对话框
 */
public class ChangePasswordDialog extends Dialog implements View.OnClickListener {
    //View
    private final Activity activity;
    private TextView cancelView;
    private TextView ensureView;
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    //事件监听器
    private OnPasswordChangeListener listener;

    public ChangePasswordDialog(Context context, Activity activity) {
        super(context, R.style.customLoadingDialog);
        this.activity = activity;
    }

    public void setOnPasswordChangeListener(OnPasswordChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Both buttons, cancel included, do nothing until a listener is set. Since the dialog is
        // not cancelable, it then stays open unless other code dismisses it.
        if (listener != null) {
            switch (v.getId()) {
                case R.id.tv_cancle:
                    dismiss();
                    break;
                case R.id.tv_ensure:
                    String oldPassword = oldPasswordEdit.getText().toString();
                    String newPassword = newPasswordEdit.getText().toString();
                    String confirmPassword = confirmPasswordEdit.getText().toString();
                    // Passes the texts exactly as typed, with no trimming; empty fields arrive as
                    // empty strings.
                    listener.onPasswordChange(oldPassword, newPassword, confirmPassword);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_changepassword);
        cancelView = findViewById(R.id.tv_cancle);
        ensureView = findViewById(R.id.tv_ensure);
        cancelView.setOnClickListener(this);
        ensureView.setOnClickListener(this);

        oldPasswordEdit = findViewById(R.id.user_oldpassword_et);
        newPasswordEdit = findViewById(R.id.user_newpassword_et);
        confirmPasswordEdit = findViewById(R.id.user_ensurepassword_et);

        setCancelable(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Called once per confirm tap, while the dialog is still showing.
     */
    public interface OnPasswordChangeListener {
        void onPasswordChange(String oldPassword, String newPassword, String confirmPassword);
    }
}
