package com.obbevel.applocker.fragment;

import android.support.v4.app.Fragment;

/**
 * Subclasses must implement reloading content and reacting when reselected.
 */
public abstract class BaseFragment extends Fragment {
    public abstract void onRefresh();

    public abstract void onReselect();
}
