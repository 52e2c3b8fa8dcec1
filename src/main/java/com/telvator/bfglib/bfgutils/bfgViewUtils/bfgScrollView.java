/*
 * A ScrollView that tells registered listeners when vertical scrolling is clamped at the top or
 * bottom. It also reports whether its first child is taller than the space inside its padding.
 * Adding, removing and notifying all lock the listener list, so these steps don't interleave.
 */
package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import java.util.Vector;

public class bfgScrollView extends ScrollView {

    public interface bfgScrollToEndListener {
        void onScrolledToEnd(bfgScrollView view, boolean scrolledToTop);
    }

    private Vector<bfgScrollToEndListener> mListeners = new Vector<>();

    public bfgScrollView(Context context) {
        super(context);
    }

    public bfgScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public bfgScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public bfgScrollView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        // A clamped vertical scroll has hit a bound; a scrollY of 0 is the top, and any other
        // clamped value is the bottom.
        if (clampedY) {
            synchronized (mListeners) {
                boolean isTop = (scrollY == 0);
                for (bfgScrollToEndListener listener : mListeners) {
                    listener.onScrolledToEnd(this, isTop);
                }
            }
        }
    }

    public synchronized void addScrollCompleteListener(bfgScrollToEndListener listener) {
        synchronized (mListeners) {
            // A listener added twice is stored once, so it gets one callback for each event.
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public synchronized void removeScrollCompleteListener(bfgScrollToEndListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    public boolean canScroll() {
        boolean canScroll = false;
        View child = getChildAt(0);
        if (child != null) {
            int childHeight = child.getHeight();
            // Example: a height of 500 with a child of 480 and padding of 10 and 20 gives 510,
            // which exceeds 500, so the view can scroll. With no child, the result is false.
            if (getHeight() < childHeight + getPaddingTop() + getPaddingBottom()) {
                canScroll = true;
            }
        }
        return canScroll;
    }

}
