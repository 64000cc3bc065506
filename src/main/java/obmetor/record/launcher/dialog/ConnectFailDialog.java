/*
 * Shows a fixed connection-failure message with one confirm button that dismisses it.
 */
package obmetor.record.launcher.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import obmetor.record.recordpen.R;

/**
 * 连接失败对话框
 */
public class ConnectFailDialog extends Dialog implements View.OnClickListener {
    //Views
    private final Activity activity;
    private View ensureView;

    public ConnectFailDialog(Context context, Activity activity) {
        super(context, R.style.customLoadingDialog);
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The confirm button is the only way this dialog closes itself, because onStart disables
        // back press and outside touches.
        switch (v.getId()) {
            case R.id.tv_ensure:
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_connectfail);
        ensureView = findViewById(R.id.tv_ensure);
        ensureView.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Placed in onStart rather than onCreate, so it is applied again every time the dialog is
        // shown.
        setCancelable(false);
    }
}
