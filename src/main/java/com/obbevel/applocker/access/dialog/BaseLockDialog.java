/*
 * Full-screen lock dialog shared by the PIN and pattern screens. It looks up the locked package's
 * name and icon, turns Back into a jump to the home screen, and checks what the user entered
 * against the stored password. Subclasses supply the layout and call onUnlocked. On a match, the
 * lock service (if running) unlocks the package and the dialog dismisses; otherwise a toast
 * reports the error. updatePackageName and onOrientationChanged reuse the same dialog through the
 * subclass hooks notifyDataChanged and setLayout.
 */
package com.obbevel.applocker.access.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.obbevel.applocker.R;
import com.obbevel.applocker.service.AppLockService;
import com.obbevel.applocker.utils.PrefManager;
import com.obbevel.applocker.utils.Utility;

public abstract class BaseLockDialog extends Dialog implements DialogInterface.OnDismissListener {

	private String mPackageName;
	private String mAppName;
	private Drawable mAppIcon;
	private PrefManager mPrefManager;
	private boolean isUnlocked = false;

	BaseLockDialog(Context context, String packageName) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		setCanceledOnTouchOutside(false);
		setCancelable(true);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		final Window window = getWindow();
		if (window != null) {
			// A system-level window type lets the dialog appear over whatever app is in front,
			// since it is not tied to an activity of its own.
			window.setType(WindowManager.LayoutParams.TYPE_PRIORITY_PHONE);

			window.setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			window.setGravity(Gravity.CENTER);
			window.getAttributes().windowAnimations = R.style.dialog_animation_fade;
		}

		mPackageName = packageName;
		// Name and icon are looked up here and again only in updatePackageName.
		mAppName = Utility.getApplicationName(getContext(), packageName);
		mAppIcon = Utility.getApplicationIcon(getContext(), packageName);

		mPrefManager = PrefManager.getInstance(getContext());
		// Back key sends the user to the home screen instead of the locked app
		setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event) {
				boolean isCutOfEvent = false;
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {
					// Only the release of Back is consumed. Returning true keeps the dialog's own
					// Back handling from cancelling it, so the user lands on the home screen and
					// not the locked app.
					isCutOfEvent = true;
					Intent home = new Intent(Intent.ACTION_MAIN);
					home.addCategory(Intent.CATEGORY_HOME);
					home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(home);
				}
				return isCutOfEvent;
			}
		});

	}

	String getAppName() {
		return mAppName;
	}

	Drawable getAppIcon() {
		return mAppIcon;
	}

	public String getCurrentLockedApp() {
		return mPackageName;
	}

	void onUnlocked(String enteredPassword) {
		// This is a plain string comparison, so the same check serves PIN digits and the pattern
		// string from the pattern view.
		String originalPassword = mPrefManager.getPassword();
		if (originalPassword.equals(enteredPassword)) {

			AppLockService service = AppLockService.getInstance();
			isUnlocked = true;
			if (service != null) {

				service.unlockApp(mPackageName);
			}

			// When the locked package is this app itself, the unlock is also recorded as a session
			// in the preferences.
			if (mPackageName.equals(getContext().getPackageName())) {
				mPrefManager.unLockSession();
			}

			dismiss();

		} else {
			int msgId = R.string.wrong_pin;
			// Any lock type other than the pattern is reported as a wrong PIN.
			if (mPrefManager.getLockType() == PrefManager.PATTERN_LOCK_TYPE) {
				msgId = R.string.wrong_pattern;
			}
			Toast toast = Toast
					.makeText(getContext().getApplicationContext(), msgId,
							Toast.LENGTH_LONG);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
		}

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

	/**
	 * A null or empty name is ignored and the dialog keeps showing the previous app. Otherwise
	 * package, name and icon are all replaced before the subclass redraws.
	 */
	public void updatePackageName(String packageName) {
		Log.i("UpdatePackage::", "" + packageName);
		if (!TextUtils.isEmpty(packageName)) {
			mPackageName = packageName;
			mAppName = Utility.getApplicationName(getContext(), packageName);
			mAppIcon = Utility.getApplicationIcon(getContext(), packageName);
			notifyDataChanged();
		}
	}

	public void onOrientationChanged() {

		setLayout();

	}

	public abstract void notifyDataChanged();

	public abstract void setLayout();

}
