/*
 * Shows a modal dialog whose title and body come from string resources chosen by the kind given to
 * the constructor, and dismisses it from its close view. The choice is made in onCreate, when the
 * dialog is first shown.
 */
package obmetor.record.launcher.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import obmetor.record.recordpen.R;

/**
 * 协议对话框: shows the privacy policy (kind "privacy") or the user agreement (any other kind).
 */
public class AgreementDialog extends Dialog implements View.OnClickListener {
    private final String kind;

    public AgreementDialog(Activity activity, String kind) {
        super(activity, R.style.customLoadingDialog);
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        // Only the close view is wired to this listener, so no other id reaches a case.
        switch (v.getId()) {
            case R.id.agreement_close_tv:
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_agreement);
        // Calling equals on the literal makes a null kind fall to the user agreement instead of
        // throwing.
        boolean privacy = "privacy".equals(kind);
        ((TextView) findViewById(R.id.agreement_title_tv)).setText(privacy ? R.string.privacy_title : R.string.agreement_title);
        ((TextView) findViewById(R.id.agreement_content_tv)).setText(privacy ? R.string.privacy_content : R.string.agreement_content);
        findViewById(R.id.agreement_close_tv).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clearing the window background leaves only the layout's own drawing visible instead of
        // the theme's default frame.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
}
