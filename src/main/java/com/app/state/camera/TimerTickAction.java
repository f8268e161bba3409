/*
 * Moves the countdown's current time, in the same units as its start.
 */
package com.app.state.camera;

public class TimerTickAction {
    public final long time;

    public TimerTickAction(long time) {
        this.time = time;
    }
}
