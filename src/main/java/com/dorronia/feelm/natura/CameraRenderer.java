/*
 * Extends GPUImage's renderer to switch between the camera preview and a still image, keep the
 * current filter group, run queued tasks and read frames back as bitmaps. Callers change fields
 * and queue work; onDrawFrame then runs the due tasks on the GL thread before drawing. Every
 * capture is sized from the last surface size.
 */
package com.dorronia.feelm.natura;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.app.common.ResultCallback;
import com.app.common.Task;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

/**
 * Draws the camera preview, or in the edit screen a still image, through the current filter
 * group. Tasks queued with queueTask run on the GL thread at the start of the next frame;
 * runnables queued with queueRunnable run before the frame about to be drawn.
 */
public class CameraRenderer extends GPUImageRenderer {
    private final List<Task> tasks = new ArrayList<>();
    private GPUImageFilterGroup filterGroup;
    /**
     * Volatile, so that a write on one thread is seen by reads on another, such as in
     * onPreviewFrame.
     */
    private volatile Camera camera;
    private volatile boolean imageMode;
    private Rotation cameraRotation = Rotation.NORMAL;
    private boolean flipHorizontal;
    private boolean flipVertical;
    private int frameWidth;
    private int frameHeight;

    public CameraRenderer(Context context) {
        super(new GPUImageFilter());
    }

    public void setSurface(GLSurfaceView surfaceView) {
        // GPUImage's shaders need an OpenGL ES 2 context, and the version must be set before the
        // renderer.
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setRenderer(this);
    }

    /**
     * Starts the camera's preview into this renderer. The rotation (clockwise degrees) and flips
     * are kept for returning from the image mode.
     */
    public void setUpCamera(Camera camera, int rotation, boolean flipHorizontal, boolean flipVertical) {
        this.camera = camera;
        // Rotation's values run NORMAL, 90, 180, 270, so 270 degrees picks index 3 and 360 wraps
        // to 0.
        this.cameraRotation = Rotation.values()[(rotation / 90) % 4];
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        setUpSurfaceTexture(camera);
        // In image mode the stored values wait for showCamera, which keeps the still image
        // upright.
        if (!imageMode) {
            setRotationCamera(cameraRotation, flipHorizontal, flipVertical);
        }
    }

    /**
     * Frames of a released camera, and all frames while an image is shown, are dropped.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (!imageMode && frameCamera == camera) {
            super.onPreviewFrame(data, frameCamera);
        }
    }

    public void releaseCamera() {
        // Clearing the reference makes onPreviewFrame drop every later frame, including ones still
        // arriving from the old camera.
        camera = null;
    }

    /**
     * The edit screen: shows the bitmap upright instead of the camera preview.
     */
    public void setImage(Bitmap bitmap) {
        imageMode = true;
        setRotation(Rotation.NORMAL, false, false);
        setImageBitmap(bitmap, false);
    }

    public void showCamera() {
        imageMode = false;
        deleteImage();
        setRotationCamera(cameraRotation, flipHorizontal, flipVertical);
    }

    public void setFilter(GPUImageFilterGroup filterGroup) {
        // Kept here because EffectBinder changes the group's filters in place through
        // getFilterGroup; it stays null until the first call.
        this.filterGroup = filterGroup;
        super.setFilter(filterGroup);
    }

    public GPUImageFilterGroup getFilterGroup() {
        return filterGroup;
    }

    public void queueTask(Task task) {
        // Synchronized because onDrawFrame copies and trims the list on the GL thread.
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    public void queueRunnable(Runnable runnable) {
        runOnDraw(runnable);
    }

    /**
     * Reads the next drawn frame back and hands it on as an upright bitmap, on the GL thread.
     */
    public void captureFrame(final ResultCallback<Bitmap> callback) {
        // Runs after the frame is drawn, so the read-back contains it.
        runOnDrawEnd(new Runnable() {
            @Override
            public void run() {
                int width = frameWidth;
                int height = frameHeight;
                int[] pixels = new int[width * height];
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
                // GL rows run bottom-up and each pixel reads as ABGR: swap red and blue, flip rows.
                int[] argb = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int pixel = pixels[y * width + x];
                        // The R,G,B,A bytes read as 0xAABBGGRR, so opaque red 0xFF0000FF becomes
                        // 0xFFFF0000; masking after the right shift drops the sign-extended bits.
                        argb[(height - y - 1) * width + x] = (pixel & 0xff00ff00) | ((pixel << 16) & 0x00ff0000) | ((pixel >> 16) & 0xff);
                    }
                }
                // The callback runs on the GL thread, so EffectBinder's save does too.
                callback.onResult(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888));
            }
        });
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        frameWidth = width;
        frameHeight = height;
        super.onSurfaceChanged(gl, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Only the tasks queued before this frame run now; one that is not done stays queued.
        List<Task> due;
        synchronized (tasks) {
            // The copy lets tasks be queued, even by a task that is running, without holding the
            // lock; those new tasks wait for the next frame.
            due = new ArrayList<>(tasks);
        }
        for (Task task : due) {
            if (task.execute()) {
                synchronized (tasks) {
                    // Removal uses equals, so the first equal entry in the list is the one
                    // removed.
                    tasks.remove(task);
                }
            }
        }
        // Drawing comes after the tasks, so their changes show in this same frame.
        super.onDrawFrame(gl);
    }
}
