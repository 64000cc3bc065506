/*
 * Connects the settings screen's click targets for ButterKnife and disconnects them again. Each
 * view is found under source with findRequiredView, which throws if the id is absent, and is given
 * a debouncing listener that passes the clicked view on, so the activity can switch on its id.
 * unbind clears every listener and reference, then target, so a second call throws
 * IllegalStateException.
 */
package obmetor.record.launcher.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import obmetor.record.recordpen.R;

/**
 * Binds the five clickable views of GeneralSettingsActivity to onViewClicked. ButterKnife.bind creates
 * it and returns it as the Unbinder.
 */
public class GeneralSettingsActivity_ViewBinding<T extends GeneralSettingsActivity> implements Unbinder {
    /**
     * Null after unbind; unbind checks it at the start to detect a second call.
     */
    protected T target;
    private View clearCacheView;

    private View aboutView;
    private View logOffView;
    private View backView;

    private View checkUpdateView;

    public GeneralSettingsActivity_ViewBinding(T target, View source) {
        this.target = target;

        // The description string is used only in the exception message when the layout lacks this
        // id.
        clearCacheView = Utils.findRequiredView(source, R.id.clear_cache, "method 'onViewClicked'");
        // ButterKnife's DebouncingOnClickListener drops clicks that come right after one it has
        // just passed on, so fast repeated taps do not each reach onViewClicked.
        clearCacheView.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View p) {
                target.onViewClicked(p);
            }
        });

        aboutView = Utils.findRequiredView(source, R.id.about_raisonud, "method 'onViewClicked'");
        aboutView.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View p) {
                target.onViewClicked(p);
            }
        });

        logOffView = Utils.findRequiredView(source, R.id.log_off, "method 'onViewClicked'");
        logOffView.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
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

        checkUpdateView = Utils.findRequiredView(source, R.id.check_updata, "method 'onViewClicked'");
        checkUpdateView.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View p) {
                target.onViewClicked(p);
            }
        });
    }

    @Override public void unbind() {
        T target = this.target;
        // target is cleared last, so a repeated call fails here before touching the view fields,
        // which are already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");


        // The listener is cleared before the field, so the view no longer holds the listener that
        // captures the activity.
        clearCacheView.setOnClickListener(null);
        clearCacheView = null;
        aboutView.setOnClickListener(null);
        aboutView = null;

        logOffView.setOnClickListener(null);
        logOffView = null;
        backView.setOnClickListener(null);
        backView = null;

        checkUpdateView.setOnClickListener(null);
        checkUpdateView = null;

        this.target = null;
    }
}
