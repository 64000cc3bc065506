/*
 * Shows a non-cancelable two-button confirmation with a transparent window background and passes
 * the confirm choice to a listener supplied by the caller. Cancel only dismisses the dialog, while
 * confirm calls onConfirm and leaves dismissing to the listener.
 */
package obmetor.record.launcher.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import obmetor.record.recordpen.R;

/**
 * 完成传输对话框
 */

public class FinishTransferDialog extends Dialog implements View.OnClickListener {
    /**
     * Called for the confirm button only; the dialog does not dismiss itself after calling it.
     */
    public interface FinishTransferListener {
        void onConfirm();
    }
    private TextView cancelView, confirmView;
    private FinishTransferListener listener;
    public FinishTransferDialog(Context context) {
        super(context, R.style.customLoadingDialog);
    }
    public void setListener(FinishTransferListener listener){
        this.listener = listener;
    }
    @Override
    public void onClick(View v) {
        // With no listener set, clicks on both buttons are ignored, cancel included, so
        // setListener must come before the user can act.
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
        setContentView(R.layout.dialog_finishtransfer);
        cancelView = findViewById(R.id.login_cancle_tv);
        confirmView = findViewById(R.id.login_confirm_tv);
        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
        // Back key and outside touches do not close it; only the cancel button or the listener's
        // owner can.
        setCancelable(false);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each start so the layout's own shape shows instead of the default dialog frame.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

}
