/*
 * Selects a filter by its index in the filter lists.
 */
package com.app.state.power;

public class SelectFilterAction {
    public final int index;

    public SelectFilterAction(int index) {
        this.index = index;
    }
}
