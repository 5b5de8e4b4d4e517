// Stand-in for PhotoView (com.github.chrisbanes.photoview.OnSingleFlingListener).
package com.github.chrisbanes.photoview;

import android.view.MotionEvent;

public interface OnSingleFlingListener {
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
