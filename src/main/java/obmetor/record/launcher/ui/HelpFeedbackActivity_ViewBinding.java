/*
 * Connects and disconnects the help screen's click listeners for ButterKnife. The constructor
 * finds use_tips, product_repair, feedback and back_btn under source, throwing if any is missing,
 * and gives each a debouncing listener that passes the clicked view on. unbind clears every
 * listener and field, then target, so calling it twice throws IllegalStateException.
 */
package obmetor.record.launcher.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import obmetor.record.recordpen.R;

/**
 * Routes clicks on the four help-menu views to HelpFeedbackActivity.onViewClicked, which switches on
 * the view id.
 */
public class HelpFeedbackActivity_ViewBinding<T extends HelpFeedbackActivity> implements Unbinder {
    /**
     * Cleared last in unbind, which uses it to detect a second call.
     */
    protected T target;


    private View feedbackView;

    private View productRepairView;
    private View useTipsView;
    private View backView;

    public HelpFeedbackActivity_ViewBinding(T target, View source) {
        this.target = target;

        // The string only names the binding in the exception raised when this id is missing from
        // the layout.
        useTipsView = Utils.findRequiredView(source, R.id.use_tips, "method 'onViewClicked'");
        // Each listener captures the constructor's target rather than reading the field, so it
        // keeps working no matter what happens to the field.
        useTipsView.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View p) {
                target.onViewClicked(p);
            }
        });

        productRepairView = Utils.findRequiredView(source, R.id.product_repair, "method 'onViewClicked'");
        productRepairView.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View p) {
                target.onViewClicked(p);
            }
        });

        feedbackView = Utils.findRequiredView(source, R.id.feedback, "method 'onViewClicked'");
        feedbackView.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View p) {
                target.onViewClicked(p);
            }
        });

        backView = Utils.findRequiredView(source, R.id.back_btn, "method 'onViewClicked'");
        backView.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View p) {
                target.onViewClicked(p);
            }
        });
    }

    /**
     * Each listener is set to null before its field, so the views stop holding a reference back to
     * the activity once unbound.
     */
    @Override public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");


        useTipsView.setOnClickListener(null);
        useTipsView = null;
        productRepairView.setOnClickListener(null);
        productRepairView = null;
        feedbackView.setOnClickListener(null);
        feedbackView = null;

        backView.setOnClickListener(null);
        backView = null;


        this.target = null;
    }
}
