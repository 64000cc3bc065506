/*
 * Shows an authorization prompt with a hint text and two buttons, change server and check
 * authorization, and forwards each tap to an OnEmpowerListener. Neither button dismisses the
 * dialog, and it cannot be cancelled, so the listener or the caller decides when it closes. The
 * getters expose the hint and check views so callers can change them.
 */
package obmetor.record.launcher.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import obmetor.record.recordpen.R;

/**
 * 授权对话框
 */
public class EmpowerDialog extends Dialog implements View.OnClickListener {
//View
    private TextView hintView;
    private TextView changeServerView;
    private TextView checkEmpowerView;
    //事件监听器
    private OnEmpowerListener listener;

    public EmpowerDialog(Context context) {
        super(context, R.style.customLoadingDialog);
    }

    /**
     * Returns null until onCreate has run, since the view is looked up there.
     */
    public TextView getHintView() {
        return hintView;
    }

    public void setOnEmpowerListener(OnEmpowerListener listener) {
        this.listener = listener;
    }

    /**
     * Also null before onCreate; the returned view is the same one whose taps call onCheckEmpower.
     */
    public TextView getCheckEmpowerView() {
        return checkEmpowerView;
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while no listener is set.
        if (listener != null) {
            switch (v.getId()) {
                case R.id.empower_changeserver_tv:
                    listener.onChangeServer();
                    break;
                case R.id.empower_checkempower_tv:
                    listener.onCheckEmpower();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_empower);
        changeServerView = findViewById(R.id.empower_changeserver_tv);
        checkEmpowerView = findViewById(R.id.empower_checkempower_tv);
        changeServerView.setOnClickListener(this);
        checkEmpowerView.setOnClickListener(this);
        hintView = findViewById(R.id.empower_hint_tv);
        setCancelable(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    public interface OnEmpowerListener {
        void onChangeServer();
        void onCheckEmpower();
    }
}
