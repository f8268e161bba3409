/*
 * Scrolls both filter lists, the camera's and the edit screen's, to the selected index whenever
 * the filter store reports a new selection. Both lists are scrolled on every change, so they stay
 * aligned with each other.
 */
package com.app.state.filter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.app.state.Store;
import com.nahir.esper.fotografia.R;

/**
 * Keeps the selected filter in sight in the camera's and the edit screen's filter lists.
 */
public class FilterBinder {
    public FilterBinder(final Store<FilterState> filterStore, final View rootView) {
        filterStore.subscribe(new Runnable() {
            @Override
            public void run() {
                FilterState state = filterStore.get();
                ((RecyclerView) rootView.findViewById(R.id.filter_list)).scrollToPosition(state.selectedFilter);
                ((RecyclerView) rootView.findViewById(R.id.confirm_filter_list)).scrollToPosition(state.selectedFilter);
            }
        });
    }
}
