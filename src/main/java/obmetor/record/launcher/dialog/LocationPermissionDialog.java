/*
 * Offers to open the system location settings, shown as a full-width panel anchored at the bottom
 * of the screen. Cancel only dismisses, while ensure dismisses first and then starts the settings
 * screen from the stored activity. The views are wired in onCreate, and the window layout is
 * applied in onStart on each show.
 */
package obmetor.record.launcher.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import obmetor.record.recordpen.R;

public class LocationPermissionDialog extends Dialog implements View.OnClickListener {
    private final Activity activity;
    private TextView ensureView;
    private TextView cancelView;

    /**
     * Uses the default dialog theme, unlike the other dialogs here that pass a custom style.
     */
    public LocationPermissionDialog(Context context, Activity activity) {
        super(context);
        this.activity=activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_cancle:
                this.dismiss();
                break;
            case R.id.tv_ensure:
                this.dismiss();
                // This action opens the platform screen for location settings; no result comes
                // back to this dialog.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivity(intent);
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_location);
        ensureView = findViewById(R.id.tv_ensure);
        cancelView = findViewById(R.id.tv_cancle);
        cancelView.setOnClickListener(this);
        ensureView.setOnClickListener(this);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Set on each start rather than in onCreate; back and outside touches cannot close it.
        setCancelable(false);
        Window window = getWindow();
        window.getDecorView().setBackgroundColor(Color.WHITE);
        window.getDecorView().setTranslationY(-50);
        window.getDecorView().setPadding(10,0,10,0);
        // This drawable replaces the white color set three lines above as the decor background.
        window.getDecorView().setBackgroundResource(R.drawable.login_layout);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        // With bottom gravity, y is an offset up from the bottom edge, here 16 pixels.
        lp.y = 16; //与底部的距离
        //必须保证horizontalMargin=0.0f, 以使控件全屏
        lp.horizontalMargin = 0.0f;
        window.setAttributes(lp);
        // Applied after setAttributes, so the window ends up bottom-aligned with the full width
        // set above.
        window.setGravity(Gravity.BOTTOM);//显示在底部
    }
}
