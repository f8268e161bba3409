/*
 * Camera-screen actions, dispatched as the enum constant itself and compared by identity.
 */
package com.app.state.camera;

public class CameraEvents {
    public enum Type {
        CHANGE_FLASH,
        CHANGE_RATIO,
        CHANGE_TIMER,
        SWIPE_LEFT,
        SWIPE_RIGHT,
        TIMER_CLEAR
    }
}
