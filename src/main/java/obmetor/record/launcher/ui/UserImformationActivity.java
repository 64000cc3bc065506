/*
 * Lets the user create an account bound to this device's sn and posts it to the server's
 * detailInfo endpoint. The ensure button calls register(), which checks the fields and enqueues an
 * OkHttp POST. The reply arrives on a background thread and is passed as a what=1 message to
 * RegisterHandler, which parses it on the UI thread. On code 200 the handler stores the returned
 * ids and token in UserPrefs and the application object, saves the username and sealed password in
 * the package-named preferences, and opens HomePageActivity. register() must run first, because
 * the handler reads the username, password and prefs fields that it sets.
 */
package obmetor.record.launcher.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.bean.SceneBean;
import obmetor.record.launcher.util.UserPrefs;
import obmetor.record.launcher.view.DropEditText;
import obmetor.record.recordpen.R;

public class UserImformationActivity extends BaseActivity implements View.OnClickListener {
    private EditText usernameInput,passwordInput,nameInput,phoneInput;
    private Button resetButton, ensureButton;
    private MyApplication app;
    private DropEditText sceneInput;
    /**
     * Scene list taken from the application in initData; its names fill the drop-down.
     */
    private ArrayList<SceneBean> scenes;
    private RegisterHandler registerHandler;
    /**
     * Opened in register() only when a request is sent; the handler writes the login to it.
     */
    private SharedPreferences prefs;
    /**
     * Set by register() and read later by RegisterHandler when it saves the login on success.
     */
    private String username,password;


