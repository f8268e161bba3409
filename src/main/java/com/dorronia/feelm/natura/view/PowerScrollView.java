/*
 * A touch slider that maps the finger's position on an inset track to a value and reports it to a
 * listener. onTouchEvent turns the x position into power, notifies the listener and redraws.
 * onDraw reads power and positiveOnly to place the bright segment and the thumb. setPower and
 * setIsPositiveOnly change the same state without notifying.
 */
package com.dorronia.feelm.natura.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorronia.feelm.natura.util.DensityUtil;

/**
 * A horizontal slider for the edit screen. Its value runs from -1 to 1 and the active part is
 * drawn from the centre of the track, or from 0 to 1 drawn from the left end once
 * setIsPositiveOnly(true) is called.
 */
public class PowerScrollView extends View {
    private final int thumbRadius = DensityUtil.dpToPx(8);
    private final int trackInset = DensityUtil.dpToPx(25);
    private final int trackHalfHeight = DensityUtil.dpToPx(0.5f);

    private float power = 0f;
    private boolean positiveOnly = false;
    private Paint activePaint = new Paint();
    private Paint trackPaint = new Paint();
    private PowerListener powerListener;

    public PowerScrollView(Context context) {
        this(context, null);
    }

    public PowerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        activePaint.setColor(0xffffffff);
        trackPaint.setColor(0x88e1e1e1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int centerY = getHeight() / 2;
        int left = trackInset;
        int right = getWidth() - trackInset;
        canvas.drawRect(left, centerY - trackHalfHeight, right, centerY + trackHalfHeight, trackPaint);

        // The active part starts at the left end for 0..1 and at the centre for -1..1.
        float start = positiveOnly ? left : (left + right) / 2f;
        // From the left end the thumb moves by power times the track length, and from the centre
        // by power times half of it. With left 50 and right 350, power -1/3 puts it at 200 - 50 =
        // 150.
        float thumb = positiveOnly ? left + (right - left) * power : start + (right - left) / 2f * power;
        // min and max let the segment run left of the centre for negative values.
        canvas.drawRect(Math.min(start, thumb), centerY - trackHalfHeight, Math.max(start, thumb),
                centerY + trackHalfHeight, activePaint);
        canvas.drawCircle(thumb, centerY, thumbRadius, activePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        if (MotionEvent.ACTION_DOWN == action || MotionEvent.ACTION_MOVE == action) {
            // The position along the track as 0..1, then stretched to -1..1 unless positive only.
            float fraction = Math.min(1, Math.max(0, (event.getX() - trackInset) / (getWidth() - trackInset * 2)));
            power = positiveOnly ? fraction : fraction * 2 - 1;

            if (null != powerListener) {
                powerListener.onPowerChanged(power);
            }

            invalidate();
        }

        // Returning true for every action keeps a gesture's move events coming after its down. Up
        // and cancel leave power as it is.
        return true;
    }

    public void setIsPositiveOnly(boolean positiveOnly) {
        this.positiveOnly = positiveOnly;
        invalidate();
    }

    public void setListener(PowerListener listener) {
        this.powerListener = listener;
    }

    /**
     * Sets the value and redraws without notifying the listener; callers update their own texts.
     */
    public void setPower(float newPower) {
        power = newPower;
        invalidate();
    }

    public interface PowerListener {
        void onPowerChanged(float power);
    }
}
