/*
 * Reduces power actions into an array indexed by PowerType ordinal, which EffectBinder reads into
 * the filters. editedType and savedValue carry a panel's starting value from the moment it opens
 * until a cancel.
 */
package com.app.state.power;

import com.app.state.State;
import com.app.state.confirm.ConfirmEvents;
import com.app.state.confirm.ConfirmPowerAction;
import com.app.state.filter.LoadImageAction;

/**
 * One power per PowerType, indexed by ordinal: the LUT strength (0..1, 0.9 by default) and the
 * six edit adjustments (-1..1, 0 is neutral). Opening the filter list or an adjustment remembers
 * its value so that cancelling restores it.
 */
public class PowerState implements State {
    public static class Power {
        public float value;
    }

    public final Power[] powers = new Power[PowerType.values().length];
    private PowerType editedType = PowerType.TYPE_LUT;
    private float savedValue;

    public PowerState() {
        for (int i = 0; i < powers.length; i++) {
            powers[i] = new Power();
        }
        powers[PowerType.TYPE_LUT.ordinal()].value = 0.9f;
    }

    @Override
    public boolean reduce(Object action) {
        if (action instanceof PowerChangeAction) {
            PowerChangeAction change = (PowerChangeAction) action;
            powers[change.powerType.ordinal()].value = change.value;
        } else if (action == ConfirmEvents.Type.SHOW_CONFIRM_FILTER_LIST || action instanceof ConfirmPowerAction) {
            editedType = action instanceof ConfirmPowerAction ? ((ConfirmPowerAction) action).powerType : PowerType.TYPE_LUT;
            savedValue = powers[editedType.ordinal()].value;
            // Opening only records the value, so it reports no change. For example, open contrast
            // at 0.2, slide it to 0.8 and cancel, and 0.2 comes back.
            return false;
        } else if (action == ConfirmEvents.Type.CANCEL_CONFIRM_FILTER_LIST
                || action == ConfirmEvents.Type.CANCEL_CONFIRM_EFFECT_LIST) {
            // Confirm is not handled here, so the slid value simply stays.
            powers[editedType.ordinal()].value = savedValue;
        } else if (action instanceof LoadImageAction) {
            // A new image resets every adjustment from index 1 to the neutral 0 and keeps the LUT
            // strength at index 0.
            for (int i = 1; i < powers.length; i++) {
                powers[i].value = 0;
            }
        } else {
            return false;
        }
        return true;
    }
}
