/*
 * Wraps the static android.hardware.Camera calls that count, open and describe cameras. The
 * constructor keeps nothing, and getCameraInfo copies only the facing into the helper's own
 * CameraInfo.
 */
package jp.co.cyberagent.android.gpuimage.camera;

import android.app.Activity;
import android.hardware.Camera;

/**
 * The app's camera helper: counts and opens the device cameras and tells their facing and the
 * display orientation a preview needs.
 */
public class CameraHelper {
    public CameraHelper(Activity activity) {
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public Camera openCamera(int id) {
        return Camera.open(id);
    }

    public void getCameraInfo(int id, CameraInfo info) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(id, cameraInfo);
        info.facing = cameraInfo.facing;
    }

    /**
     * The clockwise degrees the preview is turned for the display's current rotation; a front
     * camera's result is mirrored.
     */
    public int getCameraDisplayOrientation(Activity activity, int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        // getRotation gives 0 to 3 quarter turns, so degrees is 0, 90, 180 or 270.
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera at 270 with no rotation gives (360 - 270) % 360 = 90. A back camera
            // at 90 gives (90 - 0 + 360) % 360 = 90.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Camera facing, one of Camera.CameraInfo's CAMERA_FACING_* values.
     */
    public static class CameraInfo {
        public int facing;
    }
}
