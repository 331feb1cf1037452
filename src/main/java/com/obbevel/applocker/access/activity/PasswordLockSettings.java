/*
 * Runs PIN setup in two phases, tracked by mIsFirstPassword and mIsConfirmPassword. Keypad buttons
 * call numClicked, which edits the digits shown in mPassword and shows the next button only at
 * four digits. Pressing next in the first phase saves the digits and starts the confirm phase. In
 * the confirm phase it compares both entries and, on a match, stores them through PrefManager and
 * finishes with RESULT_OK. Back during confirmation restarts setup instead of leaving the screen.
 */
package com.obbevel.applocker.access.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.obbevel.applocker.R;
import com.obbevel.applocker.utils.PrefManager;
import com.obbevel.applocker.utils.Utility;

/**
 * Two-step PIN setup: enter four digits, then repeat them. A match saves the PIN as the password
 * lock type.
 */
public class PasswordLockSettings extends AppCompatActivity implements View.OnClickListener {

    PrefManager mPrefManager;

    @InjectView(R.id.next_button)
    FrameLayout mNextButton;
    @InjectView(R.id.app_name)
    TextView mStatus;
    @InjectView(R.id.iv_next)
    ImageView mNextImageView;
    @InjectView(R.id.app_icon)
    ImageView mAppIcon;
    @InjectView(R.id.password)
    TextView mPassword;

    /**
     * Filled by startConfirmPassword from the display and compared with mConfirmPassword on the
     * second next press.
     */
    String mFirstPassword = "";

    String mConfirmPassword = "";

    /**
     * Exactly one of these two flags is true; reset and startConfirmPassword always set both
     * together.
     */
    boolean mIsFirstPassword = true;
    boolean mIsConfirmPassword = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_lock_screen);
        ButterKnife.inject(this);
        mPrefManager = PrefManager.getInstance(this);
        initViews();
    }

    private void initViews() {
        mNextButton.setOnClickListener(this);
        mAppIcon.setImageDrawable(Utility.getApplicationIcon(getApplicationContext(), getPackageName()));
        reset();
    }

    private void reset() {
        mStatus.setText(getString(R.string.set_new_unlock_password));
        mNextButton.setVisibility(View.INVISIBLE);
        mNextImageView.setImageResource(R.drawable.next_white);
        mIsFirstPassword = true;
        mIsConfirmPassword = false;
        mFirstPassword = "";
        mConfirmPassword = "";
        mPassword.setText(null);
    }

    private void startConfirmPassword() {
        mStatus.setText(getString(R.string.set_confirm_unlock_password));
        mNextImageView.setImageResource(R.drawable.true_white);
        mNextButton.setVisibility(View.INVISIBLE);
        mIsFirstPassword = false;
        mIsConfirmPassword = true;
        // Read before the display is cleared on the next line, or the first entry would be lost.
        mFirstPassword = mPassword.getText().toString();
        mPassword.setText(null);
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
                // The branch depends on the phase and on whether the display is empty.
                if (mIsFirstPassword && TextUtils.isEmpty(mPassword.getText())) {
                    Toast.makeText(getApplicationContext(), getString(R.string.set_password_hint),
                                   Toast.LENGTH_LONG).show();
                } else if (mIsFirstPassword && !TextUtils.isEmpty(mPassword.getText())) {
                    startConfirmPassword();
                } else if (mIsConfirmPassword && TextUtils.isEmpty(mPassword.getText())) {
                    Toast.makeText(getApplicationContext(), getString(R.string.set_confirm_password_hint),
                                   Toast.LENGTH_LONG).show();
                } else if (mIsConfirmPassword && !TextUtils.isEmpty(mPassword.getText())) {
                    mConfirmPassword = mPassword.getText().toString();
                    // On a mismatch the screen stays in the confirm phase with the typed digits;
                    // back restarts from the first entry.
                    if (!mFirstPassword.equals(mConfirmPassword)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.password_not_match),
                                       Toast.LENGTH_LONG).show();
                    } else {
                        // The lock type is stored alongside the password because LockScreen picks
                        // its fragment from it.
                        mPrefManager.setLockType(PrefManager.PASSWORD_LOCK_TYPE);
                        mPrefManager.setPassword(mFirstPassword);
                        Toast.makeText(getApplicationContext(), getString(R.string.lock_password_set),
                                       Toast.LENGTH_LONG).show();
                        setResult(RESULT_OK);
                        finish();
                    }
                }
                break;
            case R.id.change_lock_type:
                Intent intent = new Intent(this, PasswordLockSettings.class);
                startActivity(intent);
                break;
        }
    }

    public void numClicked(View view) {
        // The pressed view's tag names the key: "del", "clear", or a digit to append.
        StringBuilder password = new StringBuilder("");
        password.append(mPassword.getText());
        // Any key pressed at four digits clears the entry instead of applying the key; for example
        // "1234" followed by "5" gives "", not "12345".
        if (password.length() == 4) {
            password = password.delete(0, password.length());
        } else {
            String tag = (String) view.getTag();
            switch (tag) {
                case "del":
                    if (password.length() > 0) {
                        password.deleteCharAt(password.length() - 1);
                    }
                    break;
                case "clear":
                    password.delete(0, password.length());
                    break;
                default:
                    password.append(tag);
            }
        }
        mPassword.setText(password.toString());
        // Next is visible only at exactly four digits, so only four-digit PINs can be submitted.
        if (password.length() == 4) {
            mNextButton.setVisibility(View.VISIBLE);
        } else {
            mNextButton.setVisibility(View.INVISIBLE);
        }
    }
}
