/*
 * Wires FeedbackActivity to its layout. It looks up each required view by id in the source view,
 * fills the activity's four TextView fields, and gives submit, the six category buttons and back a
 * debouncing click listener that forwards to onViewClicked. The views that received listeners are
 * kept in fields so that unbind can detach them, and unbind clears both the activity fields and
 * the listeners exactly once.
 */
package obmetor.record.launcher.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import obmetor.record.recordpen.R;

public class FeedbackActivity_ViewBinding<T extends FeedbackActivity> implements Unbinder {
    protected T target;
    /**
     * References kept only so unbind can remove the click listeners it attached.
     */
    private View viewSubmit;
    private View viewR1;
    private View viewR2;
    private View viewR3;
    private View viewR4;
    private View viewR5;
    private View viewR6;
    private View viewBackBtn;

    /**
     * Each findRequired call fails with the quoted description if the layout lacks that id or the
     * view has the wrong type, so a renamed id surfaces here at bind time.
     */
    public FeedbackActivity_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // Submit is both a bound field and a click target, so it is found once and reused for the
        // listener.
        view = Utils.findRequiredView(source, R.id.submit, "field 'submit' and method 'onViewClicked'");
        target.submit = Utils.castView(view, R.id.submit, "field 'submit'", TextView.class);
        viewSubmit = view;
        // DebouncingOnClickListener drops a click that arrives while a previous debounced click is
        // still being handled, so a double tap on submit does not send twice in the same burst.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        // These three views are only read or written by the activity and get no click handling.
        target.describeView = Utils.findRequiredViewAsType(source, R.id.describe, "field 'describeView'", TextView.class);
        target.phoneView = Utils.findRequiredViewAsType(source, R.id.phone, "field 'phoneView'", TextView.class);
        target.words = Utils.findRequiredViewAsType(source, R.id.words, "field 'words'", TextView.class);
        // The category and back buttons are click targets only, so no activity field receives
        // them.
        view = Utils.findRequiredView(source, R.id.r1, "method 'onViewClicked'");
        viewR1 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.r2, "method 'onViewClicked'");
        viewR2 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.r3, "method 'onViewClicked'");
        viewR3 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.r4, "method 'onViewClicked'");
        viewR4 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.r5, "method 'onViewClicked'");
        viewR5 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.r6, "method 'onViewClicked'");
        viewR6 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.back_btn, "method 'onViewClicked'");
        viewBackBtn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
    }

    @Override
    public void unbind() {
        // The target is read into a local and nulled last, so a repeated unbind call is detected
        // by the null check.
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Nulling the activity fields stops the activity from holding destroyed views after
        // onDestroy.
        target.submit = null;
        target.describeView = null;
        target.phoneView = null;
        target.words = null;

        // Removing listeners breaks the view-to-activity reference held by each anonymous
        // listener.
        viewSubmit.setOnClickListener(null);
        viewSubmit = null;
        viewR1.setOnClickListener(null);
        viewR1 = null;
        viewR2.setOnClickListener(null);
        viewR2 = null;
        viewR3.setOnClickListener(null);
        viewR3 = null;
        viewR4.setOnClickListener(null);
        viewR4 = null;
        viewR5.setOnClickListener(null);
        viewR5 = null;
        viewR6.setOnClickListener(null);
        viewR6 = null;
        viewBackBtn.setOnClickListener(null);
        viewBackBtn = null;

        this.target = null;
    }
}