    /**
     * Reads all inputs, rejects empty required fields and sends the registration request; the
     * nickname is not checked, so it may be empty.
     */
    private void register(){
        username=usernameInput.getText().toString();
        password=passwordInput.getText().toString();
        String name=nameInput.getText().toString();
        String phone=phoneInput.getText().toString();
        String scene=sceneInput.getText().toString();
        try {
                if(username.equals("")||password.equals("")||phone.equals("")||scene.equals("")){
                    Toast.makeText(this, "必填信息不能为空", Toast.LENGTH_LONG).show();
                }else{
                    Log.e("getUsername",app.getUsername());
                    Log.e("getUsernamezz",name);
                    // The sn sent below is the current login name, so the new username must differ
                    // from it; for example, leaving the prefilled username unchanged ends in the
                    // change-account toast and sends no request.
                    if(!username.equals(app.getLoginName())){
                        prefs=getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
                        String url=app.getWebUrl()+"/huisheng_api/detailInfo";
                        OkHttpClient client=new OkHttpClient();
                        FormBody formBody=new FormBody
                                .Builder()
                                .add("nickname",name)
                                .add("phone",phone)
                                .add("username",username)
                                .add("password",password)
                                .add("sn",app.getLoginName())
                                .build();
                        Request request=new Request.Builder()
                                .url(url)
                                .post(formBody)
                                .build();
                        // enqueue runs the call on OkHttp's threads, so both callbacks below run
                        // off the UI thread.
                        client.newCall(request).enqueue(new Callback(){

                            @Override
                            public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
                                // Any HTTP status reaches here; the body is read in full and
                                // handed to the handler unparsed, because JSON handling and toasts
                                // happen on the UI thread.
                                String reply=response.body().string();
                                Log.e("aaa","success");
                                Message message=new Message();
                                message.what=1;
                                message.obj=reply;
                                registerHandler.sendMessage(message);
                            }

                            @Override
                            public void onFailure(Call call, IOException e) {
                                e.printStackTrace();
                                Log.e("aaaaa",e.toString());
                                // Toasts need the UI thread, hence runOnUiThread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(UserImformationActivity.this, "注册失败，请检查网络后重试", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
                    }else {
                        Log.e("getUsername",app.getUsername()+".");
                        Toast.makeText(this, "请修改账号", Toast.LENGTH_LONG).show();
                    }
                }
        }catch (IllegalArgumentException e){
            // Request.Builder.url throws IllegalArgumentException for a malformed server address,
            // which lands here.
            Toast.makeText(this, "服务器地址格式错误", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Inner handler built in initData on the UI thread, so its messages are handled there; it
     * reads the activity's username, password and prefs fields directly.
     */
    private class RegisterHandler extends Handler{
        private final UserImformationActivity activity;

        public RegisterHandler(UserImformationActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Only what=1 replies from register() are processed.
            if(activity!=null&&msg.what==1){
                String reply= (String) msg.obj;
                try {
                    JSONObject object=new JSONObject(reply);
                    String code=object.getString("code");
                    // code is compared as a string; codes not listed fall through with no
                    // feedback.
                    switch (code){
                        case "200":
                            JSONObject data=object.getJSONObject("data");
                            String userId=data.getString("userId");
                            String userName=data.getString("username");
                            String deviceId=data.getString("device_id");
                            String token=data.getString("token");
                            // Persists the session for later screens; the phone and scene come
                            // from the current inputs, not from the reply.
                            UserPrefs.getInstance().setTokenId(activity,token);
                            UserPrefs.getInstance().setUserId(activity,userId);
                            UserPrefs.getInstance().setDeviceId(activity,deviceId);
                            UserPrefs.getInstance().setPhoneNum(activity,activity.phoneInput.getText().toString());
                            UserPrefs.getInstance().setScene(activity,activity.sceneInput.getText().toString());
                            // userId becomes the recording name and deviceId the device name; the
                            // returned username replaces the login name.
                            app.setRecordingName(userId);
                            app.setWebToken(token);
                            app.setDeviceName(deviceId);
                            app.setLoginName(userName);
                            // prefs was opened in register() before the request, so it is set by
                            // the time a reply arrives.
                            SharedPreferences.Editor editor=prefs.edit();
                            editor.putString("username", username);
                            editor.putString("password", LoginActivity.sealPassword(password));
                            // commit writes synchronously, so the saved login is on disk before
                            // the next screen starts.
                            editor.commit();
                            Intent intent = new Intent(UserImformationActivity.this, HomePageActivity.class);
                            startActivity(intent);
                            // Finishing keeps the back key from returning to this form.
                            finish();
                            break;
                        case "404":
                            Toast.makeText(activity, "用户名已存在", Toast.LENGTH_LONG).show();
                            break;
                        case "405":
                            Toast.makeText(activity, "sn号不存在", Toast.LENGTH_LONG).show();
                            break;
                        case "406":
                            Toast.makeText(activity, "sn号已经绑定用户", Toast.LENGTH_LONG).show();
                            break;
                        case "403":
                            Toast.makeText(activity, "手机格式错误", Toast.LENGTH_LONG).show();
                            break;
                        case "402":
                            Toast.makeText(activity, "密码格式错误", Toast.LENGTH_LONG).show();
                            break;
                        case "401":
                            Toast.makeText(activity, "用户名格式错误", Toast.LENGTH_LONG).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reset:
                // Reset restores the values prefilled in initData and clears the other fields.
                usernameInput.setText(app.getLoginName());
                passwordInput.setText(app.getSessionId());
                nameInput.setText("");
                phoneInput.setText("");
                sceneInput.setText("");
                break;
            case R.id.btn_ensure:
                register();
                break;
            default:
                break;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_userimformation;
    }

    @Override
    public void initViews() {
        usernameInput = findViewById(R.id.user_username_et);
        passwordInput = findViewById(R.id.user_password_et);
        nameInput = findViewById(R.id.user_name_et);
        phoneInput = findViewById(R.id.user_phonenum_et);
        sceneInput = findViewById(R.id.et_scene);
        resetButton = findViewById(R.id.btn_reset);
        ensureButton = findViewById(R.id.btn_ensure);
    }

    @Override
    public void initListeners() {
        ensureButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        // Making the scene field unfocusable stops typing, so its value comes from the drop-down
        // list.
        sceneInput.setFocusable(false);
        sceneInput.setFocusableInTouchMode(false);
    }

    @Override
    public void initData() {
        // Created before any request can be sent, so register's callback always has a handler.
        registerHandler=new RegisterHandler(this);
        app=(MyApplication)getApplication();
        usernameInput.setText(app.getLoginName());
        // The password field starts with the application's session id.
        passwordInput.setText(app.getSessionId());
        scenes=app.getScenes();
        // Example: scenes named A and B give data {"A","B"} and the field shows A; an empty list
        // leaves the field blank, and register then rejects the form as missing a required field.
        String[] data=new String[scenes.size()];
        for (int i = 0; i < scenes.size(); i++) {
            data[i]=scenes.get(i).getName();
        }
        if (data.length > 0) sceneInput.setText(data[0]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, data);
        sceneInput.setAdapter(adapter);
        sceneInput.setBackgroundResource(R.drawable.login_edittext);
    }
}
