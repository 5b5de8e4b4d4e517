/*
 * Passes touch events to ViewPager unchanged and catches the IllegalArgumentException that its
 * touch handling can throw.
 */
package cz.dornetix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager for zoomable pages. A pinch that ends on a page while the pager handles the touch
 * makes ViewPager throw IllegalArgumentException ("pointerIndex out of range"); such an event is
 * dropped instead of ending the app.
 */
public class HackViewPager extends ViewPager {

    public HackViewPager(Context context) {
        super(context);
    }

    public HackViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // False lets the touch go on to the child page, which keeps handling the gesture.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // False reports the event as not consumed, so the pager ignores the broken event.
            return false;
        }
    }
}
