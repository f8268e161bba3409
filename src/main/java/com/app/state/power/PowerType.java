/*
 * Order matters: the ordinals index the powers, EffectBinder's filter slots and the edit menu's
 * items.
 */
package com.app.state.power;

/**
 * The same names and order as FilterType; PowerState.powers is indexed by the ordinal.
 */
public enum PowerType {
    TYPE_LUT,
    TYPE_BRIGHTNESS,
    TYPE_CONTRAST,
    TYPE_SHARPEN,
    TYPE_HIGHLIGHT,
    TYPE_SHADOW,
    TYPE_SATURATION
}
