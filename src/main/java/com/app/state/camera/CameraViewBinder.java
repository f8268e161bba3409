/*
 * Renders camera state into the view tree on every change of the camera or confirm store. One
 * listener serves both, because the camera controls hide while editing as well as while the
 * gallery is open.
 */
package com.app.state.camera;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.app.state.Store;
import com.app.state.confirm.ConfirmState;
import com.nahir.esper.fotografia.R;

/**
 * Shows the camera state: the toggles' selected look, the countdown, the mask that turns the
 * preview into 1:1, and which of the camera controls and the gallery are up.
 */
public class CameraViewBinder {
    private final Store<CameraState> cameraStore;
    private final Store<ConfirmState> confirmStore;
    private final View rootView;

    public CameraViewBinder(Store<CameraState> cameraStore, Store<ConfirmState> confirmStore, View rootView) {
        this.cameraStore = cameraStore;
        this.confirmStore = confirmStore;
        this.rootView = rootView;
        Runnable listener = new Runnable() {
            @Override
            public void run() {
                render();
            }
        };
        cameraStore.subscribe(listener);
        confirmStore.subscribe(listener);
    }

    private void render() {
        CameraState camera = cameraStore.get();
        rootView.findViewById(R.id.flash_btn).setSelected(camera.flashOn);
        rootView.findViewById(R.id.ratio_btn).setSelected(camera.squareRatio);
        rootView.findViewById(R.id.timer_btn).setSelected(camera.timerOn);

        // The countdown shows the whole seconds left: 5, 4, 3, 2, 1.
        TextView timerText = (TextView) rootView.findViewById(R.id.timer_text);
        timerText.setVisibility(camera.timerStart != 0 ? View.VISIBLE : View.GONE);
        // An elapsed 1200 ms gives ceil(3800 / 1000) = 4; an elapsed 0 gives 5, and an elapsed
        // 5000 gives 0.
        timerText.setText(String.valueOf((int) Math.ceil((5000 - (camera.timerTick - camera.timerStart)) / 1000.0)));

        // 1:1 keeps the top square of the preview; the mask covers what is below it.
        View mask = rootView.findViewById(R.id.ratio_mask_view);
        // The rect comes from the last SurfaceLayoutAction; until one arrives it is empty, and the
        // mask gets a zero margin and zero height.
        Rect surface = camera.surfaceRect;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mask.getLayoutParams();
        // A 1080 by 1920 surface puts the mask 1080 px down and makes it 840 px tall.
        params.topMargin = surface.width();
        // On a surface wider than it is tall there is nothing below the square, so the height
        // clamps to 0 instead of going negative.
        params.height = Math.max(0, surface.height() - surface.width());
        mask.setLayoutParams(params);
        mask.setVisibility(camera.squareRatio ? View.VISIBLE : View.GONE);

        boolean editing = confirmStore.get().editing;
        rootView.findViewById(R.id.camera_control_layout).setVisibility(editing || camera.galleryOpen ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.gallery_layout).setVisibility(camera.galleryOpen ? View.VISIBLE : View.GONE);
    }
}
