/*
 * Sets one power to a value; PowerState stores it as given, without clamping.
 */
package com.app.state.power;

public class PowerChangeAction {
    public final PowerType powerType;
    public final float value;

    public PowerChangeAction(PowerType powerType, float value) {
        this.powerType = powerType;
        this.value = value;
    }
}
