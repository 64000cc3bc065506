/*
 * Lets the user pick one of three font sizes from radio buttons in a full-width panel at the
 * bottom of the screen. Each button click passes a size key to the listener: "reduction", "normal"
 * or "enlarge". The dialog neither dismisses itself nor sets which radio starts checked, so the
 * caller handles both.
 */
package obmetor.record.launcher.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;

import obmetor.record.recordpen.R;

/**
 * 字体大小对话框
 */
public class TypefaceDialog extends Dialog implements View.OnClickListener {

    public interface TypefaceListener{
       void onSelect(String size);
    }

    private final Activity activity;
    private RadioButton reductionRadio;
    private RadioButton fontRadio;
    private RadioButton enlargeRadio;
    private TypefaceListener listener;

    public TypefaceDialog(Context context, Activity activity) {
        super(context, R.style.customLoadingDialog);
        this.activity=activity;
    }

    /**
     * Called from onCreate after setContentView; a null window or null attributes skip the change.
     * WRAP_CONTENT keeps the panel only as tall as its content.
     */
    private void setFullWidthBottom() {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            if (params != null) {
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.gravity = Gravity.BOTTOM;
                window.setAttributes(params);
            }
        }
    }

    public void setListener(TypefaceListener listener){
        this.listener=listener;
    }
    @Override
    public void onClick(View v) {
        String size="normal";
        // Without a listener, a click only changes which radio button is checked.
        if(listener!=null){
            switch (v.getId()){
                // Each id maps to a fixed key, so the listener compares strings, not view ids.
                case R.id.rb_reductionfont:
                    size = "reduction";
                    listener.onSelect(size);
                    break;
                case R.id.rb_font:
                    size = "normal";
                    listener.onSelect(size);
                    break;
                case R.id.rb_renlaragementfont:
                    size = "enlarge";
                    listener.onSelect(size);
                    break;
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_typeface);
        // The window layout is applied in onCreate here, unlike the dialogs that set it in
        // onStart; the transparent background is still set in onStart.
        setFullWidthBottom();
        reductionRadio=findViewById(R.id.rb_reductionfont);
        fontRadio=findViewById(R.id.rb_font);
        enlargeRadio=findViewById(R.id.rb_renlaragementfont);
        enlargeRadio.setOnClickListener(this);
        fontRadio.setOnClickListener(this);
        reductionRadio.setOnClickListener(this);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Cancel is left enabled, so back or an outside touch can close this dialog.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

}
