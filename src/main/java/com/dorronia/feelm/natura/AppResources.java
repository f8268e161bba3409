package com.dorronia.feelm.natura;

import com.nahir.esper.fotografia.R;

public class AppResources {
    public static class StyleableResources {
        /**
         * aspectWidth first, then aspectHeight, as FixedAspectRatioFrameLayout reads them by
         * position.
         */
        public static final int[] FixedAspectRatioFrameLayout = R.styleable.FixedAspectRatioFrameLayout;
    }
}
