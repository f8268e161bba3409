/*
 * Setup helpers shared by the Robolectric tests. launch grants permissions, registers two shadow
 * cameras and runs the activity to resumed. drawFrames, idle and field let a test drive rendering,
 * run main-thread work and read private state.
 */
package com.dorronia.feelm.natura;

import android.Manifest;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.dorronia.feelm.natura.activity.MainActivity;
import com.dorronia.feelm.natura.host.ShadowGpuSurfaceView;
import com.nahir.esper.fotografia.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start: the permissions a user grants, a back and a front camera, then
 * MainActivity through create, start and resume.
 */
public class AppLaunch {
    public static ActivityController<MainActivity> launch(boolean storageGranted) {
        // The camera permission is always granted and storage only on request, so a test can watch
        // the activity ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        if (storageGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Registered before setup so both cameras exist when the activity starts.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        // The preview sizes, focus modes and single focus area go on the parameters of the shadow
        // camera opened for this id. tapPreviewFocusesThere reads the focus settings back the same
        // way.
        Camera.Parameters params = Camera.open(id).getParameters();
        shadowOf(params).addSupportedPreviewSize(2048, 1536);
        shadowOf(params).addSupportedPreviewSize(1920, 1080);
        shadowOf(params).addSupportedPreviewSize(1600, 1200);
        shadowOf(params).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        shadowOf(params).setMaxNumFocusAreas(1);
    }

    public static void drawFrames(MainActivity activity, int count) {
        ShadowGpuSurfaceView.drawFrames((GLSurfaceView) activity.findViewById(R.id.camera_surface_view), count);
    }

    /**
     * Runs the main looper's queued tasks, such as results posted from other threads.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A private field of the activity or of a library class that keeps a value to itself. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        // Walks from the runtime class up through its superclasses and returns the first field
        // with that name, so a subclass field hides a same-named one above it.
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return (T) f.get(owner);
                }
            }
        }
    }
}
