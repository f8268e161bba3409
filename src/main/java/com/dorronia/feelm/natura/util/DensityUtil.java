/*
 * Converts dp to pixels as dp × densityDpi / 160, rounded; 8 dp at 420 dpi gives 21 px.
 */
package com.dorronia.feelm.natura.util;

import com.dorronia.feelm.natura.FeelmApp;

public class DensityUtil {
    public static int dpToPx(float dipValue) {
        float scale = FeelmApp.getInstance().getResources().getDisplayMetrics().densityDpi;
        return Math.round(dipValue * scale / 160);
    }

    public static int dpToPx(int dipValue) {
        int scale = FeelmApp.getInstance().getResources().getDisplayMetrics().densityDpi;
        // Dividing by 160f keeps the int product from being truncated before rounding.
        return Math.round(dipValue * scale / 160f);
    }
}
