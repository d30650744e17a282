package com.rendania;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of every page. A subclass inflates its page into view; once the activity is created the
 * page's JSON goes through the app's auth check, whose result is handed to contentPrepared.
 */
public class AppsBuilderFragment extends Fragment {

    protected View view;
    protected AppsBuilderApplication.OnJobCompleteListener contentPrepared;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();
        app.checkAuthApp(getActivity(), view, AppsBuilderApplication.getABCategory(getActivity(), getArguments().getIntegerArrayList("position")), new AppsBuilderApplication.OnABAuthListener() {
            @Override
            public void onAuthListener(AppsBuilderApplication.ABResult response) {
                if (contentPrepared != null) {
                    contentPrepared.callback(response);
                }
            }
        }, false);
    }
}
