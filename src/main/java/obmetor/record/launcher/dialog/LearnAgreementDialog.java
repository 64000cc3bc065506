/*
 * Asks the user to accept the usage terms and stays open until the checkbox is ticked and the
 * confirm text is pressed. Acceptance is recorded through UserPrefs by clearing the first-login
 * flag for the stored activity. The two document links each open a new AgreementDialog on top,
 * keyed by "privacy" or "agreement".
 */
package obmetor.record.launcher.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import obmetor.record.launcher.util.UserPrefs;
import obmetor.record.recordpen.R;

/**
 * 使用协议对话框
 */
public class LearnAgreementDialog extends Dialog implements View.OnClickListener {
    private TextView useProtocolView;               //使用协议文本
    private TextView privacyPolicyView;             //隐私政策文本
    private TextView learnView;                     //确认按钮
    private CheckBox learnCheckBox;                 //选择勾
    /**
     * Used as the context for the dialogs it opens and for writing the first-login flag.
     */
    private final Activity activity;
    public LearnAgreementDialog(Context context, Activity activity) {
        super(context, R.style.customLoadingDialog);
        this.activity=activity;
    }

    @Override
    public void onClick(View v) {
        AgreementDialog agreementDlg;
        switch (v.getId()) {
            case R.id.tv_learn:
                // Pressing confirm without the box ticked does nothing, so the flag stays set and
                // the dialog remains.
                if (learnCheckBox.isChecked()) {
                    dismiss();
                    // The flag is cleared only on this path, after the dialog is dismissed.
                    UserPrefs.getInstance().setFirstLogin(activity, false);
                }
                break;
            case R.id.privacy_policy:
                // A new dialog is built on every click; none is kept or reused.
                agreementDlg = new AgreementDialog(activity, "privacy");
                agreementDlg.show();
                break;
            case R.id.use_protocol:
                agreementDlg = new AgreementDialog(activity, "agreement");
                agreementDlg.show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_learnagreemnt);
        useProtocolView = findViewById(R.id.use_protocol);
        privacyPolicyView = findViewById(R.id.privacy_policy);
        learnView = findViewById(R.id.tv_learn);
        learnCheckBox=findViewById(R.id.learn_checkbox);
        useProtocolView.setOnClickListener(this);
        learnView.setOnClickListener(this);
        privacyPolicyView.setOnClickListener(this);
        // Not cancelable, so back or outside touches cannot skip acceptance.
        setCancelable(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
}
