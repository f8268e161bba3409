/*
 * Edit-screen panel actions, dispatched as the constant itself; ConfirmState and PowerState both
 * react to them.
 */
package com.app.state.confirm;

public class ConfirmEvents {
    public enum Type {
        SHOW_CONFIRM_FILTER_LIST,
        CONFIRM_CONFIRM_FILTER_LIST,
        CANCEL_CONFIRM_FILTER_LIST,
        CONFIRM_CONFIRM_EFFECT_LIST,
        CANCEL_CONFIRM_EFFECT_LIST
    }
}
