/*
 * Extends SquareImageView with a single PhotoLoadListener. The listener is called after an image
 * is set by drawable, resource or URI, and after every setFrame, so it also fires whenever layout
 * assigns bounds. setImagePath loads a path through Glide into this view with cross-fade and with
 * both memory and disk caching turned off, so the listener may fire more than once per load.
 */
package com.obbevel.applocker.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Notify caller when dependant view has loaded.
 */
public class LoadNotifyImageView extends SquareImageView {

    private PhotoLoadListener mLoadLsnr;

    public LoadNotifyImageView(Context context) {
        super(context);
    }

    public LoadNotifyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier listener; passing null stops the notifications.
     */
    public void addOnDrawableSetListener(PhotoLoadListener loadListener) {
        this.mLoadLsnr = loadListener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mLoadLsnr != null) {
            mLoadLsnr.onPhotoLoaded();
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (mLoadLsnr != null) {
            mLoadLsnr.onPhotoLoaded();
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        if (mLoadLsnr != null) {
            mLoadLsnr.onPhotoLoaded();
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // The listener fires even when the frame did not change and setFrame returns false.
        boolean changed = super.setFrame(l, t, r, b);
        if (mLoadLsnr != null) {
            mLoadLsnr.onPhotoLoaded();
        }
        return changed;
    }

    public void setImagePath(String uri) {
        // Because caching is skipped, every call reads the image from its source again.
        Glide.with(getContext()).load(uri).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).crossFade().into(this);
    }

    /**
     * Photo loaded listener to get notify when
     * a dependant view has loaded.
     */
    public interface PhotoLoadListener {
        void onPhotoLoaded();
    }
}
