/*
 * Generated view binding for AppsFragment. The inject method looks up each required view by id in
 * the source and assigns it to the matching package-visible field. The reset method nulls those
 * fields again. ButterKnife's findRequiredView fails with a message naming the field when an id is
 * absent.
 */
package com.obbevel.applocker.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.obbevel.applocker.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AppsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, AppsFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.sticky_list_view, "field 'mStickyListHeadersListView'");
    target.mStickyListHeadersListView = (StickyListHeadersListView) view;
    view = finder.findRequiredView(source, R.id.loading_container, "field 'mLoadingContainer'");
    target.mLoadingContainer = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.tv_no_apps, "field 'mNoApps'");
    target.mNoApps = (TextView) view;
    view = finder.findRequiredView(source, R.id.ed_search, "field 'mEditSearch'");
    target.mEditSearch = (EditText) view;
    view = finder.findRequiredView(source, R.id.pb_search, "field 'mProgressSearch'");
    target.mProgressSearch = (ProgressBar) view;
  }

  /**
   * Nulls every bound field so the fragment no longer holds on to views from a destroyed layout.
   */
  public static void reset(AppsFragment target) {
    target.mStickyListHeadersListView = null;
    target.mLoadingContainer = null;
    target.mNoApps = null;
    target.mEditSearch = null;
    target.mProgressSearch = null;
  }
}
