/*
 * Shows tap-to-focus feedback. A tap reports its position, as fractions of the view's width and
 * height, to a listener, then draws a white ring there that shrinks and disappears. Drawing is
 * switched off with setWillNotDraw until a tap; the view then redraws itself every 5 ms until one
 * second has passed, and turns drawing off again.
 */
package com.dorronia.feelm.natura.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorronia.feelm.natura.util.DensityUtil;

public class CameraFocusView extends View {
    private FocusListener focusListener = null;
    private float touchX = 0f;
    private float touchY = 0f;
    private long touchTime = 0;
    private Paint paint = new Paint();
    /**
     * Ring radius at rest; radiusRange is the extra radius at the moment of the tap.
     */
    private float baseRadius = DensityUtil.dpToPx(30);
    private float radiusRange = DensityUtil.dpToPx(20);

    public CameraFocusView(Context context) {
        super(context);

        setupPaint(context);
    }

    public CameraFocusView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupPaint(context);
    }

    public CameraFocusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupPaint(context);
    }

    private void setupPaint(Context context) {
        setWillNotDraw(true);

        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DensityUtil.dpToPx(1.5f));
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (0 != touchTime) {
            long diffTime = SystemClock.elapsedRealtime() - touchTime;
            // The extra radius shrinks linearly to zero over the first 100 ms, after which the
            // ring stays at baseRadius; 50 ms after the tap it is baseRadius + radiusRange / 2.
            float touchRadius = baseRadius + Math.max(0f, (radiusRange * (100 - diffTime) / 100));

            // The stored fractions are scaled back to pixels with the current size, so the ring
            // stays at the same relative spot.
            canvas.drawCircle(touchX * getWidth(), touchY * getHeight(), touchRadius, paint);

            // After 1000 ms the animation ends, and touchTime 0 marks the view as idle.
            if (1000 <= diffTime) {
                touchTime = 0;
                setWillNotDraw(true);
            } else {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                    }
                }, 5);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lifting counts as a tap; a lift at x = 540 on a 1080 px wide view
        // reports 0.5.
        if (MotionEvent.ACTION_UP == event.getAction()) {
            float normalizedX = event.getX() / getWidth();
            float normalizedY = event.getY() / getHeight();

            if (null != focusListener) {
                focusListener.onFocus(normalizedX, normalizedY);
            }

            touchX = normalizedX;
            touchY = normalizedY;
            touchTime = SystemClock.elapsedRealtime();

            setWillNotDraw(false);
            invalidate();
        }

        return super.onTouchEvent(event);
    }

    public void setListener(FocusListener listener) {
        this.focusListener = listener;
    }

    public interface FocusListener {
        void onFocus(float focusX, float focusY);
    }
}
