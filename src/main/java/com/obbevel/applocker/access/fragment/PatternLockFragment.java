/*
 * Pattern entry screen as a fragment. It inflates the grid layout, shows the app name and icon
 * from its arguments, and registers itself as the grid's callback. A finished pattern is handed to
 * the host activity's LockCallback rather than checked here. The host is captured in onAttach and
 * cleared in onDetach, so with no host attached a drawn pattern goes nowhere.
 */
package com.obbevel.applocker.access.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.obbevel.applocker.R;
import com.obbevel.applocker.access.interfaces.LockCallback;
import com.obbevel.applocker.utils.Utility;
import com.obbevel.applocker.widget.Lock9View;

public class PatternLockFragment extends Fragment implements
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

    /**
     * Filled from the "app_name" argument in onCreate; blank if that key is absent.
     */
    String mAppName = "";

    LockCallback mLockListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey("app_name")) {
            mAppName = args.getString("app_name");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host becomes the listener only when it implements LockCallback.
        if(context != null && context instanceof LockCallback){
            mLockListener = (LockCallback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mLockListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pattern_lock_screen, container, false);
        ButterKnife.inject(this, rootView);

        initViews();

        return rootView;
    }

    private void initViews() {
        mNextButton.setVisibility(View.INVISIBLE);
        mChangeLockType.setVisibility(View.INVISIBLE);
        // The arguments are used without a null check, so they must be set and hold "package".
        mAppIcon.setImageDrawable(Utility.getApplicationIcon(getActivity(), getArguments().getString("package")));
        mLockView.setCallBack(this);
        mStatus.setText(mAppName);


    }

	@Override
	public void onStartDrawPattern() {
	}

	@Override
	public void onFinish(String pattern) {
        // With no listener there is no unlock attempt, and the drawn pattern is ignored.
        if(mLockListener != null){
            mLockListener.onUnlocked(pattern);
        }
	}



}
