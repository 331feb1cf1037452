/*
 * Loads images into LocalImageView and LoadNotifyImageView on a Robolectric activity and waits for
 * their callbacks. loading sets up a LocalImageView with an error image and an observer that
 * counts successes and errors, then starts loadFilePhoto. The first two tests wait until one
 * callback has arrived. The last test checks that LoadNotifyImageView measures as tall as it is
 * wide.
 */
package com.obbevel.applocker.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.obbevel.applocker.AppTestBase;
import com.obbevel.applocker.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * J17 and J18: the image views that load an APK's icon and a photo through Glide.
 */
public class ImageViewsTest extends AppTestBase {

    private static final String APP_ICON_PNG = "src/main/res/drawable/app_icon.png";

    private LocalImageView loading(String path, AtomicInteger successes, AtomicInteger errors) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocalImageView view = new LocalImageView(activity);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setErrorImageResId(R.drawable.ic_ad_close);
        view.setResponseObserver(new LocalImageView.ResponseObserver() {
            @Override
            public void onError() {
                errors.incrementAndGet();
            }

            @Override
            public void onSuccess() {
                successes.incrementAndGet();
            }
        });
        view.loadFilePhoto(activity, path);
        return view;
    }

    @Test
    public void localImageViewShowsTheIconOfAnApkFile() throws Exception {
        // the resource APK of this build is an APK, with the app's icon
        AtomicInteger successes = new AtomicInteger();
        AtomicInteger errors = new AtomicInteger();
        LocalImageView view = loading(new File("target/resources.ap_").getAbsolutePath(), successes, errors);
        waitUntil(() -> successes.get() + errors.get() > 0);

        // Exactly one callback arrived, and it was a success.
        assertEquals(1, successes.get());
        Bitmap icon = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The centre pixel must match the icon's expected ARGB value, which shows that the APK's
        // icon was drawn rather than the error image.
        assertEquals(0xFFFF9800, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
    }

    @Test
    public void localImageViewShowsTheErrorImageForAFileThatIsNoApk() throws Exception {
        AtomicInteger successes = new AtomicInteger();
        AtomicInteger errors = new AtomicInteger();
        // A PNG is not an APK, so the error callback runs once and the view falls back to the
        // error image.
        LocalImageView view = loading(new File(APP_ICON_PNG).getAbsolutePath(), successes, errors);
        waitUntil(() -> successes.get() + errors.get() > 0);

        assertEquals(1, errors.get());
        assertNotNull(view.getDrawable());
    }

    @Test
    public void loadNotifyImageViewLoadsThroughGlideAndIsSquare() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadNotifyImageView view = new LoadNotifyImageView(activity);
        AtomicInteger loads = new AtomicInteger();
        view.addOnDrawableSetListener(loads::incrementAndGet);
        // Width 200, with a wrap_content height.
        activity.setContentView(view, new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));

        view.setImagePath(new File(APP_ICON_PNG).getAbsolutePath());
        // Waits for both the drawable and the listener, so the drawable was set through the load
        // and the listener has been called.
        waitUntil(() -> view.getDrawable() != null && loads.get() > 0);

        // Measured exactly 200 wide with no height limit, the square view must come out 200 tall.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(200, view.getMeasuredHeight());
    }
}
