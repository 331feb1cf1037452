/*
 * Shows a full-screen lock over the package named in the launching intent, picking a PIN or
 * pattern fragment from the stored lock type. The fragment hands each entry to onUnlocked, which
 * compares it with the stored password. A match tells the running lock service to unlock that
 * package and finishes with RESULT_OK; a mismatch only shows a toast. Leaving without a match, by
 * back or by the activity stopping, finishes it, and onStop then locks the session.
 */
package com.obbevel.applocker.access.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.obbevel.applocker.R;
import com.obbevel.applocker.access.fragment.PasswordLockFragment;
import com.obbevel.applocker.access.fragment.PatternLockFragment;
import com.obbevel.applocker.access.interfaces.LockCallback;
import com.obbevel.applocker.service.AppLockService;
import com.obbevel.applocker.utils.PrefManager;
import com.obbevel.applocker.utils.Utility;

public class LockScreen extends AppCompatActivity implements LockCallback {

    public static final String PACKAGE_KEY = "package";
    public static final String APP_NAME_ARG = "app_name";

    private String mPackageName;
    private Fragment mLockFragment;
    /**
     * Set only after a correct entry; onStop reads it to decide whether the session gets locked.
     */
    private boolean isUnLocked = false;

    PrefManager mPrefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView below, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_lock);
        ButterKnife.inject(this);
        mPackageName = getIntent().getStringExtra(PACKAGE_KEY);
        String app_name = Utility.getApplicationName(this, mPackageName);
        mPrefManager = PrefManager.getInstance(this);
        // Stays null for any lock type other than PIN or pattern, and the activity then finishes at
        // once.
        mLockFragment = null;
        if (mPrefManager.getLockType() == PrefManager.PASSWORD_LOCK_TYPE) {
            mLockFragment = new PasswordLockFragment();
        } else if (mPrefManager.getLockType() == PrefManager.PATTERN_LOCK_TYPE) {
            mLockFragment = new PatternLockFragment();
        }

        if (mLockFragment == null) {
            finish();
        } else {
            Bundle args = new Bundle();
            args.putString(APP_NAME_ARG, app_name);
            args.putString(PACKAGE_KEY, mPackageName);
            mLockFragment.setArguments(args);

            // Arguments are attached before the commit so the fragment can read the app name and
            // package.
            getSupportFragmentManager().beginTransaction().replace(R.id.lock_content, mLockFragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLockFragment = null;
    }

    @Override
    public void onBackPressed() {
        // Back goes to the home screen rather than to the locked app, so the lock cannot be
        // skipped by backing out.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        finish();
    }

    @Override
    protected void onStop() {
        if (!isUnLocked) {
            mPrefManager.lockSession();
        }
        // Finishing on every stop means the screen never lingers in the background; a later lock
        // needs a new instance.
        finish();
        super.onStop();
    }

    @Override
    public void onUnlocked(String password) {
        String userPassword = mPrefManager.getPassword();
        int msg;
        // Exact string equality; the same check serves both lock types because both setup screens
        // store their entry through setPassword.
        if (userPassword.equals(password)) {
            AppLockService appLockService = AppLockService.getInstance();
            // getInstance can return null when the service is not running, in which case the
            // package is not unlocked there.
            if (appLockService != null) {
                appLockService.unlockApp(mPackageName);
            }
            // The session is unlocked only when the locked package is this app itself.
            if (mPackageName.equals(getPackageName())) {
                mPrefManager.unLockSession();
            }
            setResult(RESULT_OK);
            isUnLocked = true;
            finish();
        } else {
            if (mPrefManager.getLockType() == PrefManager.PATTERN_LOCK_TYPE) {
                msg = R.string.wrong_pattern;
            } else {
                msg = R.string.wrong_pin;
            }
            Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();
        }
    }

    /**
     * Click handler for keypad buttons; it forwards to a PIN fragment and ignores clicks while a
     * pattern fragment is shown.
     */
    public void numClicked(View view) {
        if (mLockFragment != null && mLockFragment instanceof PasswordLockFragment) {
            ((PasswordLockFragment) mLockFragment).numClicked(view);
        }
    }
}
