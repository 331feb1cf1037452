/*
 * Binds the PIN lock fragment's four view fields to views in its inflated layout, and clears them
 * again.
 */
package com.obbevel.applocker.access.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.obbevel.applocker.R;

public class PasswordLockFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PasswordLockFragment target, Object source) {
    View view;
    // Lookups are required, so a missing id fails inject with the field named in the message.
    view = finder.findRequiredView(source, R.id.next_button, "field 'mNextButton'");
    target.mNextButton = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.app_name, "field 'mStatus'");
    target.mStatus = (TextView) view;
    view = finder.findRequiredView(source, R.id.password, "field 'mPassword'");
    target.mPassword = (TextView) view;
    view = finder.findRequiredView(source, R.id.app_icon, "field 'mAppIcon'");
    target.mAppIcon = (ImageView) view;
  }

  /**
   * Releases the views so the fragment keeps no reference to a discarded view tree.
   */
  public static void reset(PasswordLockFragment target) {
    target.mNextButton = null;
    target.mStatus = null;
    target.mPassword = null;
    target.mAppIcon = null;
  }
}
