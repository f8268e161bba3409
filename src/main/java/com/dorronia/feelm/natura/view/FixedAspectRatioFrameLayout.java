/*
 * Frame layout that sizes itself to a fixed width-to-height ratio, 4:3 unless aspectWidth and
 * aspectHeight are given in XML, taking the largest such size that fits the space offered.
 */
package com.dorronia.feelm.natura.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.nahir.esper.fotografia.R;

public class FixedAspectRatioFrameLayout extends FrameLayout {
    /**
     * These defaults stay in place when the layout is built from code, where no attributes are
     * read.
     */
    private int aspectWidth = 4;
    private int aspectHeight = 3;

    public FixedAspectRatioFrameLayout(Context context) {
        super(context);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAspectAttributes(context, attrs);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAspectAttributes(context, attrs);
    }

    /**
     * Set aspect ratio from attributes
     */
    private void readAspectAttributes(Context context, AttributeSet attrs) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectRatioFrameLayout);

        aspectWidth = arr.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectWidth, 4);
        aspectHeight = arr.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectHeight, 3);

        arr.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        int modifiedWidth = widthSize;
        // The width is fitted first; 4:3 in a 1080 × 1000 space gives 1080 × 810, and integer
        // division rounds down.
        int modifiedHeight = aspectHeight * modifiedWidth / aspectWidth;

        // If that is too tall, the height is fitted instead; 4:3 in a 1080 × 600 space gives 800 ×
        // 600.
        if (modifiedHeight > heightSize) {
            modifiedHeight = heightSize;
            modifiedWidth = aspectWidth * modifiedHeight / aspectHeight;
        }
        // Both sizes are passed as EXACTLY, so the frame and its children are measured against
        // this box whatever mode the parent sent.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(modifiedWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(modifiedHeight, View.MeasureSpec.EXACTLY));
    }
}
