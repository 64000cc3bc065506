package obmetor.record.launcher.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Subclasses build their view in createView. The inflater, container and saved state passed to
 * onCreateView(...) are not used.
 */
public abstract class BaseFragment extends Fragment {

    protected Context activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses read this field in createView to inflate their layouts.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView();
    }

    protected abstract View createView();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Subclass hook. It runs after super.onActivityCreated(...) has returned.
        onActivityCreatedExtra();
    }

    protected void onActivityCreatedExtra() {

    }
}
