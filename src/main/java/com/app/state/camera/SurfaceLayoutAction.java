/*
 * Carries the preview surface's bounds; CameraState keeps this same Rect object.
 */
package com.app.state.camera;

import android.graphics.Rect;

public class SurfaceLayoutAction {
    public final Rect rect;

    public SurfaceLayoutAction(Rect rect) {
        this.rect = rect;
    }
}
