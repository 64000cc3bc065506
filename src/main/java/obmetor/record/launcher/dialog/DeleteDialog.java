/*
 * Asks the user to confirm deleting one MeetingBean and reports the confirmation, with that
 * meeting, to an OnDeleteConfirmListener. Callers set the meeting with setMeeting before showing
 * the dialog. The dialog only carries the meeting and deletes nothing itself.
 */
package obmetor.record.launcher.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import obmetor.record.launcher.bean.MeetingBean;
import obmetor.record.recordpen.R;

/**
 * 删除对话框
 */
public class DeleteDialog extends Dialog implements View.OnClickListener {
    //View
    private TextView confirmView;
    private TextView cancelView;
    //会议
    private MeetingBean meeting;
    //事件监听器
    private OnDeleteConfirmListener listener;

    public DeleteDialog(Context context) {
        super(context, R.style.customLoadingDialog);
    }

    public void setOnDeleteConfirmListener(OnDeleteConfirmListener listener) {
        this.listener = listener;
    }

    public void setMeeting(MeetingBean meeting) {
        // If this is never called, onConfirm receives null.
        this.meeting = meeting;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_cancle_tv:
                dismiss();
                break;
            case R.id.delete_conf_tv:
                // The dialog is dismissed before the listener runs, so confirm closes it even when
                // no listener is set.
                dismiss();
                if (listener != null) {
                    listener.onConfirm(meeting);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_delete);
        confirmView = findViewById(R.id.delete_conf_tv);
        cancelView = findViewById(R.id.delete_cancle_tv);
        confirmView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        // Back press and outside touches are ignored, so one of the two buttons must be used to
        // close the dialog.
        setCancelable(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    public interface OnDeleteConfirmListener {
        void onConfirm(MeetingBean meeting);
    }
}
