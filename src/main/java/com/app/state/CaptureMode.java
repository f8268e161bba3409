/*
 * The three screens ModeState switches between; it starts at MODE_CAMERA.
 */
package com.app.state;

public enum CaptureMode {
    MODE_CAMERA,
    MODE_GALLERY,
    MODE_CONFIRM
}
