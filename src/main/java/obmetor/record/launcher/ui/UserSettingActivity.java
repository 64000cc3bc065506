/*
 * Shows the logged-in name and lets the user change the password and phone number on the server.
 * The password dialog calls back onPasswordChange, which checks the three inputs and calls
 * requestPasswordChange; its OkHttp callbacks show results through runOnUiThread. The phone is
 * edited in place and sent only from onStop, when the text differs from originalPhone and has 11
 * characters. updatePhone's reply and the length error reach SettingHandler as what codes 1, 2 and
 * 3. The back arrow and the back key both finish this screen and open MainActivity with type
 * "mine".
 */
package obmetor.record.launcher.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

import org.json.JSONException;
import org.json.JSONObject;

import obmetor.record.launcher.dialog.ChangePasswordDialog;
import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.util.UserPrefs;
import obmetor.record.recordpen.R;

public class UserSettingActivity extends BaseActivity implements View.OnClickListener,ChangePasswordDialog.OnPasswordChangeListener {
    private TextView nameText;
    private LinearLayout changePasswordLayout;
    private ImageView backIcon;
    private MyApplication app;
    /**
     * Latest dialog opened; the success callback dismisses it.
     */
    private ChangePasswordDialog passwordDialog;
    /**
     * Phone as last known to be saved; onStop compares the edit against it.
     */
    private String originalPhone;
    private EditText phoneEdit;
    private SettingHandler settingHandler;






