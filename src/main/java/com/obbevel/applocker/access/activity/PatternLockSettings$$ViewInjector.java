/*
 * Binds PatternLockSettings' annotated view fields, including the Lock9View and the
 * change-lock-type button, to the views in its layout and clears them again. inject finds each id
 * in source through the finder and casts the result to the field's type. reset nulls the same six
 * fields. inject has to run after setContentView, which is why PatternLockSettings calls it only
 * in the branch that inflates its layout.
 */
package com.obbevel.applocker.access.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.obbevel.applocker.R;
import com.obbevel.applocker.widget.Lock9View;

public class PatternLockSettings$$ViewInjector {
  /**
   * findRequiredView throws when an id is absent, naming the field in the error; the casts must
   * match the view classes in the layout.
   */
  public static void inject(ButterKnife.Finder finder, final com.obbevel.applocker.access.activity.PatternLockSettings target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.next_button, "field 'mNextButton'");
    target.mNextButton = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.app_name, "field 'mStatus'");
    target.mStatus = (TextView) view;
    view = finder.findRequiredView(source, R.id.iv_next, "field 'mNextImageView'");
    target.mNextImageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.lock_9_view, "field 'mLockView'");
    target.mLockView = (Lock9View) view;
    view = finder.findRequiredView(source, R.id.change_lock_type, "field 'mChangeLockType'");
    target.mChangeLockType = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.app_icon, "field 'mAppIcon'");
    target.mAppIcon = (ImageView) view;
  }

  /**
   * Drops every view reference that inject set.
   */
  public static void reset(com.obbevel.applocker.access.activity.PatternLockSettings target) {
    target.mNextButton = null;
    target.mStatus = null;
    target.mNextImageView = null;
    target.mLockView = null;
    target.mChangeLockType = null;
    target.mAppIcon = null;
  }
}
