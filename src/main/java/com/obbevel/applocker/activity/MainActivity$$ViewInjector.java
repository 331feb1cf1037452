/*
 * Binds and unbinds the six view fields of MainActivity. inject finds each view by id in the
 * source and casts it, and reset sets them all to null again. MainActivity's ButterKnife.inject
 * call relies on this class.
 */
package com.obbevel.applocker.activity;

import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.obbevel.applocker.R;
import com.google.android.gms.ads.AdView;

/** Generated class from Butter Knife. Do not modify! */
public class MainActivity$$ViewInjector {
  /**
   * findRequiredView fails with the given field text when an id is missing, so activity_main must
   * define all six ids.
   */
  public static void inject(ButterKnife.Finder finder, final MainActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tabs, "field 'mTabLayout'");
    target.mTabLayout = (TabLayout) view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = (Toolbar) view;
    view = finder.findRequiredView(source, R.id.viewpager, "field 'mViewPager'");
    // The viewpager id must be declared in the layout as the nested MainActivity.MyViewPager
    // class, or this cast fails.
    target.mViewPager = (MainActivity.MyViewPager) view;
    view = finder.findRequiredView(source, R.id.drawer_list, "field 'mDrawerList'");
    target.mDrawerList = (ListView) view;
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'mDrawerLayout'");
    target.mDrawerLayout = (DrawerLayout) view;
    view = finder.findRequiredView(source, R.id.adView, "field 'mAdView'");
    target.mAdView = (AdView) view;
  }

  /**
   * Clears all six references so they no longer point into the old view hierarchy.
   */
  public static void reset(MainActivity target) {
    target.mTabLayout = null;
    target.mToolbar = null;
    target.mViewPager = null;
    target.mDrawerList = null;
    target.mDrawerLayout = null;
    target.mAdView = null;
  }
}
