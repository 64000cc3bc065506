/*
 * Shows a fixed contact-information layout with a close icon that dismisses the dialog.
 */
package obmetor.record.launcher.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import obmetor.record.recordpen.R;

/**
 * 联系我们对话框
 */
public class ConnectUsDialog extends Dialog implements View.OnClickListener {
    private final Activity activity;
    private ImageView closeView;

    public ConnectUsDialog(Context context, Activity activity) {
        super(context, R.style.customLoadingDialog);
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Only the close icon is registered, so this check matches every tap that arrives. With
        // setCancelable(false), the icon is the only way the dialog closes itself.
        if (v.getId()==R.id.iv_delete){
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_connectus);
        setCancelable(false);
        closeView = findViewById(R.id.iv_delete);
        closeView.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A transparent window background lets the layout's own shape show instead of the theme's
        // window frame.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
}
