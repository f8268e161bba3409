/*
 * Grid of the device's images, newest first, loaded from MediaStore with one cell per image and a
 * highlighted selection. reloadImages queries the provider into fresh collections, swaps them into
 * images, allImages and imagesByFolder, and refreshes the adapter. setUpGrid runs it before the
 * adapter exists, so the first layout already has the data. Tapping a cell stores its position as
 * selectedIndex, tells MainActivity to load from the gallery, and rebinds so the highlight moves;
 * getSelectedImage then returns that image's path. The hosting context must be a MainActivity, as
 * both the query and the tap handler cast it.
 */
package com.dorronia.feelm.natura.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dorronia.feelm.natura.activity.MainActivity;
import com.dorronia.feelm.natura.util.DensityUtil;
import com.media.gallery.GalleryImage;
import com.nahir.esper.fotografia.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class GalleryView extends RecyclerView {
    /**
     * Replaced as a whole by reloadImages; after a reload, images and allImages are the same list
     * object.
     */
    public ArrayList<GalleryImage> images = new ArrayList<>();
    /**
     * Images grouped by the path of their parent directory, kept newest first within each folder.
     */
    public HashMap<String, ArrayList<GalleryImage>> imagesByFolder = new HashMap<>();
    public ArrayList<GalleryImage> allImages = new ArrayList<>();

    /**
     * Read once in setUpGrid as spanCount.
     */
    private static int columnCount = 4;
    /**
     * Position in images of the highlighted image; 0 highlights the newest one at start.
     */
    private int selectedIndex = 0;
    private Adapter galleryAdapter;
    /**
     * Scale mode for the view type 1 preview: true for CENTER_CROP, false for FIT_CENTER.
     */
    private boolean centerCrop = true;

    public GalleryView(Context context) {
        super(context);

        setUpGrid(context);
    }

    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setUpGrid(context);
    }

    public GalleryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setUpGrid(context);
    }

    private void setUpGrid(final Context context) {
        final int spanCount = columnCount;
        GridLayoutManager layoutManager = new GridLayoutManager(context, spanCount);

        // This runs while galleryAdapter is still null, so it only fills the lists and skips the
        // notify.
        reloadImages();
        setLayoutManager(layoutManager);

        galleryAdapter = new Adapter() {
            // A 1 dp gap between cells, converted to pixels.
            private final int divider = DensityUtil.dpToPx(1);

            @Override
            public int getItemCount() {
                return images.size();
            }

            @Override
            public int getItemViewType(int position) {
                // With type 0 for every position, the span lookup below gives each cell one
                // column.
                return 0;
            }

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = null;

                // The width of the RecyclerView, used to size the cells.
                int parentWidth = parent.getMeasuredWidth();

                // Type 1 is a full-width square preview with a button that toggles between crop
                // and fit.
                if (viewType == 1) {
                    view = inflater.inflate(R.layout.gallery_main_item, parent, false);
                    view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, parentWidth));

                    final ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
                    view.findViewById(R.id.fit_fill_btn).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (centerCrop) {
                                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            } else {
                                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                            // Stored in the shared field so a later rebind keeps the chosen mode.
                            centerCrop = !centerCrop;
                        }
                    });

                    return new ItemViewHolder(view, viewType);
                }

                view = inflater.inflate(R.layout.gallery_item, parent, false);
                // Cells are square: a 1080 px wide grid with 4 columns gives 270 px tall cells,
                // matching the width each cell gets from the grid.
                view.getLayoutParams().height = parentWidth / spanCount;
                return new ItemViewHolder(view, viewType);
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, final int position) {
                final ItemViewHolder vh = (ItemViewHolder) holder;
                if (1 == vh.viewType) {
                    final ImageView imageView = (ImageView) vh.view.findViewById(R.id.image_view);
                    if (centerCrop) {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } else {
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }

                    // This guards against an empty list, or a selection past the end after a
                    // reload.
                    if (selectedIndex >= 0 && selectedIndex < images.size()) {
                        String selectedPath = images.get(selectedIndex).path;

                        // dontTransform keeps Glide from cropping, so the ImageView's scale type
                        // decides the framing.
                        Glide
                                .with(context)
                                .load(selectedPath)
                                .dontTransform()
                                .dontAnimate()
                                .into(imageView);

                        imageView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                    }
                } else {
                    ImageView imageView = (ImageView) vh.view.findViewById(R.id.image_view);
                    // Glide center-crops the thumbnail to fill the square cell, and dontAnimate
                    // skips the fade-in.
                    Glide
                            .with(context)
                            .load(images.get(position).path)
                            .centerCrop()
                            .dontAnimate()
                            .into(imageView);

                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedIndex = position;
                            // A new selection starts in crop mode.
                            centerCrop = true;

                            ((MainActivity) context).onLoadFromGallery(null);
                            // Rebinding every cell moves the selection highlight from the old
                            // position to the new one.
                            notifyDataSetChanged();
                        }
                    });

                    // The last column gets no right-hand divider
                    if (position % spanCount != spanCount - 1) {
                        // With 4 columns, position 7 gives 7 % 4 = 3, the last column, so
                        // positions 3, 7, 11 and so on get no right-hand padding.
                        vh.view.setPadding(0, divider, divider, 0);
                    } else {
                        vh.view.setPadding(0, divider, 0, 0);
                    }

                    View selectionView = vh.view.findViewById(R.id.selection_view);
                    if (selectedIndex == position) {
                        selectionView.setVisibility(VISIBLE);
                    } else {
                        selectionView.setVisibility(GONE);
                    }
                }
            }
        };
        setAdapter(galleryAdapter);

        // Type 1 spans the full row; any other item takes one column.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (galleryAdapter.getItemViewType(position)) {
                    case 1:
                        return spanCount;
                    default:
                        return 1;
                }
            }
        });
    }

    /**
     * Fills the collections it is given rather than the fields, so reloadImages can swap them in
     * only after the query succeeds.
     */
    private void queryImages(ArrayList<GalleryImage> images, HashMap<String, ArrayList<GalleryImage>> imagesByFolder) {
        final String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE };

        int count = 0;
        String photoId;
        String photoPath;
        String photoName;
        String photoSize;

        // Rows are sorted by DATE_ADDED descending, so index 0 is the most recently added image;
        // managedQuery needs an Activity context.
        Cursor crsr = ((Activity) getContext()).managedQuery(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");

        // A null cursor, or one with no rows, leaves both collections empty.
        if (null != crsr && crsr.moveToFirst()) {
            int idIndex = crsr.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            int pathIndex = crsr.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            int nameIndex = crsr.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
            int sizeIndex = crsr.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);

            do {
                photoId  = crsr.getString(idIndex);
                photoPath = crsr.getString(pathIndex);
                photoName = crsr.getString(nameIndex);
                photoSize = crsr.getString(sizeIndex);
                count++;

                // Rows without a display name are skipped.
                if (null != photoName) {
                    // The folder key is the directory that holds the file.
                    GalleryImage image = new GalleryImage(new File(photoPath).getParent(), photoId, photoPath);
                    // The first image in a folder creates its list, and later ones are appended to
                    // it.
                    if (imagesByFolder.containsKey(image.folder)) {
                        imagesByFolder.get(image.folder).add(image);
                    } else {
                        ArrayList<GalleryImage> newImages = new ArrayList<>();
                        newImages.add(image);

                        imagesByFolder.put(image.folder, newImages);
                    }

                    images.add(image);
                }
            } while (crsr.moveToNext());
        }
    }

    /**
     * Rebinds every cell without querying again; reloadImages is the method that picks up new
     * images.
     */
    public void refresh() {
        galleryAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the path of the highlighted image, or an empty string when selectedIndex is outside
     * the current list, as with an empty gallery.
     */
    public String getSelectedImage() {
        if (selectedIndex >= 0 && selectedIndex < images.size()) {
            return images.get(selectedIndex).path;
        }

        return "";
    }

    public void reloadImages() {
        // The collections are built locally and assigned only after queryImages returns, so an
        // exception leaves the previous lists in place; the exception is discarded.
        try {
            final ArrayList<GalleryImage> images = new ArrayList<>();
            final HashMap<String, ArrayList<GalleryImage>> imagesByFolder = new HashMap<>();

            queryImages(images, imagesByFolder);

            this.images = images;
            this.imagesByFolder = imagesByFolder;
            this.allImages = images;
        } catch (Exception e) {}

        // galleryAdapter is null during the first call, made from setUpGrid.
        if (null != galleryAdapter) {
            galleryAdapter.notifyDataSetChanged();
        }
    }
}
