/*
 * Holds one store per slice of app state and broadcasts each action to all of them. Each store's
 * reducer decides whether the action concerns it, and that store's listeners run at once when it
 * does.
 */
package com.app.state;

import com.app.state.camera.CameraState;
import com.app.state.confirm.ConfirmState;
import com.app.state.filter.FilterState;
import com.app.state.power.PowerState;
import com.app.state.preview.PreviewState;

/**
 * The app's stores. dispatch hands every action to each of them; each store tells its own
 * listeners when its state changed.
 */
public class AppState {
    /**
     * Screen and lifecycle actions, dispatched as the constant itself and matched by identity in
     * the reducers.
     */
    public enum Event {
        MOVE_TO_GALLERY,
        RETURN_FROM_GALLERY,
        MOVE_TO_EDIT,
        RETURN_FROM_EDIT,
        RETURN_FROM_EDIT_DONE,
        ACTIVITY_PAUSE
    }

    public final Store<ModeState> modeStore = new Store<>(new ModeState());
    public final Feature<CameraState> cameraFeature = new Feature<>(new CameraState());
    public final Feature<ConfirmState> confirmFeature = new Feature<>(new ConfirmState());
    public final Feature<FilterState> filterFeature = new Feature<>(new FilterState());
    public final Feature<PowerState> powerFeature = new Feature<>(new PowerState());
    public final Feature<PreviewState> previewFeature = new Feature<>(new PreviewState());

    /**
     * Stores reduce and notify one at a time in this order, so a listener on an earlier store sees
     * later stores still in their old state for the same action. On a LoadImageAction, for
     * example, confirm listeners run before the power store resets the adjustments.
     */
    public void dispatch(Object action) {
        modeStore.dispatch(action);
        cameraFeature.store.dispatch(action);
        confirmFeature.store.dispatch(action);
        filterFeature.store.dispatch(action);
        powerFeature.store.dispatch(action);
        previewFeature.store.dispatch(action);
    }
}
