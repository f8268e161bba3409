/*
 * Reduces the three camera toggles, where each CHANGE_ action flips one. The preview store and
 * CameraState both reduce the same action, so they stay equal only if they started equal.
 */
package com.app.state.preview;

import com.app.state.State;
import com.app.state.camera.CameraEvents;

/**
 * The user's flash, timer and ratio choices, which PreviewBinder keeps across launches.
 */
public class PreviewState implements State {
    public boolean flashOn;
    public boolean timerOn;
    public boolean squareRatio;

    @Override
    public boolean reduce(Object action) {
        if (action == CameraEvents.Type.CHANGE_FLASH) {
            flashOn = !flashOn;
        } else if (action == CameraEvents.Type.CHANGE_TIMER) {
            timerOn = !timerOn;
        } else if (action == CameraEvents.Type.CHANGE_RATIO) {
            squareRatio = !squareRatio;
        } else if (action instanceof PreviewAction && ((PreviewAction) action).state != this) {
            PreviewState choices = ((PreviewAction) action).state;
            flashOn = choices.flashOn;
            timerOn = choices.timerOn;
            squareRatio = choices.squareRatio;
        } else {
            return false;
        }
        return true;
    }
}
