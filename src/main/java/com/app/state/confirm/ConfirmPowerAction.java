/*
 * Opens the adjustment panel for one power; PowerState remembers that power's value so a cancel
 * can restore it.
 */
package com.app.state.confirm;

import com.app.state.power.PowerType;

public class ConfirmPowerAction {
    public final PowerType powerType;

    public ConfirmPowerAction(PowerType powerType) {
        this.powerType = powerType;
    }
}
