package obmetor.record.launcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;

/**
 * A text field whose adapter's entries drop down when it is tapped; picking one puts it into the
 * field.
 */
public class DropEditText extends AutoCompleteTextView {

    public DropEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getAdapter() != null) {
                    showDropDown();
                }
            }
        });
    }
}
