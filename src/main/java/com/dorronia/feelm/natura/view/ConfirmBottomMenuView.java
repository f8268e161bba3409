/*
 * Horizontal strip of adjustment buttons whose items are built from static icon and label tables,
 * with a selected flag per item that the owner sets. The owner calls setItemSelected to highlight
 * entries and setItemClickListener to learn which position was tapped. Each change of a flag
 * rebinds every item, so the styling follows selectedFlags.
 */
package com.dorronia.feelm.natura.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nahir.esper.fotografia.R;

/**
 * A horizontal menu. menuIcons, menuLabels and menuPositiveOnly are parallel arrays indexed by
 * item position and must stay the same length. The item count comes from menuIcons.
 */
public class ConfirmBottomMenuView extends RecyclerView {
    public static final int[] menuIcons = new int[]{
            R.drawable.adjust_btn_filter,
            R.drawable.adjust_btn_brightness,
            R.drawable.adjust_btn_contrast,
            R.drawable.adjust_btn_sharpen,
            R.drawable.adjust_btn_highlight,
            R.drawable.adjust_btn_shadow,
            R.drawable.adjust_btn_saturation,
    };

    public static final String[] menuLabels = new String[]{
            "Filter",
            "Brightness",
            "Contrast",
            "Sharpen",
            "Highlight",
            "Shadow",
            "Saturation",
    };

    /**
     * True for Sharpen, Highlight and Shadow, false for the other four.
     */
    public static final boolean[] menuPositiveOnly = new boolean[]{
            false,
            false,
            false,
            true,
            true,
            true,
            false,
    };

    /**
     * Sized from menuIcons at construction, so every item starts unselected.
     */
    private boolean[] selectedFlags = new boolean[menuIcons.length];
    private Adapter menuAdapter;
    private ItemClickListener itemClickListener;

    public ConfirmBottomMenuView(Context context) {
        super(context);

        setUpLayout(context);
    }

    public ConfirmBottomMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setUpLayout(context);
    }

    public ConfirmBottomMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setUpLayout(context);
    }

    /**
     * The layout manager and adapter are set once, from every constructor.
     */
    private void setUpLayout(Context context) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        setLayoutManager(layoutManager);

        menuAdapter = createAdapter(context);
        setAdapter(menuAdapter);
    }

    private Adapter createAdapter(final Context context) {
        return new Adapter() {
            @Override
            public int getItemCount() {
                return menuIcons.length;
            }

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.confirm_list_item, parent, false);
                return new ItemViewHolder(view);
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, final int position) {
                // The root of confirm_list_item must be a RelativeLayout holding the dot, icon and
                // label views looked up below.
                RelativeLayout view = (RelativeLayout) ((ItemViewHolder) holder).view;
                ImageView selectedView = (ImageView) view.findViewById(R.id.selected_dot_view);
                ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
                imageView.setImageResource(menuIcons[position]);

                TextView textView = (TextView) view.findViewById(R.id.confirm_menu_name);
                textView.setText(menuLabels[position]);

                // Selected items show the dot at full opacity with dark text. Other items hide the
                // dot with INVISIBLE, which keeps its space so nothing shifts, and are drawn at
                // half opacity with light grey text.
                if (selectedFlags[position]) {
                    selectedView.setVisibility(VISIBLE);
                    imageView.setAlpha(1f);
                    textView.setAlpha(1f);
                    textView.setTextColor(0xff1c1c1c);
                } else {
                    selectedView.setVisibility(INVISIBLE);
                    imageView.setAlpha(0.5f);
                    textView.setAlpha(0.5f);
                    textView.setTextColor(0xffbbbbbb);
                }

                // The listener captures this binding's position, and every flag change rebinds all
                // items. Nothing happens if no listener is set.
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != itemClickListener) {
                            itemClickListener.onItemClick(position);
                        }
                    }
                });
            }
        };
    }

    /**
     * itemIndex must lie between 0 and menuIcons.length - 1. Selection is not exclusive, so
     * several items can be selected at once.
     */
    public void setItemSelected(int itemIndex, boolean value) {
        selectedFlags[itemIndex] = value;
        menuAdapter.notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface ItemClickListener {
        void onItemClick(int itemIndex);
    }
}
