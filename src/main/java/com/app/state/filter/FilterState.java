/*
 * Keeps the selected filter index from a SelectFilterAction. It starts at 0, accepts any index
 * given, and reports every selection as a change.
 */
package com.app.state.filter;

import com.app.state.State;
import com.app.state.power.SelectFilterAction;

public class FilterState implements State {
    public int selectedFilter = 0;

    @Override
    public boolean reduce(Object action) {
        if (action instanceof SelectFilterAction) {
            selectedFilter = ((SelectFilterAction) action).index;
            return true;
        }
        return false;
    }
}
