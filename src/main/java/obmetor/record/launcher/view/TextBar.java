package obmetor.record.launcher.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import obmetor.record.recordpen.R;

/**
 * A settings row: the android:text given in XML as its title, and a red dot (@id/redstar, hidden
 * until the caller shows it).
 */
public class TextBar extends LinearLayout {

    public TextBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_text_bar, this, true);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        ((TextView) findViewById(R.id.text_bar_title)).setText(a.getText(0));
        a.recycle();
    }
}
