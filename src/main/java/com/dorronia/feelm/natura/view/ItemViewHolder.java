/*
 * A RecyclerView holder that keeps its item view and a view type, which is 0 when the one-argument
 * constructor is used.
 */
package com.dorronia.feelm.natura.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public final View view;
    public final int viewType;

    public ItemViewHolder(View view) {
        this(view, 0);
    }

    public ItemViewHolder(View view, int viewType) {
        super(view);
        this.view = view;
        this.viewType = viewType;
    }
}
