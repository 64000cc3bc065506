/*
 * Fixes the startup order for subclass screens: onCreate sets the layout the subclass names, then
 * runs the view, listener and data hooks in turn; showToast wraps ToastUtils.
 */
package obmetor.record.launcher.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import obmetor.record.launcher.util.ToastUtils;

public abstract class BaseActivity extends AppCompatActivity {
    //单独toast信息
    public void showToast(String s) {
        ToastUtils.showToast(this, s);
    }

    public abstract int getLayoutId();

    //初始化控件
    public void initViews() {
    }

    //初始化监听
    public void initListeners() {
    }

    //初始化数据等
    public void initData() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews so its view lookups succeed.
        setContentView(getLayoutId());
        initViews();
        initListeners();
        initData();
    }
}
