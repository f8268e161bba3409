/*
 * Re-renders the edit screen's layouts and bottom menu whenever the confirm store changes. Each
 * panel's visibility follows its flag, and at most one menu item is marked as open.
 */
package com.app.state.confirm;

import android.view.View;

import com.app.state.Store;
import com.dorronia.feelm.natura.view.ConfirmBottomMenuView;
import com.nahir.esper.fotografia.R;

/**
 * Shows the edit screen while editing, its open panel, and the menu's dot on the open item.
 */
public class ConfirmBinder {
    public ConfirmBinder(final Store<ConfirmState> confirmStore, final View rootView) {
        confirmStore.subscribe(new Runnable() {
            @Override
            public void run() {
                ConfirmState state = confirmStore.get();
                rootView.findViewById(R.id.confirm_layout).setVisibility(state.editing ? View.VISIBLE : View.GONE);
                rootView.findViewById(R.id.confirm_filter_layout).setVisibility(state.filterConfirming ? View.VISIBLE : View.GONE);
                rootView.findViewById(R.id.effect_power_layout).setVisibility(state.effectConfirming ? View.VISIBLE : View.GONE);

                // Menu items line up with PowerType ordinals, with item 0 as the filter list. An
                // open contrast panel gives 2, no open panel gives -1 so nothing is marked, and
                // the filter list wins if both flags are set.
                int open = state.filterConfirming ? 0 : state.effectConfirming ? state.powerType.ordinal() : -1;
                ConfirmBottomMenuView menu = (ConfirmBottomMenuView) rootView.findViewById(R.id.confirm_menu_list);
                // Every item is set on each pass, so the item that was open before is cleared.
                for (int i = 0; i < ConfirmBottomMenuView.menuIcons.length; i++) {
                    menu.setItemSelected(i, i == open);
                }
            }
        });
    }
}
