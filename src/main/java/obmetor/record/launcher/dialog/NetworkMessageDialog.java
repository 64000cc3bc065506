/*
 * Shows a non-cancelable message with a close button. The text can be supplied before or after the
 * dialog is created: setMessage stores it and updates the view when one exists, and onCreate
 * applies any stored text.
 */
package obmetor.record.launcher.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import obmetor.record.recordpen.R;

/**
 * 网络消息提示对话框
 */

public class NetworkMessageDialog extends Dialog implements View.OnClickListener {
    private TextView messageView;
    private TextView closeView;
    private String message;

    public NetworkMessageDialog(Context context) {
        super(context, R.style.customLoadingDialog);
    }

    public void setMessage(String message){
        this.message=message;
        // Before onCreate the view is null, so the text is only kept in message.
        if(messageView!=null){
            messageView.setText(this.message);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The close control is the only way to dismiss, since cancel is disabled.
            case R.id.sd_list_tv:
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_internet);
        messageView = findViewById(R.id.sd_content_tv);
        closeView = findViewById(R.id.sd_list_tv);
        closeView.setOnClickListener(this);
        setCancelable(false);
        // A null message leaves the layout's default text.
        if(message!=null){
            messageView.setText(message);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
}
