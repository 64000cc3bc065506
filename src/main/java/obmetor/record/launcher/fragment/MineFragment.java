/*
 * Shows the user's profile menu. createView inflates fragment_mine, binds its click handlers
 * through ButterKnife, and caches the name view and the application object. onStart then writes
 * the application's login name into that view. Clicks go to onViewClicked, which finishes the host
 * activity and starts the chosen screen. The Unbinder obtained in createView is kept until
 * onDestroyView releases it, so createView must have run before onDestroyView.
 */
package obmetor.record.launcher.fragment;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.ui.AboutObmetorActivity;
import obmetor.record.launcher.ui.GeneralSettingsActivity;
import obmetor.record.launcher.ui.HelpFeedbackActivity;
import obmetor.record.launcher.ui.UserSettingActivity;
import obmetor.record.recordpen.R;

public class MineFragment extends BaseFragment {
    /**
     * Set in createView and read in onStart, so onStart depends on createView having run first.
     */
    private MyApplication app;
    private TextView userNameView;
    private LinearLayout userLayout;
    private Unbinder unbinder;

    /**
     * One handler serves all six bound views. The avatar, the name and the user row all open the
     * same settings screen. Every branch calls finish() on getActivity() before starting the next screen.
     */
    @OnClick({R.id.about, R.id.setting, R.id.ll_user, R.id.help_feedback, R.id.user_name, R.id.user_head})
    public void onViewClicked(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.about:
                getActivity().finish();
                intent = new Intent(getActivity(), AboutObmetorActivity.class);
                startActivity(intent);
                break;
            case R.id.setting:
                getActivity().finish();
                intent = new Intent(getActivity(), GeneralSettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.help_feedback:
                getActivity().finish();
                intent = new Intent(getActivity(), HelpFeedbackActivity.class);
                startActivity(intent);
                break;
            case R.id.user_head:
            case R.id.ll_user:
            case R.id.user_name:
                getActivity().finish();
                intent = new Intent(getActivity(), UserSettingActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected View createView() {
        View view = LayoutInflater.from(activity).inflate(R.layout.fragment_mine, null);

        // Bind before reading any fields. The returned Unbinder is released in onDestroyView().
        unbinder = ButterKnife.bind(this, view);
        // This is the same user_name view that also carries the bound click listener, so the text
        // set in onStart goes on a clickable view.
        userNameView = view.findViewById(R.id.user_name);
        // The cast throws ClassCastException unless the application object is a MyApplication.
        app = (MyApplication) getActivity().getApplication();
        userLayout = view.findViewById(R.id.ll_user);

        return view;
    }

    @Override
    protected void onActivityCreatedExtra() {
        super.onActivityCreatedExtra();
    }
    @Override
    public void onStart() {
        super.onStart();
        super.onResume();
        // Runs on every start, not only on creation, so the shown name follows the current value
        // of getLoginName().
        userNameView.setText(app.getLoginName());
        Log.e("head", app.getLoginName());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The binding's unbind() throws IllegalStateException on a second call, so this relies on
        // createView making a new binding before each onDestroyView.
        unbinder.unbind();
    }
}
