/*
 * Edits the terminal name, server address and grpc address, filling them in when the dialog is
 * created. The name comes from the SharedPreferences file named after the package, falling back to
 * the device model, the server address comes from MyApplication, and the grpc address comes from
 * the same preferences file. On save the grpc value is committed to preferences here, while the
 * name and address go to the listener, which is left to handle them and to close the dialog.
 */
package obmetor.record.launcher.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import obmetor.record.launcher.base.MyApplication;
import obmetor.record.recordpen.R;

/**
 * 登录设置对话框
 */
public class LoginSettingDialog extends Dialog implements View.OnClickListener {

    /**
     * Receives only the terminal name and server address. The grpc field is persisted by the
     * dialog itself on save.
     */
    public interface LoginSettingListener {
       void onSave(String name, String serverAddress);
    }

    private final Activity activity;
    private MyApplication app;
    private EditText nameEditText;
    private EditText serverAddressEditText;
    private EditText grpcEditText;
    private TextView saveView;
    private TextView dismissView;

    private LoginSettingListener listener;

    public LoginSettingDialog(Context context) {
        super(context, R.style.customLoadingDialog);
        // The context must be an Activity; it is cast here and later used for preferences and for
        // the Application.
        activity=(Activity) context;
    }

    public void setListener(LoginSettingListener listener) {
        this.listener = listener;
    }

	@Override
	public void onClick(View v) {
        // With no listener, neither dismiss nor save reacts.
        if(listener!=null){
            switch (v.getId()){
                case R.id.loginsetting_dismiss_tv:
                    this.dismiss();
                    break;
                case R.id.setting_save_tv:
                    String nameString = nameEditText.getText().toString();
                    String serverAddressString = serverAddressEditText.getText().toString();
                    // The grpc address is kept when saved, not as it is typed.
                    SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("grpcaddress", grpcEditText.getText().toString());
                    // commit writes synchronously, so the value is stored before onSave runs; an
                    // empty field is stored as an empty string.
                    editor.commit();
                    // The dialog is not dismissed here.
                    listener.onSave(nameString, serverAddressString);
                    break;
            }
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_loginsettting);
		saveView = findViewById(R.id.setting_save_tv);
		// The cast assumes the application class is MyApplication.
		app=(MyApplication) activity.getApplication();
		dismissView = findViewById(R.id.loginsetting_dismiss_tv);
		dismissView.setOnClickListener(this);
		nameEditText = findViewById(R.id.setting_name_et);
		serverAddressEditText = findViewById(R.id.setting_serveraddress_et);
		SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		String terminalName = preferences.getString("terminalname","");
		String serverAddress = app.getServerUrl();
		// An unset name defaults to Build.MODEL; this default is only shown in the field, not
		// written here.
		if(terminalName.equals("")){
			terminalName= Build.MODEL;
		}
        nameEditText.setText(terminalName);
        serverAddressEditText.setText(serverAddress);
		saveView.setOnClickListener(this);
		// Non-cancelable; onStart sets this again on every start.
		setCancelable(false);

		grpcEditText = findViewById(R.id.setting_grpcadress_et);
		String grpcAddress = preferences.getString("grpcaddress","");
		// When nothing is stored the field keeps whatever the layout defines.
		if(!grpcAddress.equals("")){
			grpcEditText.setText(grpcAddress);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setCancelable(false);
	}

}
