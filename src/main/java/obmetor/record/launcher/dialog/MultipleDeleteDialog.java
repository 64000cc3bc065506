/*
 * Asks the user to confirm deleting several items at once and reports only the confirmation, with
 * no item data, to an OnMultipleDeleteListener. The dialog holds no selection, so the caller keeps
 * track of which items are meant.
 */
package obmetor.record.launcher.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import obmetor.record.recordpen.R;

/**
 * 批量删除对话框
 */
public class MultipleDeleteDialog extends Dialog implements View.OnClickListener {
    //View
    private TextView confirmView;
    private TextView cancelView;
    //事件监听器
    private OnMultipleDeleteListener listener;

    public MultipleDeleteDialog(Context context) {
        super(context, R.style.customLoadingDialog);
    }

    public void setOnMultipleDeleteListener(OnMultipleDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_cancle_tv:
                dismiss();
                break;
            case R.id.delete_conf_tv:
                // The dialog is dismissed before the callback, so confirm closes it whether or not
                // a listener is set.
                dismiss();
                if (listener != null) {
                    listener.onMultipleDeleteConfirm();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_multipledelete);
        confirmView = findViewById(R.id.delete_conf_tv);
        cancelView = findViewById(R.id.delete_cancle_tv);
        confirmView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        // Not cancelable, so the confirm and cancel buttons are the only ways the dialog closes
        // itself.
        setCancelable(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Takes no arguments; the caller must remember the selection it asked about.
     */
    public interface OnMultipleDeleteListener {
        void onMultipleDeleteConfirm();
    }
}
