package com.app.state.camera;

import android.graphics.Rect;

import com.app.state.AppState;
import com.app.state.State;
import com.app.state.preview.PreviewAction;

/**
 * The camera screen: flash, timer and 1:1 ratio toggles, the running countdown (timerStart 0
 * means none), the preview surface's bounds and whether the gallery is open over it.
 */
public class CameraState implements State {
    public boolean flashOn;
    public boolean timerOn;
    public boolean squareRatio;
    public long timerStart;
    public long timerTick;
    public Rect surfaceRect = new Rect();
    public boolean galleryOpen;

    @Override
    public boolean reduce(Object action) {
        if (action == CameraEvents.Type.CHANGE_FLASH) {
            flashOn = !flashOn;
        } else if (action == CameraEvents.Type.CHANGE_TIMER) {
            timerOn = !timerOn;
        } else if (action == CameraEvents.Type.CHANGE_RATIO) {
            squareRatio = !squareRatio;
        } else if (action instanceof PreviewAction) {
            PreviewAction preview = (PreviewAction) action;
            flashOn = preview.state.flashOn;
            timerOn = preview.state.timerOn;
            squareRatio = preview.state.squareRatio;
        } else if (action instanceof TimerStartAction) {
            timerStart = ((TimerStartAction) action).time;
            timerTick = timerStart;
        } else if (action instanceof TimerTickAction) {
            timerTick = ((TimerTickAction) action).time;
        } else if (action == CameraEvents.Type.TIMER_CLEAR || action == AppState.Event.ACTIVITY_PAUSE) {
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
