/*
 * Binds and unbinds the seven view fields of FullAdActivity. inject looks up each view by resource
 * id in the given source and casts it to the field's type, and reset sets every field back to
 * null. ButterKnife.inject and reset in the activity are expected to call these two methods.
 */
package com.obbevel.applocker.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.obbevel.applocker.R;
import com.obbevel.applocker.widget.LoadNotifyImageView;

/** Generated class from Butter Knife. Do not modify! */
public class FullAdActivity$$ViewInjector {
  /**
   * Each lookup uses findRequiredView, which fails with the quoted field description if the id is
   * absent, so the layout must contain all seven ids. Each cast must also match the view class the
   * layout declares for that id.
   */
  public static void inject(ButterKnife.Finder finder, final FullAdActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ad_photo, "field 'mAdPhoto'");
    target.mAdPhoto = (LoadNotifyImageView) view;
    view = finder.findRequiredView(source, R.id.close, "field 'mIVClose'");
    target.mIVClose = (ImageView) view;
    view = finder.findRequiredView(source, R.id.ad_download, "field 'mIvDownload'");
    target.mIvDownload = (ImageView) view;
    view = finder.findRequiredView(source, R.id.ad_title, "field 'mTitle'");
    target.mTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.ad_description, "field 'mDescription'");
    target.mDescription = (TextView) view;
    view = finder.findRequiredView(source, R.id.ad_close, "field 'mTVClose'");
    target.mTVClose = (TextView) view;
    view = finder.findRequiredView(source, R.id.ad_email_us, "field 'mIVEmail'");
    target.mIVEmail = (ImageView) view;
  }

  /**
   * Drops every view reference so that the target no longer holds views from the old layout.
   */
  public static void reset(FullAdActivity target) {
    target.mAdPhoto = null;
    target.mIVClose = null;
    target.mIvDownload = null;
    target.mTitle = null;
    target.mDescription = null;
    target.mTVClose = null;
    target.mIVEmail = null;
  }
}
