/*
 * Reduces camera-screen actions on top of the inherited flash, timer and ratio toggles. A toggle
 * that PreviewState handles ends the method; otherwise timer, surface and gallery actions update
 * the fields here.
 */
package com.app.state.camera;

import android.graphics.Rect;

import com.app.state.AppState;
import com.app.state.preview.PreviewState;

/**
 * The camera screen: the flash, timer and 1:1 ratio toggles as PreviewState keeps them, the
 * running countdown (timerStart 0 means none), the preview surface's bounds and whether the
 * gallery is open over it.
 */
public class CameraState extends PreviewState {
    public long timerStart;
    public long timerTick;
    public Rect surfaceRect = new Rect();
    public boolean galleryOpen;

    @Override
    public boolean reduce(Object action) {
        if (super.reduce(action)) {
            return true;
        }
        if (action instanceof TimerStartAction) {
            timerStart = ((TimerStartAction) action).time;
            // The tick starts equal to the start, so the countdown first shows its full length.
            timerTick = timerStart;
        } else if (action instanceof TimerTickAction) {
            timerTick = ((TimerTickAction) action).time;
        } else if (action == CameraEvents.Type.TIMER_CLEAR || action == AppState.Event.ACTIVITY_PAUSE) {
            // A pause or clear with no countdown running reports no change, so listeners do not
            // re-render.
            if (timerStart == 0) {
                return false;
            }
            timerStart = 0;
        } else if (action instanceof SurfaceLayoutAction) {
            surfaceRect = ((SurfaceLayoutAction) action).rect;
        } else if (action == AppState.Event.MOVE_TO_GALLERY) {
            galleryOpen = true;
        } else if (action == AppState.Event.RETURN_FROM_GALLERY || action == AppState.Event.MOVE_TO_EDIT) {
            galleryOpen = false;
        } else {
            return false;
        }
        return true;
    }
}
