/*
 * Pattern version of the lock dialog. It shows the grid layout with the app's name and icon and
 * registers itself as the grid's callback. A finished pattern string goes straight to onUnlocked
 * for comparison with the stored password. setLayout also runs on rotation, re-inflating the
 * layout and binding the callback again.
 */
package com.obbevel.applocker.access.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.obbevel.applocker.R;
import com.obbevel.applocker.widget.Lock9View;

public class PatternLockDialog extends BaseLockDialog implements
		Lock9View.CallBack {

	@InjectView(R.id.next_button)
	FrameLayout mNextButton;
	@InjectView(R.id.app_name)
	TextView mStatus;
	@InjectView(R.id.app_icon)
	ImageView mAppIcon;
	@InjectView(R.id.lock_9_view)
	Lock9View mLockView;
	@InjectView(R.id.change_lock_type)
	FrameLayout mChangeLockType;

	public PatternLockDialog(Context context, String packageName) {
		super(context, packageName);

		setLayout();
		ButterKnife.inject(this);

		initViews();
	}

    @Override
	public void setLayout() {
		setContentView(R.layout.pattern_lock_screen);
		ButterKnife.inject(this);

		initViews();
	}

    @Override
    public void notifyDataChanged() {
        mStatus.setText(getAppName());
        Drawable icon = getAppIcon();
        if (icon != null) {
            mAppIcon.setVisibility(View.VISIBLE);
            mAppIcon.setImageDrawable(icon);
        }

    }

    private void initViews() {
		// The next and change-type buttons stay hidden because a pattern is submitted as soon as
		// it is drawn, with no confirm step.
		mNextButton.setVisibility(View.INVISIBLE);
		mChangeLockType.setVisibility(View.INVISIBLE);
		mLockView.setCallBack(this);

		notifyDataChanged();

	}

	@Override
	public void onStartDrawPattern() {
	}

	@Override
	public void onFinish(String pattern) {
		onUnlocked(pattern);
	}



}
