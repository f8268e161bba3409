/*
 * Reduces edit-screen actions into plain fields that ConfirmBinder renders and EffectBinder acts
 * on. Every action it handles reports a change, even when the values stay the same.
 */
package com.app.state.confirm;

import com.app.common.ResultCallback;
import com.app.geometry.ImageRect;
import com.app.state.AppState;
import com.app.state.State;
import com.app.state.filter.LoadImageAction;
import com.app.state.power.PowerType;

/**
 * The edit screen: whether it is up, which panel is open, the image being edited and a save
 * waiting for EffectBinder to take it.
 */
public class ConfirmState implements State {
    public boolean editing;
    public boolean filterConfirming;
    public boolean effectConfirming;
    public PowerType powerType = PowerType.TYPE_LUT;
    public String imagePath;
    public ImageRect imageRect;
    /**
     * Set by a SavePhotoAction and put back to null directly by EffectBinder, which changes it
     * without a dispatch.
     */
    public ResultCallback<String> pendingSave;

    @Override
    public boolean reduce(Object action) {
        if (action == AppState.Event.MOVE_TO_EDIT) {
            editing = true;
        } else if (action == AppState.Event.RETURN_FROM_EDIT) {
            editing = false;
            filterConfirming = false;
            effectConfirming = false;
        } else if (action == AppState.Event.RETURN_FROM_EDIT_DONE) {
            imagePath = null;
            imageRect = null;
        } else if (action == ConfirmEvents.Type.SHOW_CONFIRM_FILTER_LIST) {
            filterConfirming = true;
        } else if (action == ConfirmEvents.Type.CONFIRM_CONFIRM_FILTER_LIST
                || action == ConfirmEvents.Type.CANCEL_CONFIRM_FILTER_LIST) {
            filterConfirming = false;
        } else if (action instanceof ConfirmPowerAction) {
            effectConfirming = true;
            powerType = ((ConfirmPowerAction) action).powerType;
        } else if (action == ConfirmEvents.Type.CONFIRM_CONFIRM_EFFECT_LIST
                || action == ConfirmEvents.Type.CANCEL_CONFIRM_EFFECT_LIST) {
            effectConfirming = false;
        } else if (action instanceof LoadImageAction) {
            imagePath = ((LoadImageAction) action).path;
            imageRect = ((LoadImageAction) action).rect;
        } else if (action instanceof SavePhotoAction) {
            // EffectBinder's confirm listener runs during this same dispatch and takes the
            // callback straight away.
            pendingSave = ((SavePhotoAction) action).callback;
        } else {
            return false;
        }
        return true;
    }
}
