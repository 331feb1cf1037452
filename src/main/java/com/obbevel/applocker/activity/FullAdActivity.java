/*
 * Shows a full-screen ad page filled from the static getters of FullScreenAdHelper. onCreate
 * removes the title bar and sets fullscreen, inflates the layout, injects the views, fills them
 * through viewAdData and wires three click listeners. Download opens the helper's download URL,
 * the close icon finishes the activity, and the email icon hands a fixed address to
 * Utility.sendEmail. onDestroy tells the helper to cancel loading.
 */
package com.obbevel.applocker.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.obbevel.applocker.R;
import com.obbevel.applocker.helper.FullScreenAdHelper;
import com.obbevel.applocker.utils.Utility;
import com.obbevel.applocker.widget.LoadNotifyImageView;

public class FullAdActivity extends AppCompatActivity {
    @InjectView(R.id.ad_photo)
    LoadNotifyImageView mAdPhoto;
    @InjectView(R.id.close)
    ImageView mIVClose;
    @InjectView(R.id.ad_download)
    ImageView mIvDownload;
    @InjectView(R.id.ad_title)
    TextView mTitle;
    @InjectView(R.id.ad_description)
    TextView mDescription;
    @InjectView(R.id.ad_close)
    TextView mTVClose;
    @InjectView(R.id.ad_email_us)
    ImageView mIVEmail;


    private static final String CONTACT_EMAIL ="contact@mail.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full screen and without title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The feature request and these flags come before setContentView because window features
        // cannot be requested once content has been set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Injection must follow inflation, and viewAdData and the listener setup below both
        // dereference injected fields, so this order is required.
        setContentView(R.layout.exit_ad_view);
        ButterKnife.inject(this);
        viewAdData();
        mIvDownload.setOnClickListener(downloadClickListener);
        mIVClose.setOnClickListener(closeClickListener);
        mIVEmail.setOnClickListener(emailClickListener);

    }

    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utility.openUrl(FullAdActivity.this, FullScreenAdHelper.getDownload_url());
        }
    };

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener emailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Utility.sendEmail(FullAdActivity.this, CONTACT_EMAIL, "", "");
        }
    };



    /**
     * Uses the bitmap the helper already holds when there is one. Only when getPhoto returns null
     * is the image URL handed to the view to load itself. Title and description are set either
     * way.
     */
    private void viewAdData(){
        Bitmap photo = FullScreenAdHelper.getPhoto();

        if(photo == null){
            mAdPhoto.setImagePath(FullScreenAdHelper.getImageUrl());
        }else{
            mAdPhoto.setImageBitmap(photo);

        }
        mTitle.setText(FullScreenAdHelper.getTitle());
        mDescription.setText(FullScreenAdHelper.getDescription());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after the superclass teardown on every destroy, whether the user closed the ad or
        // the system ended the activity.
        FullScreenAdHelper.cancelLoading();
    }
}
