/*
 * Horizontal slider for a power value from 0 to 1. It draws a thin track inset from both edges, a
 * filled part up to the current value, and a round thumb at the end of the filled part. Touch-down
 * and drags set the value from the finger's x position and report it to the listener; setPower
 * sets the value from code, without clamping, and reports it the same way. applyTheme switches
 * between light and dark paint colours.
 */
package com.dorronia.feelm.natura.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorronia.feelm.natura.util.DensityUtil;

public class MainPowerScrollView extends View {
    /**
     * Sizes in dp, converted to pixels once in initialize.
     */
    private static int thumbRadiusDp = 8;
    private static int trackInsetDp = 25;
    /**
     * Used as half the track height, so the drawn track is twice this tall.
     */
    private static float trackHeightDp = 0.5f;

    private int thumbRadius;
    private int trackInset;
    private int trackHalfHeight;

    /**
     * Fraction of the track that is filled; it starts at 0.75.
     */
    private float power = 0.75f;
    /**
     * Set in onLayout. Only its width and height are used, so the parent-relative offset does not
     * matter.
     */
    private Rect bounds = new Rect();
    private Paint activePaint = new Paint();
    private Paint trackPaint = new Paint();
    private PowerListener powerListener;

    public MainPowerScrollView(Context context) {
        super(context);

        initialize();
    }

    public MainPowerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public MainPowerScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize();
    }

    private void initialize() {
        thumbRadius = DensityUtil.dpToPx(thumbRadiusDp);
        trackInset = DensityUtil.dpToPx(trackInsetDp);
        trackHalfHeight = DensityUtil.dpToPx(trackHeightDp);

        // The view starts with the dark colours until a caller picks otherwise.
        applyTheme(true);
    }

    public void applyTheme(boolean isDark) {
        if (isDark) {
            activePaint.setColor(0xffffffff);
            // The dark theme uses a white fill and thumb over a half-transparent grey track.
            trackPaint.setColor(0x88e1e1e1);
        } else {
            activePaint.setColor(0xff333333);
            trackPaint.setColor(0xffe1e1e1);
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int centerY = bounds.height() / 2;

        int left = trackInset;
        int top = centerY - trackHalfHeight;
        int right = bounds.width() - trackInset;
        int bottom = centerY + trackHalfHeight;

        // Draw track
        canvas.drawRect(left, top, right, bottom, trackPaint);

        // Draw active
        int width = right - left;
        // A 1000 px wide view with a 75 px inset has an 850 px track, so power 0.5 puts the thumb
        // at 75 + 425 = 500.
        int activeRight = (int) (left + width * power);
        canvas.drawRect(left, top, activeRight, bottom, activePaint);

        // Draw thumb
        canvas.drawCircle(activeRight, centerY, thumbRadius, activePaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Stored for onDraw and touch handling, which need the view's size.
        bounds.set(left, top, right, bottom);
        if (changed) {
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        if (MotionEvent.ACTION_DOWN == action || MotionEvent.ACTION_MOVE == action) {
            // This is the inverse of the drawing: x = 500 with the same 75 px inset and 850 px
            // track gives 0.5. Touches left of the track give 0, and touches right of it give 1.
            power = Math.min(1, Math.max(0, (event.getX() - trackInset) / (bounds.width() - trackInset * 2)));

            if (null != powerListener) {
                powerListener.onPowerChanged(power);
            }

            invalidate();
        }

        // Consuming every event, ACTION_DOWN included, keeps the following MOVE events coming to
        // this view.
        return true;
    }

    public void setListener(PowerListener listener) {
        this.powerListener = listener;
    }

    public void setPower(float newPower) {
        // Unlike touch input, the value is stored without clamping, and the listener is called
        // even when the value has not changed.
        power = newPower;

        if (null != powerListener) {
            powerListener.onPowerChanged(power);
        }

        invalidate();
    }

    public interface PowerListener {
        void onPowerChanged(float newPower);
    }
}
