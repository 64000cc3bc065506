/*
 * Binds AboutObmetorActivity's layout: the constructor takes the activity and the root view, looks
 * up five clickable views by id and gives each a listener that calls the activity's onViewClicked
 * with the tapped view. unbind removes those listeners, drops the view references and clears the
 * target. Construction must follow setContentView, because every lookup searches the given root
 * view, and unbind may run only once.
 */
package obmetor.record.launcher.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import obmetor.record.recordpen.R;

/**
 * Each view is looked up once and its clicks are forwarded to onViewClicked. The fields keep the views
 * so unbind can detach them.
 */
public class AboutObmetorActivity_ViewBinding<T extends AboutObmetorActivity> implements Unbinder {
  /**
   * Non-null from construction until unbind; a null value marks the bindings as cleared.
   */
  protected T target;

  private View privacyPolicyView;

  private View useProtocolView;

  private View weChatOfficialView;

  private View contactWayView;

  private View backButtonView;

  public AboutObmetorActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // One local is reused for each lookup; each view's field is what unbind later reads.
    View view;
    // findRequiredView throws if the id is absent from the inflated layout, so every id bound here
    // must exist in activity_about_obmetor.
    view = Utils.findRequiredView(source, R.id.privacy_policy, "method 'onViewClicked'");
    privacyPolicyView = view;
    // DebouncingOnClickListener drops rapid repeat clicks before they reach onViewClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.use_protocol, "method 'onViewClicked'");
    useProtocolView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.weChat_official, "method 'onViewClicked'");
    weChatOfficialView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.contact_way, "method 'onViewClicked'");
    contactWayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.back_btn, "method 'onViewClicked'");
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    // Stops a second unbind, whose view fields would already be null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Each view loses its listener before its field is dropped, so a later tap no longer reaches
    // the activity.
    privacyPolicyView.setOnClickListener(null);
    privacyPolicyView = null;
    useProtocolView.setOnClickListener(null);
    useProtocolView = null;
    weChatOfficialView.setOnClickListener(null);
    weChatOfficialView = null;
    contactWayView.setOnClickListener(null);
    contactWayView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;

    // Cleared last, so that the check at the top of unbind rejects any further call.
    this.target = null;
  }
}
