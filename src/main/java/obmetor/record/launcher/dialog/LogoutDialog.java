/*
 * Shows a non-cancelable logout notice whose single button stops SocketHeartService and finishes
 * every activity tracked by ActivityStack. The two text views are public so the caller can fill in
 * error details once the dialog has been created.
 */
package obmetor.record.launcher.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import obmetor.record.launcher.base.SocketHeartService;
import obmetor.record.launcher.util.ActivityStack;
import obmetor.record.recordpen.R;

/**
 * 退出登录对话框
 */
public class LogoutDialog extends Dialog implements View.OnClickListener {
    private final Context context;
    private final Activity activity;
    private Button logoutButton;
    /**
     * Null until onCreate runs, so callers must show the dialog before setting text on this view
     * or on the next one.
     */
    public TextView errorContentView;
    public TextView loginErrorView;

    public LogoutDialog(Context context, Activity activity) {
        super(context, R.style.customLoadingDialog);
        this.context=context;
        this.activity=activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.logout_ensure:
                dismiss();
                // The service is stopped through the constructor context, not through the
                // activity.
                context.stopService(new Intent(context, SocketHeartService.class));
                ActivityStack.finishAll();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loginout);
        logoutButton=findViewById(R.id.logout_ensure);
        errorContentView=findViewById(R.id.errorcontent_tv);
        loginErrorView=findViewById(R.id.loginerror_tv);
        logoutButton.setOnClickListener(this);
        // The logout button is the only way out.
        setCancelable(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
}
