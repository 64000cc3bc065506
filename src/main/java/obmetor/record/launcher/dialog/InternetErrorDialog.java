/*
 * Shows a non-cancelable network error notice with one acknowledge button, whose click goes to a
 * listener supplied by the caller. The dialog never dismisses itself, so the listener decides what
 * happens next.
 */
package obmetor.record.launcher.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import obmetor.record.recordpen.R;

/**
 * 网络连接错误提示对话框
 */

public class InternetErrorDialog extends Dialog implements View.OnClickListener{
    public interface InternetErrorListener {
        void onEnsure();
    }

    private InternetErrorListener listener;
    private Button okButton;

    public InternetErrorDialog(Context context) {
        super(context, R.style.customLoadingDialog);
    }

    public void setListener(InternetErrorListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Without a listener the acknowledge button does nothing, and since the dialog cannot be
        // cancelled it stays on screen.
        if (listener != null) {
            switch (v.getId()) {
                case R.id.error_ensure:
                    listener.onEnsure();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_interneterror);
        okButton = findViewById(R.id.error_ensure);
        okButton.setOnClickListener(this);
        // Back key and outside touches are ignored.
        setCancelable(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
}
