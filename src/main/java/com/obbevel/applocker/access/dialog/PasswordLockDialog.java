/*
 * PIN entry screen for the lock dialog. setLayout inflates the keypad, binds the views and wires
 * each key to numClicked. numClicked edits the shown digits; once four are present it triggers the
 * hidden next button, whose click passes the text to onUnlocked. Typed digits survive a layout
 * reload because setLayout copies them out before replacing the views.
 */
package com.obbevel.applocker.access.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.obbevel.applocker.R;

public class PasswordLockDialog extends BaseLockDialog implements
		View.OnClickListener {

	@InjectView(R.id.next_button)
	FrameLayout mNextButton;
	@InjectView(R.id.change_lock_type)
	FrameLayout mChangePattern;
	@InjectView(R.id.app_name)
	TextView mStatus;
	@InjectView(R.id.app_icon)
	ImageView mAppIcon;

	@InjectView(R.id.password)
	TextView mPassword;
	
	/**
	 * Carries the digits from setLayout's reload into initViews. It starts empty, so the first
	 * layout shows no digits.
	 */
	private String mCurrentTypedPassword = "";

	public PasswordLockDialog(Context context, String packageName) {
		super(context, packageName);
		setLayout();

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

    @Override
	public void setLayout() {
		// Keep the digits typed so far across a layout reload
		if(mPassword != null){
			mCurrentTypedPassword = mPassword.getText().toString();
		}
		setContentView(R.layout.password_lock_screen);
		ButterKnife.inject(this);

		initViews();
	}

    /**
     * Ten digit keys plus delete and clear. Each view's tag, not its id, decides what a press
     * does.
     */
    private int[] NUMBERS_VIEWS = {R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9, R.id.num_del, R.id.num_clear};
    private View.OnClickListener numClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            numClicked(view);
        }
    };

	private void initViews() {

        mPassword.setText(mCurrentTypedPassword);
		mChangePattern.setVisibility(View.INVISIBLE);
		mNextButton.setVisibility(View.INVISIBLE);
		mNextButton.setOnClickListener(this);

        for (int id : NUMBERS_VIEWS) {
            findViewById(id).setOnClickListener(numClickListener);
        }


		notifyDataChanged();

	}

    private void numClicked(View button) {
        StringBuilder password = new StringBuilder("");
        password.append(mPassword.getText());
        // A full four-digit entry, such as a wrong PIN left on screen, is wiped by the next key
        // press, and that key itself is ignored.
        if (password.length() == 4) {
            password = password.delete(0, password.length());
        } else {
            // The tag must be a String: "del", "clear", or the characters to append.
            String value = (String) button.getTag();
            switch (value) {
                case "del":
                    if (password.length() > 0)
                        password.deleteCharAt(password.length() - 1);
                    break;
                case "clear":
                    password.delete(0, password.length());
                    break;
                default:
                    password.append(value);
                    break;
            }
        }
        mPassword.setText(password.toString());
        // Example: "123" plus the 4 key gives "1234", which submits at once. callOnClick runs the
        // listener even though the button is invisible.
        if(password.length() == 4){
            mNextButton.callOnClick();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.next_button:
                // An empty entry is never checked.
                if (!TextUtils.isEmpty(mPassword.getText())) {
                    onUnlocked(mPassword.getText().toString());
                }
                break;
        }

    }
}
