package obmetor.record.launcher.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.h;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Subclasses build their view in createView. The inflater, container and saved state passed to
 * a(...) are not used.
 */
public abstract class BaseFragment extends h {

    protected Context activity;

    @Override
    public void f(Bundle savedInstanceState) {
        super.f(savedInstanceState);
        // Subclasses read this field in createView to inflate their layouts.
        activity = f();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView();
    }

    protected abstract View createView();

    @Override
    public void h(Bundle savedInstanceState) {
        super.h(savedInstanceState);
        // Subclass hook. It runs after super.h(...) has returned.
        onActivityCreatedExtra();
    }

    protected void onActivityCreatedExtra() {

    }
}
