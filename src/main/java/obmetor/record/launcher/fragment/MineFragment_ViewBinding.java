/*
 * Wires the six clickable views of a MineFragment layout to its onViewClicked handler, and removes
 * that wiring on unbind. The constructor looks up each view by id in the source view, keeps it in
 * a field, and attaches a listener that forwards the clicked view to the target. unbind uses the
 * same fields to remove each listener and clear it, then drops the target. A binding can be used
 * only once: after unbind the target is null and a second call throws.
 */
package obmetor.record.launcher.fragment;

import android.view.View;

import butterknife.Unbinder;

import obmetor.record.recordpen.R;

/**
 * Connects each clickable view in fragment_mine to MineFragment.onViewClicked. It keeps references so
 * unbind can detach them. DebouncingOnClickListener drops a second click that arrives before the
 * first is handled, so a quick double tap does not open two screens.
 */
public class MineFragment_ViewBinding<T extends MineFragment> implements Unbinder {
    /**
     * Non-null from construction until unbind; a null value means unbind has already run.
     */
    protected T target;

    private View aboutView;
    private View settingView;
    private View helpFeedbackView;
    private View userLayoutView;
    private View userHeadView;
    private View userNameView;

    public MineFragment_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // findRequiredView fails if the id is absent from source, and this string names the
        // binding that needed the view in that error.
        view = butterknife.internal.Utils.findRequiredView(source, R.id.about, "method 'onViewClicked'");
        aboutView = view;
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                // Passes the clicked view itself, so the switch in onViewClicked on getId()
                // chooses the destination.
                target.onViewClicked(clicked);
            }
        });
        view = butterknife.internal.Utils.findRequiredView(source, R.id.setting, "method 'onViewClicked'");
        settingView = view;
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        view = butterknife.internal.Utils.findRequiredView(source, R.id.help_feedback, "method 'onViewClicked'");
        helpFeedbackView = view;
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        view = butterknife.internal.Utils.findRequiredView(source, R.id.user_head, "method 'onViewClicked'");
        userHeadView = view;
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        view = butterknife.internal.Utils.findRequiredView(source, R.id.user_name, "method 'onViewClicked'");
        userNameView = view;
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        view = butterknife.internal.Utils.findRequiredView(source, R.id.ll_user, "method 'onViewClicked'");
        userLayoutView = view;
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        // The local copy is used only for the null check; the field itself is cleared at the end.
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Listeners are removed before the fields are nulled, so none of the views still holds a
        // listener that refers to the target.
        aboutView.setOnClickListener(null);
        aboutView = null;
        settingView.setOnClickListener(null);
        settingView = null;
        helpFeedbackView.setOnClickListener(null);
        helpFeedbackView = null;
        userHeadView.setOnClickListener(null);
        userHeadView = null;
        userNameView.setOnClickListener(null);
        userNameView = null;
        userLayoutView.setOnClickListener(null);
        userLayoutView = null;

        this.target = null;
    }
}
