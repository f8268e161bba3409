/*
 * Feeds every touch on a view to a GestureDetector and reports a mostly horizontal fling by
 * calling a hook. Subclasses override onSwipeLeft and onSwipeRight, whose defaults do nothing.
 */
package com.app.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a mostly horizontal fling on the view into onSwipeLeft / onSwipeRight.
 */
public class SwipeListener implements View.OnTouchListener {
    private final GestureDetector detector;

    public SwipeListener(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes onTouch return true for it, so the view keeps
                // receiving the rest of the gesture and a fling can be seen.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The platform may pass no start event for a fling, and without it no distance can
                // be measured.
                if (e1 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                // A tie counts as vertical: dx -300 with dy 40 is a left swipe, while dx 100 with
                // dy 100 is ignored.
                if (Math.abs(dx) <= Math.abs(e2.getY() - e1.getY())) {
                    return false;
                }
                if (dx < 0) {
                    onSwipeLeft();
                } else {
                    onSwipeRight();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }
}
