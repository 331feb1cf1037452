/*
 * Shows the icon of an APK file given its path. loadFilePhoto stores the path and context and
 * tries to start a load, and onLayout tries again once the view has a size. Each load is an
 * AsyncTask ImageLoader that reads the package info and converts its icon to a Bitmap in the
 * background. It then shows either that bitmap or the error image and notifies the
 * ResponseObserver. mImageLoader holds the latest task: a new path cancels it, the same path is
 * skipped, and detaching from the window cancels it and clears the image.
 */
package com.obbevel.applocker.widget;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obbevel.applocker.R;
import com.obbevel.applocker.model.AppItem;
import com.obbevel.applocker.utils.BitmapUtil;
import com.obbevel.applocker.utils.Utility;

public class LocalImageView extends ImageView {

    private String mPath;
    /**
     * Kept after its task finishes, so its path records what was last loaded or is still loading.
     */
    private ImageLoader mImageLoader;
    /**
     * A value of 0 means no resource is set; the same holds for mErrorImageId.
     */
    private int mDefaultImageId;
    private int mErrorImageId;
    private ResponseObserver mObserver;
    /**
     * Read by ImageLoader.doInBackground. Loads start only after loadFilePhoto has set mPath, so
     * this field is set by then.
     */
    private Context mContext;
    public interface ResponseObserver {
        public void onError();
        public void onSuccess();
    }

    public LocalImageView(Context context) {
        this(context, null);
    }
    public LocalImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setResponseObserver(ResponseObserver observer){
        mObserver = observer;
    }


    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }


    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }

    public void setResolution(int photo_width, int photo_height) {
    }

    private void loadImageIfNecessary(final boolean isInLayoutPass) {
        int width = getWidth();
        int height = getHeight();
        boolean isFullyWrapContent = getLayoutParams() != null
                && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
                && getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
        // Before the first layout the view has no size, so the load waits. The onLayout call
        // starts it once width or height is nonzero, or at once when both dimensions are
        // wrap_content.
        if (width == 0 && height == 0 && !isFullyWrapContent) {
            return;
        }
        // if the path to be loaded in this view is missing,
        // cancel any old requests and clear the currently loaded image.
        if (mPath == null) {
            if (mImageLoader != null) {
                mImageLoader.cancel(true);
                mImageLoader = null;
            }
            setDefaultImageOrNull();
            return;
        }

        // the same path is already being loaded
        if (mImageLoader != null && mImageLoader.getPath() != null && mImageLoader.getPath().equals(mPath)) {
            return;
        }


        // if there was an old request in this view, check if it needs to be canceled.
        if (mImageLoader != null && mImageLoader.getPath() != null && !mImageLoader.getPath().equals(mPath)) {
            // cancel the request.
            mImageLoader.cancel(true);
            setDefaultImageOrNull();
        }

        // For example, loadFilePhoto(ctx, "a.apk") at size 0x0 returns early; the next onLayout
        // then starts a loader for "a.apk" with isInLayoutPass true.
        ImageLoader newLoader = new ImageLoader(getContext(), mPath, isInLayoutPass);
        newLoader.execute();
        mImageLoader = newLoader;
    }

    private void setDefaultImageOrNull() {
        // With no default resource set, the image is cleared and only the app_icon_bg background
        // shows.
        if (mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        } else {
            setImageBitmap(null);
            setBackgroundResource(R.drawable.app_icon_bg);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // This runs on every layout pass; the path checks above keep repeated calls from starting
        // extra loads.
        loadImageIfNecessary(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling and nulling the loader means a later attach and layout starts a fresh load
        // for mPath.
        if (mImageLoader != null) {
            mImageLoader.cancel(true);
            setImageBitmap(null);
            mImageLoader = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }


    /**
     * Loads the icon of the local APK file at the given path.
     *
     * @param path
     */
    public void loadFilePhoto(Context context, String path) {
        mContext = context;
        mPath = path;
        loadImageIfNecessary(false);
    }

    /**
     * load image
     */
    private class ImageLoader extends AsyncTask<Void, Void, Bitmap> {
        private String path;
        private boolean isInLayoutPass = false;
        Context context;

        public ImageLoader(Context context, String path, boolean isInLayoutPass) {
            this.isInLayoutPass = isInLayoutPass;
            this.path = path;
            this.context = context;
        }

        public String getPath() {
            return path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work and shows the default image over
            // app_icon_bg while the icon loads.
            setImageResource(mDefaultImageId);
            setBackgroundResource(R.drawable.app_icon_bg);

        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // icon of the local APK file

            Bitmap bm = null;
            try {
                // Runs on a worker thread; any exception becomes a null bitmap, which
                // onPostExecute handles as an error.
                AppItem appItem = Utility.getApkFileInfo(mContext, path);
                if (appItem != null) {
                    ApplicationInfo applicationInfo = appItem.getInfo();
                    Drawable drawable = applicationInfo.loadIcon(mContext.getPackageManager());
                    bm = BitmapUtil.drawableToBitmap(drawable);
                }
            } catch (Exception e) {
                e.printStackTrace();
                bm = null;
            }
            return bm;
        }

        @Override
        protected void onPostExecute(final Bitmap bm) {
            // On failure the background stays. If no error image is set, whatever onPreExecute
            // showed stays visible.
            if (bm == null) {
                setBackgroundResource(R.drawable.app_icon_bg);
                if (mErrorImageId != 0) {
                    setImageResource(mErrorImageId);
                }
                if (mObserver != null){
                    mObserver.onError();
                }
            } else {
                // A loaded icon draws itself, so the placeholder background is made transparent.
                setBackgroundColor(ContextCompat.getColor(getContext(),android.R.color.transparent));
                if (isInLayoutPass) {
                    // A load started from onLayout sets its bitmap in a later message, not while
                    // that layout pass is still running.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // A load cancelled by detach or a new path meanwhile sets nothing.
                            if (isCancelled()) return;
                            // Clearing the flag makes the re-entered onPostExecute take the direct
                            // branch instead of posting again.
                            isInLayoutPass = false;
                            onPostExecute(bm);
                        }
                    });

                } else {

                    setImageBitmap(bm);
                    if (mObserver != null){
                        mObserver.onSuccess();
                    }

                }
            }
        }
    }

}
