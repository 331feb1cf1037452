/*
 * Binds the pattern lock dialog's view fields, including the pattern grid, to views found by id,
 * and clears them again.
 */
package com.obbevel.applocker.access.dialog;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.obbevel.applocker.R;
import com.obbevel.applocker.widget.Lock9View;

public class PatternLockDialog$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PatternLockDialog target, Object source) {
    View view;
    // Every lookup is required, so a layout lacking one of these ids fails during inject with a
    // message naming the field. Each result is cast to the field's type.
    view = finder.findRequiredView(source, R.id.next_button, "field 'mNextButton'");
    target.mNextButton = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.app_name, "field 'mStatus'");
    target.mStatus = (TextView) view;
    view = finder.findRequiredView(source, R.id.app_icon, "field 'mAppIcon'");
    target.mAppIcon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.lock_9_view, "field 'mLockView'");
    target.mLockView = (Lock9View) view;
    view = finder.findRequiredView(source, R.id.change_lock_type, "field 'mChangeLockType'");
    target.mChangeLockType = (FrameLayout) view;
  }

  /**
   * Nulls all five fields so no view from the old layout stays referenced.
   */
  public static void reset(PatternLockDialog target) {
    target.mNextButton = null;
    target.mStatus = null;
    target.mAppIcon = null;
    target.mLockView = null;
    target.mChangeLockType = null;
  }
}
