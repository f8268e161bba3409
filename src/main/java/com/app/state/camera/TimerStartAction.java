/*
 * Starts the countdown at a time in milliseconds, as CameraViewBinder's 5000 ms count reads it.
 */
package com.app.state.camera;

public class TimerStartAction {
    public final long time;

    public TimerStartAction(long time) {
        this.time = time;
    }
}
