/*
 * Binds the PIN lock dialog's view fields to views found by id, and clears them again.
 */
package com.obbevel.applocker.access.dialog;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.obbevel.applocker.R;

public class PasswordLockDialog$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PasswordLockDialog target, Object source) {
    View view;
    // Each lookup is required, so a layout without one of these ids fails at inject time with a
    // message naming the field. The cast then fixes the view type the field expects.
    view = finder.findRequiredView(source, R.id.next_button, "field 'mNextButton'");
    target.mNextButton = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.change_lock_type, "field 'mChangePattern'");
    target.mChangePattern = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.app_name, "field 'mStatus'");
    target.mStatus = (TextView) view;
    view = finder.findRequiredView(source, R.id.app_icon, "field 'mAppIcon'");
    target.mAppIcon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.password, "field 'mPassword'");
    target.mPassword = (TextView) view;
  }

  /**
   * Drops every view reference so the dialog no longer holds the old view tree.
   */
  public static void reset(PasswordLockDialog target) {
    target.mNextButton = null;
    target.mChangePattern = null;
    target.mStatus = null;
    target.mAppIcon = null;
    target.mPassword = null;
  }
}
