/*
 * GPU stand-in (test source path only): the Robolectric host has no GPU, so GLSurfaceView's GL
 * thread never gets a surface and nothing ever draws. This shadow keeps the renderer it is given
 * instead of starting that thread, and drawFrames plays the GL thread on the calling thread:
 * onSurfaceCreated and onSurfaceChanged (the view's size) once, then onDrawFrame per frame.
 * GLES calls are inert under Robolectric, so frames read back come out blank.
 */
package com.dorronia.feelm.natura.host;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGpuSurfaceView extends ShadowGLSurfaceView {
    @RealObject
    private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private boolean surfaceCreated;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    public static void drawFrames(GLSurfaceView view, int count) {
        ShadowGpuSurfaceView shadow = Shadow.extract(view);
        if (!shadow.surfaceCreated) {
            shadow.surfaceCreated = true;
            shadow.renderer.onSurfaceCreated(null, null);
            shadow.renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        }
        for (int i = 0; i < count; i++) {
            shadow.renderer.onDrawFrame(null);
        }
    }
}
