/*
 * Puts a ReversingAdapter between the caller's adapter and ViewPager, and wraps each page listener
 * in a ReversingListener. ViewPager then works in its own left-to-right positions while the caller
 * sees adapter positions. The current-item calls, the adapter callbacks and the listener callbacks
 * all use the one mapping in reverse, which reads the layout direction again on each call. Outside
 * RTL, or with no adapter, every position passes through unchanged.
 */
package com.obbevel.applocker.widget.rtlpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * A ViewPager whose pages run right to left when the layout direction is RTL. Its callers keep
 * speaking adapter positions: the pager reverses them on the way in and out.
 */
public class RtlViewPager extends ViewPager {
    /**
     * Maps each caller listener to the wrapper given to ViewPager, so that removal can find the
     * wrapper; remove ignores a listener that is not in the map.
     */
    private final Map<OnPageChangeListener, ReversingListener> mListeners = new HashMap<>();
    private ReversingAdapter mReversingAdapter;

    public RtlViewPager(Context context) {
        super(context);
    }

    public RtlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * An adapter position as the inner pager's position, and back: the same mapping both ways.
     */
    private int reverse(int position) {
        // Example with 3 pages in RTL: 0 maps to 2, 1 to 1 and 2 to 0; applying it twice gives
        // back the position.
        return mReversingAdapter == null || !isRtl() ? position : mReversingAdapter.getCount() - 1 - position;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        mReversingAdapter = adapter == null ? null : new ReversingAdapter(adapter);
        super.setAdapter(mReversingAdapter);
        // Calls super directly because reverse(0) is already an inner position, and
        // this.setCurrentItem would reverse it a second time. In RTL this shows the caller's first
        // page, which sits at the inner end.
        super.setCurrentItem(reverse(0), false);
    }

    @Override
    public PagerAdapter getAdapter() {
        // Hands back the caller's adapter, not the wrapper.
        return mReversingAdapter == null ? null : mReversingAdapter.mAdapter;
    }

    @Override
    public int getCurrentItem() {
        return reverse(super.getCurrentItem());
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(reverse(item));
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(reverse(item), smoothScroll);
    }

    @Override
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        ReversingListener reversing = new ReversingListener(listener);
        mListeners.put(listener, reversing);
        super.addOnPageChangeListener(reversing);
    }

    @Override
    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        ReversingListener reversing = mListeners.remove(listener);
        if (reversing != null) {
            super.removeOnPageChangeListener(reversing);
        }
    }

    private class ReversingListener implements OnPageChangeListener {
        private final OnPageChangeListener mListener;

        ReversingListener(OnPageChangeListener listener) {
            mListener = listener;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (!isRtl() || mReversingAdapter == null) {
                mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                return;
            }
            // The inner scroll position is position plus offset, and its mirror is split back into
            // page and offset. Example with 3 pages: inner 0 at 0.25 gives 1.75, so page 1, offset
            // 0.75, and 0.75 of the view width in pixels.
            float reversed = mReversingAdapter.getCount() - 1 - position - positionOffset;
            int page = (int) Math.floor(reversed);
            float offset = reversed - page;
            mListener.onPageScrolled(page, offset, (int) (offset * getWidth()));
        }

        @Override
        public void onPageSelected(int position) {
            // Selected positions are whole pages, so the plain mapping is enough.
            mListener.onPageSelected(reverse(position));
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    /**
     * Shows the caller's adapter with its positions reversed in RTL.
     */
    private class ReversingAdapter extends PagerAdapter {
        private final PagerAdapter mAdapter;

        ReversingAdapter(PagerAdapter adapter) {
            mAdapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    // Passes the caller's data changes on to ViewPager, which observes the wrapper
                    // rather than the caller's adapter.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return mAdapter.isViewFromObject(view, object);
        }

        @Override
        public int getItemPosition(Object object) {
            int position = mAdapter.getItemPosition(object);
            // Negative results are ViewPager's POSITION_UNCHANGED and POSITION_NONE flags, not
            // positions, so they pass through unreversed.
            return position < 0 ? position : reverse(position);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            mAdapter.startUpdate(container);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // ViewPager asks by inner position; the caller's adapter is asked for the mirrored
            // one.
            return mAdapter.instantiateItem(container, reverse(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mAdapter.destroyItem(container, reverse(position), object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            mAdapter.setPrimaryItem(container, reverse(position), object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            mAdapter.finishUpdate(container);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mAdapter.getPageTitle(reverse(position));
        }

        @Override
        public float getPageWidth(int position) {
            return mAdapter.getPageWidth(reverse(position));
        }

        @Override
        public Parcelable saveState() {
            // Saved state belongs to the caller's adapter and needs no position mapping.
            return mAdapter.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            mAdapter.restoreState(state, loader);
        }
    }
}