    /**
     * pwdNew2 is not sent, because onPasswordChange has already checked that it matches.
     */
    private void requestPasswordChange(String pwd,String pwdNew,String pwdNew2){
        String url=app.getWebUrl()+"/huisheng_api/front/changePassword";
        OkHttpClient client=new OkHttpClient();
        FormBody formBody=new FormBody
                .Builder()
                .add("token",app.getWebToken())
                .add("old_pwd",pwd)
                .add("new_pwd",pwdNew)
                .add("uid",app.getRecordingName())
                .build();
        Request request=new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback(){

            @Override
            public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
                // Runs on an OkHttp thread; any HTTP status lands here and is parsed as JSON.
                String reply=response.body().string();
                Log.e("zxcv","success");
                JSONObject object=null;
                try {
                    object = new JSONObject(reply);
                    String code=object.getString("code");
                    if(code.equals("200")){
                        JSONObject data=object.getJSONObject("data");
                        // A successful change returns a new token, which replaces the old one in
                        // the application and UserPrefs so later requests use it.
                        String token=data.getString("token");
                        app.setWebToken(token);
                        UserPrefs.getInstance().setTokenId(UserSettingActivity.this, token);
                        // This is the same package-named file and password key that
                        // UserImformationActivity writes, with the value passed through
                        // LoginActivity.sealPassword.
                        SharedPreferences prefs=getSharedPreferences(getPackageName(), MODE_PRIVATE);
                        SharedPreferences.Editor editor=prefs.edit();
                        editor.putString("password", LoginActivity.sealPassword(pwdNew));
                        editor.commit();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(UserSettingActivity.this, "密码修改成功", Toast.LENGTH_LONG).show();
                                // The dialog is dismissed only on success, so after an error the
                                // user can edit and retry.
                                passwordDialog.dismiss();
                            }
                        });
                    }else {
                        // Other codes show the server's error text; if that key is missing, the
                        // JSONException is only logged.
                        String error=object.getString("error");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(UserSettingActivity.this, error, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // The toast is posted to the UI thread because this callback runs on an OkHttp
                // thread.
                runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UserSettingActivity.this, "密码修改失败", Toast.LENGTH_LONG).show();
                    }
                }));
            }
        });
    }

    @Override
    public void onPasswordChange(String pwd,String pwdNew,String pwdNew2) {
        String error;
        // Example: old "a", new "b1" and repeat "b2" pass the empty check but fail the match, so a
        // toast appears and no request is sent.
        if(pwd.equals("")||pwdNew.equals("")||pwdNew2.equals("")){
            error="密码不能填写为空";
            Toast.makeText(UserSettingActivity.this, error, Toast.LENGTH_LONG).show();
        }else {
            if(pwdNew.equals(pwdNew2)){
                requestPasswordChange(pwd,pwdNew,pwdNew2);
            }else {
                error="两次密码输入不一致";
                Toast.makeText(UserSettingActivity.this, error, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_usersetting;
    }

    @Override
    public void initViews() {
        nameText= findViewById(R.id.user_name);
        changePasswordLayout= findViewById(R.id.ll_changepassword);
        phoneEdit = findViewById(R.id.et_phone);
        backIcon= findViewById(R.id.back_iv);
        phoneEdit.clearFocus();
        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // Puts the cursor after the last character; for example, an 11-digit number
                    // gives selection 11.
                    phoneEdit.setSelection(phoneEdit.getText().length());
                }
            }
        });
    }

    @Override
    public void initListeners() {
        changePasswordLayout.setOnClickListener(this);
        backIcon.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // The base hook is empty, so this call does nothing beyond keeping the chain.
        super.initData();
        app= (MyApplication) getApplication();
        // Built on the UI thread, so its toasts run there even when sent from network callbacks.
        settingHandler=new SettingHandler(this);
        nameText.setText(app.getLoginName());
        // The saved phone is both shown and kept as the baseline for the onStop check.
        originalPhone = UserPrefs.getInstance().getPhoneNum(this);
        phoneEdit.setText(originalPhone);
    }

    @Override
    public void onBackPressed() {
        // The back key leaves this screen and opens MainActivity with the extra type set to mine,
        // the same as the back arrow.
        finish();
        Intent intent=new Intent(UserSettingActivity.this,MainActivity.class);
        intent.putExtra("type","mine");
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_changepassword:
                // A new dialog is made on each click; this activity is both its context and its
                // listener.
                passwordDialog=new ChangePasswordDialog(this,this);
                passwordDialog.setOnPasswordChangeListener(this);
                passwordDialog.show();
                break;
            case R.id.back_iv:
                finish();
                Intent intent=new Intent(UserSettingActivity.this,MainActivity.class);
                intent.putExtra("type","mine");
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onStop() {
        // Phone edits are sent when the screen stops, not from a button: unchanged text does
        // nothing, "1380000" (7 characters) gives the what=3 format toast, and 11 characters
        // trigger updatePhone.
        super.onStop();
        String phone = phoneEdit.getText().toString();
        if(!phone.equals(originalPhone)) {
            if(phone.length()==11){
                updatePhone();
            }else {
                settingHandler.sendEmptyMessage(3);
            }
        }
    }

    private void updatePhone() {
        String url=app.getWebUrl()+"/huisheng_api/front/changeUserInfo";
        OkHttpClient client=new OkHttpClient();
        // Captured when the request is built, so success records the number that was actually
        // sent.
        final String phone=phoneEdit.getText().toString();
        FormBody formBody=new FormBody
                .Builder()
                .add("token",app.getWebToken())
                .add("phone",phone)
                .add("uid",app.getRecordingName())
                .build();
        Request request=new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback(){
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is only logged; originalPhone stays, so the next onStop
                // retries if the text still differs.
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
        String reply=response.body().string();
        Log.e("zxcv","success"+reply);
        JSONObject object;
        try {
            object = new JSONObject(reply);
            String code=object.getString("code");
            if(code.equals("200")){
                // Saving locally and moving originalPhone prevent a repeat request on the next
                // onStop.
                UserPrefs.getInstance().setPhoneNum(UserSettingActivity.this,phone);
                originalPhone = phone;
                settingHandler.sendEmptyMessage(1);
            }
            else {
                String error=object.getString("error");
                // The server's error text rides in obj with what=2 and is toasted on the UI
                // thread.
                Message message=new Message();
                    message.obj=error;
                    message.what=2;
                    settingHandler.sendMessage(message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    });
    }

    /**
     * Maps message codes to toasts: 1 is success, 2 is the server error text from obj, 3 is a bad
     * length; other codes are ignored.
     */
    private class SettingHandler extends Handler{
        private final UserSettingActivity activity;

        public SettingHandler(UserSettingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            if(activity!=null){
                String error;
                switch (msg.what){
                    case 1:
                        Toast.makeText(UserSettingActivity.this,"电话修改成功", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        error= (String) msg.obj;
                        Toast.makeText(UserSettingActivity.this, error, Toast.LENGTH_LONG).show();
                        break;
                    case 3:
                        Toast.makeText(UserSettingActivity.this,"电话格式错误，修改失败", Toast.LENGTH_LONG).show();
                        break;

                }
            }
        }
    }
}
