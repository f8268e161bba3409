/*
 * Tracks the current screen as a CaptureMode and moves it between camera, gallery and edit on
 * AppState events.
 */
package com.app.state;

/**
 * Which screen is up: the camera, the gallery over it, or the edit screen.
 */
public class ModeState implements State {
    public CaptureMode mode = CaptureMode.MODE_CAMERA;

    @Override
    public boolean reduce(Object action) {
        CaptureMode next = mode;
        if (action == AppState.Event.MOVE_TO_GALLERY) {
            next = CaptureMode.MODE_GALLERY;
        } else if (action == AppState.Event.MOVE_TO_EDIT) {
            next = CaptureMode.MODE_CONFIRM;
        } else if (action == AppState.Event.RETURN_FROM_GALLERY || action == AppState.Event.RETURN_FROM_EDIT) {
            next = CaptureMode.MODE_CAMERA;
        }
        // A change is reported only when the mode really moves: MOVE_TO_GALLERY while already in
        // the gallery returns false, and RETURN_FROM_EDIT_DONE never moves it.
        boolean changed = next != mode;
        mode = next;
        return changed;
    }
}
