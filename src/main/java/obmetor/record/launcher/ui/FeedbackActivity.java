/*
 * Collects a feedback form with a category, a description of up to 500 characters and an 11-digit
 * phone number, and posts it to the server. The category buttons and the back and submit buttons
 * all route through onViewClicked. Two text watchers copy the description and phone text into
 * fields. The same four-part completeness test recolours the submit button after every click and
 * every edit, while submission itself re-validates and then calls sendFeedback. ButterKnife
 * binding in onCreate has to happen before the watchers are attached, and onDestroy releases it.
 */
package obmetor.record.launcher.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import obmetor.record.launcher.base.MyApplication;
import obmetor.record.recordpen.R;

/**
 * 用户反馈界面
 */

public class FeedbackActivity extends AppCompatActivity {

    @BindView(R.id.submit)
    public TextView submit;
    @BindView(R.id.describe)
    public TextView describeView;
    @BindView(R.id.phone)
    public TextView phoneView;
    @BindView(R.id.words)
    public TextView words;


    /**
     * Form state mirrored from the views: the text watchers fill describeText and phoneText, the
     * category clicks fill feedbackType, and wordCount holds the description's character count.
     * All start empty or zero, so the submit button starts grey until each part is filled.
     */
    private String feedbackType = "";
    private String describeText = "";
    private String phoneText = "";
    private int wordCount = 0;

    private Unbinder unbinder;

    /**
     * Handles the six category buttons, back and submit in one switch, then always falls through
     * to the submit-colour refresh below.
     */
    @OnClick({R.id.r1, R.id.r2, R.id.r3, R.id.r4, R.id.r5, R.id.r6, R.id.back_btn, R.id.submit})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.r1:
                typeIndex = 1;
                feedbackType = "硬件故障";
                break;
            case R.id.r2:
                typeIndex = 2;
                feedbackType = "找不到/连不上笔";
                break;
            case R.id.r3:
                typeIndex = 3;
                feedbackType = "录音速记";
                break;
            case R.id.r4:
                typeIndex = 4;
                feedbackType = "同声传译";
                break;
            case R.id.r5:
                typeIndex = 5;
                feedbackType = "对话翻译";
                break;
            case R.id.r6:
                typeIndex = 6;
                feedbackType = "其他";
                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.submit:
                // Phone is checked first, so a non-empty number of the wrong length gets its own
                // message. For example, "1380013800" (10 chars) hits this branch, while an empty
                // phone falls to the next branch instead.
                if (phoneText.length() > 0 && phoneText.length() != 11) {
                    Toast.makeText(FeedbackActivity.this, "手机号格式不对", Toast.LENGTH_SHORT).show();
                } else if (describeText.length() <= 0
                        || phoneText.length() <= 0
                        || feedbackType.length() <= 0
                        || wordCount > 500) {
                    Toast.makeText(FeedbackActivity.this, "请先完善信息", Toast.LENGTH_SHORT).show();
                } else {
                    sendFeedback();
                }
                break;
        }
        // Runs after every click, so choosing a category can turn the button to the enabled colour
        // once description and phone are already filled.
        if (describeText.length() > 0 && phoneText.length() > 0 && feedbackType.length() > 0 && wordCount <= 500) {
            submit.setTextColor(getResources().getColor(R.color.submit_text_true));
        } else {
            submit.setTextColor(getResources().getColor(R.color.submit_text_false));
        }

    }

    /**
     * 提交反馈信息
     */
    private void sendFeedback() {
        // The user id sent to the server is the application's recording name, and the base URL and
        // token also come from MyApplication.
        final MyApplication myApplication = (MyApplication) getApplication();
        String userId = myApplication.getRecordingName();
        OkHttpClient client = new OkHttpClient();
        String url = myApplication.getWebUrl() + "/example_api/sendSuggestions";
        Log.e("aaaaa", url);
        FormBody formBody = new FormBody.Builder()
                .add("token", myApplication.getWebToken())
                .add("user_id", userId)
                .add("type", feedbackType)
                .add("describe", describeText)
                .add("phone", phoneText)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        // OkHttp runs these callbacks on a background thread, so every toast and finish() is
        // posted back with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                FeedbackActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(FeedbackActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The response is expected to look like {"data":{"status":...}}, and a status of 1
                // means success. Any other value shows the failure toast and leaves the form open
                // for another try.
                String responseData = response.body().string();
                try {
                    JSONObject res = new JSONObject(responseData);
                    final int status = res.getJSONObject("data").getInt("status");
                    FeedbackActivity.this.runOnUiThread(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (status == 1) {
                                Toast.makeText(FeedbackActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(FeedbackActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }));
                } catch (JSONException e) {
                    // Malformed JSON or a missing data/status key only prints the stack trace. The
                    // user then sees no toast and the screen stays open.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Position 1 to 6 of the chosen category button, and -1 until one is picked.
     */
    private int typeIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flags and the no-title request are applied before setContentView, because
        // requesting a window feature after content is set throws.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_feedback);
        // Binding fills describeView, phoneView, words and submit, so it must precede the listener
        // setup below, which dereferences them.
        unbinder = ButterKnife.bind(this);
        describeView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The count is UTF-16 chars, not words. A 501-char description turns the counter
                // red and keeps submit grey.
                describeText = editable.toString();
                wordCount = describeText.length();
                words.setText(wordCount + "");
                if (wordCount > 500) {
                    words.setTextColor(getResources().getColor(R.color.red));
                } else {
                    words.setTextColor(getResources().getColor(R.color.font_color_black));
                }
                if (describeText.length() > 0 && phoneText.length() > 0 && feedbackType.length() > 0 && wordCount <= 500) {
                    submit.setTextColor(getResources().getColor(R.color.submit_text_true));
                } else {
                    submit.setTextColor(getResources().getColor(R.color.submit_text_false));
                }
            }
        });
        phoneView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // No length check happens here; the 11-digit rule is enforced only when submit is
                // pressed.
                phoneText = editable.toString();
                if (describeText.length() > 0 && phoneText.length() > 0 && feedbackType.length() > 0 && wordCount <= 500) {
                    submit.setTextColor(getResources().getColor(R.color.submit_text_true));
                } else {
                    submit.setTextColor(getResources().getColor(R.color.submit_text_false));
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the bound view fields and click listeners. A second call would throw.
        unbinder.unbind();
    }
}
