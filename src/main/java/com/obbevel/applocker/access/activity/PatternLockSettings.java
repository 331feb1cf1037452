/*
 * Handles pattern setup, and doubles as an entry point that forwards to MainActivity when a
 * password is already stored and no change was asked for. Lock9View reports each finished drawing
 * to onFinish as a string. A first drawing of at least four characters enables next, which starts
 * a second drawing that must match. A match stores the pattern and the pattern lock type. The
 * change-lock-type button opens PIN setup for a result, and a successful PIN setup ends this
 * screen the same way a pattern would.
 */
package com.obbevel.applocker.access.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.obbevel.applocker.R;
import com.obbevel.applocker.activity.MainActivity;
import com.obbevel.applocker.utils.PrefManager;
import com.obbevel.applocker.utils.Utility;
import com.obbevel.applocker.widget.Lock9View;

public class PatternLockSettings extends AppCompatActivity implements View.OnClickListener, Lock9View.CallBack {

    /**
     * Intent extra; when true the screen stays up even with a stored password, and on success it
     * finishes without opening MainActivity.
     */
    public static final String IS_CHANGE_PASSWORD_KEY = "isChangePassword";
    PrefManager mPrefManager;

    @InjectView(R.id.next_button)
    FrameLayout mNextButton;
    @InjectView(R.id.app_name)
    TextView mStatus;
    @InjectView(R.id.iv_next)
    ImageView mNextImageView;
    @InjectView(R.id.lock_9_view)
    Lock9View mLockView;
    @InjectView(R.id.change_lock_type)
    FrameLayout mChangeLockType;
    @InjectView(R.id.app_icon)
    ImageView mAppIcon;

    String mFirstPassword = "";

    String mConfirmPassword = "";

    boolean mIsFirstPassword = true;
    boolean mIsConfirmPassword = false;

    boolean isChangePassword = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the check below, which reads isChangePassword.
        handleIntent();
        mPrefManager = PrefManager.getInstance(this);
        // A stored password equal to the text "null" counts as none stored; any other value,
        // without a change request, skips setup.
        if (!mPrefManager.getPassword().equals("null") && !isChangePassword) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            // Views are inflated and injected only in this branch; the other branch finishes
            // without touching any view field.
            setContentView(R.layout.pattern_lock_screen);
            ButterKnife.inject(this);
            initViews();
        }
    }

    private void handleIntent() {
        Intent intent = getIntent();
        isChangePassword = intent.getBooleanExtra(IS_CHANGE_PASSWORD_KEY, false);
    }

    private void initViews() {
        mNextButton.setOnClickListener(this);
        mChangeLockType.setOnClickListener(this);
        mAppIcon.setImageDrawable(Utility.getApplicationIcon(getApplicationContext(), getPackageName()));
        mLockView.setCallBack(this);
        reset();
    }

    private void reset() {
        mStatus.setText(getString(R.string.draw_new_unlock_pattern));
        mNextImageView.setImageResource(R.drawable.next_white);
        mNextButton.setVisibility(View.INVISIBLE);
        mIsFirstPassword = true;
        mIsConfirmPassword = false;
        mFirstPassword = "";
        mConfirmPassword = "";
    }

    private void startConfirmPattern() {
        mStatus.setText(getString(R.string.draw_confirm_unlock_pattern));
        mNextImageView.setImageResource(R.drawable.true_white);
        // mFirstPassword is not set here, unlike PIN setup, because onFinish already stored the
        // first drawing.
        mNextButton.setVisibility(View.INVISIBLE);
        mIsFirstPassword = false;
        mIsConfirmPassword = true;
    }

    @Override
    public void onBackPressed() {
        if (mIsConfirmPassword) {
            reset();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_button:
                // The branches test the stored drawing strings, since this screen has no text
                // display to read.
                if (mIsFirstPassword && TextUtils.isEmpty(mFirstPassword)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.draw_pattern_hint), Toast.LENGTH_LONG)
                         .show();
                } else if (mIsFirstPassword && !TextUtils.isEmpty(mFirstPassword)) {
                    startConfirmPattern();
                } else if (mIsConfirmPassword && TextUtils.isEmpty(mConfirmPassword)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.draw_confirm_pattern_hint),
                                   Toast.LENGTH_LONG).show();
                } else if (mIsConfirmPassword && !TextUtils.isEmpty(mConfirmPassword)) {
                    // On a mismatch the confirm phase continues, and mConfirmPassword keeps the
                    // wrong drawing until the next draw replaces it.
                    if (!mFirstPassword.equals(mConfirmPassword)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.pattern_not_match),
                                       Toast.LENGTH_LONG).show();
                    } else {
                        mPrefManager.setLockType(PrefManager.PATTERN_LOCK_TYPE);
                        mPrefManager.setPassword(mFirstPassword);
                        Toast.makeText(getApplicationContext(), getString(R.string.lock_pattern_set),
                                       Toast.LENGTH_LONG).show();
                        passwordSet();
                    }
                }
                break;
            case R.id.change_lock_type:
                Intent intent = new Intent(this, PasswordLockSettings.class);
                // Request code 100 is what onActivityResult checks for a finished PIN setup.
                startActivityForResult(intent, 100);
                break;
        }
    }

    private void passwordSet() {
        // When changing an existing lock, the screen just returns to its caller.
        if (!isChangePassword) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onStartDrawPattern() {
        if (mIsFirstPassword) {
            mStatus.setText(getString(R.string.draw_new_unlock_pattern));
        } else {
            mStatus.setText(getString(R.string.draw_confirm_unlock_pattern));
        }
        mNextButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onFinish(String pw) {
        if (mIsFirstPassword) {
            // Only the first drawing is length-checked; a shorter confirm drawing simply fails the
            // equality test later.
            if (pw.length() < 4) {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.connect_minimum_dots_hint),
                                             Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
                // Returning early leaves next hidden and keeps any earlier first drawing
                // unchanged.
                return;
            }
            mFirstPassword = pw;
        } else {
            mConfirmPassword = pw;
        }
        mStatus.setText(getString(R.string.pattern_detected));
        mNextButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view reference is dropped once the activity is destroyed.
        mLockView = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome, including a cancelled PIN setup, restarts pattern setup from the
        // first drawing.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            passwordSet();
        } else {
            reset();
        }
    }
}
