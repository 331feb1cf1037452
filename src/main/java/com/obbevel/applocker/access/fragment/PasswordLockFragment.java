/*
 * PIN entry screen as a fragment. It shows the app named by its arguments and forwards a
 * four-digit entry to the host activity through LockCallback instead of checking it itself.
 * onCreate reads "app_name" from the arguments and initViews reads "package". The host is captured
 * in onAttach and released in onDetach. numClicked edits the shown digits and triggers the hidden
 * next button once four are present.
 */
package com.obbevel.applocker.access.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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

public class PasswordLockFragment extends Fragment implements View.OnClickListener{

    @InjectView(R.id.next_button)
    FrameLayout mNextButton;
    @InjectView(R.id.app_name)
    TextView mStatus;
    @InjectView(R.id.password)
    TextView mPassword;
    @InjectView(R.id.app_icon)
    ImageView mAppIcon;

    /**
     * Stays empty when the arguments carry no "app_name", leaving the status text blank.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.password_lock_screen, container, false);
        ButterKnife.inject(this, rootView);

        initViews();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement LockCallback leaves the listener null, and entries are
        // then dropped.
        if(context != null && context instanceof LockCallback){
            mLockListener = (LockCallback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mLockListener = null;
    }



    private void initViews() {
        mNextButton.setVisibility(View.INVISIBLE);
        mNextButton.setOnClickListener(this);
        // Unlike onCreate, this reads the arguments without a null check, so the fragment must be
        // created with arguments holding "package".
        mAppIcon.setImageDrawable(Utility.getApplicationIcon(getActivity(), getArguments().getString("package")));
        mStatus.setText(mAppName);
    }

    /**
     * This class binds no view to this method; it runs only when called from outside with a view
     * whose tag is a String.
     */
    public void numClicked(View button) {
        StringBuilder password = new StringBuilder("");
        password.append(mPassword.getText());
        // A full entry is wiped by the next press, and that press is ignored. Otherwise "del"
        // drops one character, "clear" empties the entry, and any other tag is appended; for
        // example, "12" followed by "del" gives "1".
        if (password.length() == 4) {
            password = password.delete(0, password.length());
        } else {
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
        if(password.length() == 4){
            mNextButton.callOnClick();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.next_button:


                if (!TextUtils.isEmpty(mPassword.getText())) {
                    if(mLockListener != null){
                        mLockListener.onUnlocked(mPassword.getText().toString());
                    }
                }
                break;
        }

    }
}
