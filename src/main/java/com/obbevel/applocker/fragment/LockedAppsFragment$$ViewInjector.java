/*
 * Binds the locked-apps fragment's list, loading panel and empty-state text to its fields by
 * resource id, and reset sets the same three fields back to null.
 */
package com.obbevel.applocker.fragment;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.obbevel.applocker.R;

public class LockedAppsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final LockedAppsFragment target, Object source) {
    View view;
    // This is a required lookup: if the id is absent from the layout, ButterKnife fails here with
    // the quoted field name instead of leaving the field null.
    view = finder.findRequiredView(source, R.id.list_view, "field 'mListView'");
    target.mListView = (ListView) view;
    view = finder.findRequiredView(source, R.id.loading_container, "field 'mLoadingContainer'");
    target.mLoadingContainer = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.tv_no_locked_apps, "field 'mNoLockedApps'");
    target.mNoLockedApps = (TextView) view;
  }

  public static void reset(LockedAppsFragment target) {
    target.mListView = null;
    target.mLoadingContainer = null;
    target.mNoLockedApps = null;
  }
}
