/*
 * Binds PasswordLockSettings' annotated view fields to the views in its layout and clears them
 * again. inject looks up each id in source through the finder and casts the result to the field's
 * type. reset nulls the same five fields. inject works only after the layout has been set, as
 * onCreate does before ButterKnife.inject(this).
 */
package com.obbevel.applocker.access.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.obbevel.applocker.R;

public class PasswordLockSettings$$ViewInjector {
  /**
   * findRequiredView throws when an id is absent, naming the field from the description; each cast
   * must match the view class used in the layout.
   */
  public static void inject(ButterKnife.Finder finder, final com.obbevel.applocker.access.activity.PasswordLockSettings target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.next_button, "field 'mNextButton'");
    target.mNextButton = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.app_name, "field 'mStatus'");
    target.mStatus = (TextView) view;
    view = finder.findRequiredView(source, R.id.iv_next, "field 'mNextImageView'");
    target.mNextImageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.app_icon, "field 'mAppIcon'");
    target.mAppIcon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.password, "field 'mPassword'");
    target.mPassword = (TextView) view;
  }

  /**
   * Drops every view reference that inject set.
   */
  public static void reset(com.obbevel.applocker.access.activity.PasswordLockSettings target) {
    target.mNextButton = null;
    target.mStatus = null;
    target.mNextImageView = null;
    target.mAppIcon = null;
    target.mPassword = null;
  }
}
