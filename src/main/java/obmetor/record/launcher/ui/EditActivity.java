/*
 * Edits either a recording's title or one text section of it, chosen by the "position" extra: "-1"
 * means the title, and any other value is parsed as an index into the sections stored in the
 * bean's Chinese text. Finishing a title edit saves it locally through MeetingDao and posts it to
 * the web server; the screen closes with the updated bean only on a "200" reply code. Finishing a
 * section edit rewrites that section's txt, stores all sections back as Gson JSON, marks the
 * record edited with the current time and returns the bean at once. Cancel closes the screen
 * without setting a result.
 */
package obmetor.record.launcher.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.Gson;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.bean.AudiosectionBean;
import obmetor.record.launcher.bean.MeetingBean;
import obmetor.record.launcher.util.MeetingDao;
import obmetor.record.recordpen.R;

public class EditActivity extends Activity implements View.OnClickListener{
    private TextView cancelButton;
    private TextView finishButton;
    private EditText editText;
    /**
     * "-1" selects the title; any other value is parsed as an index into the sections.
     */
    private String position;
    private int index;
    private MeetingBean meetingBean;
    private ArrayList<String> chineseList;
    private ArrayList<AudiosectionBean> sections;

    private MyApplication app ;

    private void initViews() {
        app = (MyApplication) getApplication();
        chineseList = new ArrayList<>();
        cancelButton = findViewById(R.id.edit_cancle);
        finishButton = findViewById(R.id.edit_finish);
        editText = findViewById(R.id.edit_et);
        cancelButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        Intent intent = getIntent();
        position = intent.getStringExtra("position");
        index = getIntent().getIntExtra("num",0);
        // The bean passed under "meetingbean" must be present, since both branches read from it.
        meetingBean = (MeetingBean) getIntent().getExtras().get("meetingbean");
        if("-1".equals(position)){
            editText.setText(meetingBean.getTitle());
        }else{
            try{
                sections = new ArrayList<>();
                String chineseText = meetingBean.getChinesetext();
                // Expects an array of objects, each with txt, starttime, endtime and speaker. A
                // missing key stays missing (null), so the section is saved back as it was.
                JSONArray cArr = new JSONArray(chineseText);
                for(int i = 0 ;i<cArr.length();i++){
                    JSONObject o = (JSONObject) cArr.get(i);
                    AudiosectionBean bean = new AudiosectionBean();
                    String txt = o.optString("txt", null);
                    String starttime = o.optString("starttime", null);
                    String endtime = o.optString("endtime", null);
                    String speaker = o.optString("speaker", null);
                    bean.setTxt(txt);
                    bean.setStarttime(starttime);
                    bean.setEndtime(endtime);
                    bean.setSpeaker(speaker);
                    sections.add(bean);
                    chineseList.add(txt);
                }
                // For example, position "2" shows the third section's text.
                editText.setText(chineseList.get(Integer.parseInt(position)));
            }catch(JSONException e){
                e.printStackTrace();
            }

        }
        // Puts the cursor after the loaded text.
        editText.setSelection(editText.getText().length());

    }
    /**
     * Formats the edit time passed to updateIsEdit.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    private void uploadTitle(final String title){
        OkHttpClient client = new OkHttpClient();
        // The new title is posted as form fields along with the login token and the record's file
        // id.
        String requestUrl = app.getWebUrl() + "/huisheng_api/front/updateFileInfo";
        FormBody body = new FormBody.Builder()
                .add("token", app.getWebToken())
                .add("title", title)
                .add("id", meetingBean.getFileid())
                .build();
        final Request request = new Request.Builder().url(requestUrl).post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EditActivity.this,"提交服务器失败",Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String responseString = response.body().string();
                    JSONObject reply = new JSONObject(responseString);
                    // Only a "200" code returns the updated bean and closes the screen.
                    if(reply.getString("code").equals("200")){
                        Intent intent = new Intent();
                        intent.putExtra("meetingbean",meetingBean);
                        setResult(RESULT_OK,intent);
                        finish();
                    }else{
                        // The server's error text is shown on the main thread, since this callback
                        // runs off it.
                        final String error = reply.getString("error");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(EditActivity.this,error,Toast.LENGTH_LONG).show();

                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Cancel falls through to finish below, which closes the screen with no result set.
            case R.id.edit_cancle:
                break;
            case R.id.edit_finish:
                if("-1".equals(position)){
                    String text = editText.getText().toString();
                    MeetingDao dao = new MeetingDao(this);
                    meetingBean.setTitle(text);
                    dao.updateTitle(meetingBean);
                    // The local title is saved at once. The return skips the finish below, so the
                    // screen closes only when uploadTitle gets a success reply.
                    uploadTitle(text);
                    return;
                }else{
                    String text = editText.getText().toString();
                    MeetingDao dao = new MeetingDao(this);
                    // The chosen section's txt is replaced, and the whole list is then serialised
                    // back, keeping the other sections and their fields.
                    AudiosectionBean audiosectionBean = sections.get(Integer.parseInt(position));
                    audiosectionBean.setTxt(text);
                    sections.set(Integer.parseInt(position),audiosectionBean);
                    Gson gson = new Gson();
                    String json = gson.toJson(sections);
                    meetingBean.setChinesetext(json);
                    dao.updateChineseText(meetingBean);
                    // Records the edit by passing the current stamp and the record's .pcm path.
                    dao.updateIsEdit(dateFormat.format(new Date()),meetingBean.getPath());
                }
                // The caller gets the updated bean before finish closes the screen.
                Intent intentResult = new Intent();
                intentResult.putExtra("meetingbean",meetingBean);
                setResult(RESULT_OK,intentResult);
                break;
            default:
                // Other views leave the screen open.
                return;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        initViews();
    }
}
