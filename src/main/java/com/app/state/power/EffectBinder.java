/*
 * Turns store changes into renderer work and file saving. Power changes retune the filters in the
 * current group, and confirm changes load or drop the edited image and pick up a pending save. A
 * save captures the next drawn frame on the GL thread, crops it when the camera ratio calls for
 * it, writes a JPEG, registers it with the media store and passes the path to the requester's
 * callback.
 */
package com.app.state.power;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.app.common.ResultCallback;
import com.app.geometry.ImageRect;
import com.app.state.Store;
import com.app.state.camera.CameraState;
import com.app.state.confirm.ConfirmState;
import com.dorronia.feelm.natura.CameraRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;

/**
 * Puts the state into the renderer: the powers into the current filter group, the image being
 * edited (and the camera back when it is cleared), and a pending save, written as a JPEG to
 * DCIM/Camera and listed in the media store.
 */
public class EffectBinder {
    private final Store<PowerState> powerStore;
    private final Store<ConfirmState> confirmStore;
    private final Store<CameraState> cameraStore;
    private final CameraRenderer renderer;
    private final Context context;
    /**
     * The path last handed to the renderer; null means the camera is showing.
     */
    private String loadedImage;

    public EffectBinder(Store<PowerState> powerStore, Store<ConfirmState> confirmStore, Store<CameraState> cameraStore,
                        CameraRenderer renderer, View rootView) {
        this.powerStore = powerStore;
        this.confirmStore = confirmStore;
        this.cameraStore = cameraStore;
        this.renderer = renderer;
        this.context = rootView.getContext();
        powerStore.subscribe(new Runnable() {
            @Override
            public void run() {
                applyPowers();
            }
        });
        // Both steps run on every confirm change, and each returns early when nothing of its own
        // has changed.
        confirmStore.subscribe(new Runnable() {
            @Override
            public void run() {
                loadImage();
                takeSave();
            }
        });
    }

    /**
     * Slot 0 holds the LUT; in the edit screen slots 1 to 6 hold the adjustments, in
     * FilterPresets.filterTypes order, each neutral at power 0.
     */
    private void applyPowers() {
        List<GPUImageFilter> filters = renderer.getFilterGroup().getFilters();
        PowerState.Power[] powers = powerStore.get().powers;
        if (filters.get(0) instanceof GPUImageLookupFilter) {
            ((GPUImageLookupFilter) filters.get(0)).setIntensity(powers[PowerType.TYPE_LUT.ordinal()].value);
        }
        // Seven filters means loadImage has added the six adjustments; otherwise only slot 0 is
        // touched. Brightness and sharpness take the value as is, and shadows likewise. Contrast
        // and saturation take 1 + value, so 0.5 gives 1.5 and 0 gives the neutral 1. Highlights
        // take 1 - value, so 0.3 gives 0.7. Slots 4 and 5 are separate highlight-shadow filters,
        // each tuned on one side only.
        if (filters.size() == PowerType.values().length) {
            ((GPUImageBrightnessFilter) filters.get(1)).setBrightness(powers[PowerType.TYPE_BRIGHTNESS.ordinal()].value);
            ((GPUImageContrastFilter) filters.get(2)).setContrast(1 + powers[PowerType.TYPE_CONTRAST.ordinal()].value);
            ((GPUImageSharpenFilter) filters.get(3)).setSharpness(powers[PowerType.TYPE_SHARPEN.ordinal()].value);
            ((GPUImageHighlightShadowFilter) filters.get(4)).setHighlights(1 - powers[PowerType.TYPE_HIGHLIGHT.ordinal()].value);
            ((GPUImageHighlightShadowFilter) filters.get(5)).setShadows(powers[PowerType.TYPE_SHADOW.ordinal()].value);
            ((GPUImageSaturationFilter) filters.get(6)).setSaturation(1 + powers[PowerType.TYPE_SATURATION.ordinal()].value);
        }
    }

    /**
     * Each LoadImageAction carries its own path object, so picking the same file again reloads it.
     */
    private void loadImage() {
        ConfirmState confirm = confirmStore.get();
        // Any other confirm change, such as opening a panel, leaves the same string in place and
        // does nothing here.
        if (confirm.imagePath == loadedImage) {
            return;
        }
        loadedImage = confirm.imagePath;
        // RETURN_FROM_EDIT_DONE clears the path, which lands here and puts the camera back.
        if (loadedImage == null) {
            renderer.showCamera();
            return;
        }
        // The adjustments go after the filters already in the group, in the slot order applyPowers
        // expects, and each starts neutral: brightness 0, contrast 1, sharpness 0, shadows 0 with
        // highlights 1, and saturation 1.
        GPUImageFilterGroup group = renderer.getFilterGroup();
        group.addFilter(new GPUImageBrightnessFilter(0f));
        group.addFilter(new GPUImageContrastFilter(1f));
        group.addFilter(new GPUImageSharpenFilter(0f));
        group.addFilter(new GPUImageHighlightShadowFilter(0f, 1f));
        group.addFilter(new GPUImageHighlightShadowFilter(0f, 1f));
        group.addFilter(new GPUImageSaturationFilter(1f));
        // The power store reduces the same LoadImageAction after this listener, resets the
        // adjustments and runs applyPowers, which then finds seven filters.
        renderer.setFilter(group);
        // A file that cannot be decoded yields null, and then no image is set.
        Bitmap image = decodeToFit(loadedImage, confirm.imageRect);
        if (image != null) {
            renderer.setImage(image);
        }
    }

    private static Bitmap decodeToFit(String path, ImageRect rect) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size while one more halving still covers the box in both directions.
        // For 4000 by 3000 into 1080 by 810 it stops at 2, because 4000 / 4 = 1000 is below 1080;
        // integer division rounds each halved size down before the comparison.
        while (options.outWidth / (options.inSampleSize * 2) >= rect.width
                && options.outHeight / (options.inSampleSize * 2) >= rect.height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            return null;
        }
        // Fits the decoded image inside the box while keeping its aspect, and scales it up if it
        // is smaller. For example, 2000 by 1500 into 1080 by 810 gives a factor of 0.54 and a 1080
        // by 810 result.
        double scale = Math.min(rect.width / decoded.getWidth(), rect.height / decoded.getHeight());
        // Each side is rounded and kept at 1 pixel or more, since a bitmap cannot have a zero
        // side.
        return Bitmap.createScaledBitmap(decoded, (int) Math.max(1, Math.round(decoded.getWidth() * scale)),
                (int) Math.max(1, Math.round(decoded.getHeight() * scale)), true);
    }

    private void takeSave() {
        final ResultCallback<String> callback = confirmStore.get().pendingSave;
        if (callback == null) {
            return;
        }
        // The callback is cleared directly, without a dispatch, so later confirm notifications
        // during the capture do not save again.
        confirmStore.get().pendingSave = null;
        // The edit screen saves the full frame; only a camera shot with the 1:1 toggle on is
        // cropped.
        final boolean square = cameraStore.get().squareRatio && !confirmStore.get().editing;
        renderer.captureFrame(new ResultCallback<Bitmap>() {
            @Override
            public void onResult(Bitmap frame) {
                // 1:1 keeps the top square, the part the ratio mask leaves uncovered.
                if (square && frame.getHeight() > frame.getWidth()) {
                    // A 1080 by 1920 frame becomes its top 1080 by 1080; a frame that is already
                    // square or wider is kept whole.
                    frame = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getWidth());
                }
                try {
                    callback.onResult(save(frame));
                } catch (IOException e) {
                    // If the write fails, the error is printed and the callback never runs.
                    e.printStackTrace();
                }
            }
        });
    }

    private String save(Bitmap frame) throws IOException {
        long now = System.currentTimeMillis();
        // The name is IMG_ followed by the local date, time and milliseconds; the US locale keeps
        // the digits independent of the device's language.
        String name = new SimpleDateFormat("'IMG_'yyyyMMdd_HHmmss_SSS'.jpg'", Locale.US).format(new Date(now));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, both from the same instant.
        values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
        values.put(MediaStore.Images.Media.DATE_TAKEN, now);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        ContentResolver resolver = context.getContentResolver();
        if (Build.VERSION.SDK_INT >= 29) {
            // Since Android 10 the media store refuses a DATA path: it makes the file itself
            // under the relative path, and the JPEG is written through it.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            write(frame, resolver.openOutputStream(uri));
            // The DATA column is read back so this branch also returns a file path, and that
            // file's length fills SIZE once it has been written.
            Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            cursor.moveToFirst();
            String path = cursor.getString(0);
            cursor.close();
            ContentValues size = new ContentValues();
            size.put(MediaStore.Images.Media.SIZE, new File(path).length());
            resolver.update(uri, size, null, null);
            return path;
        }
        // Below API 29 the file is written straight into DCIM/Camera, creating the folder if
        // needed, and is then inserted with its path and final size.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        File file = new File(dir, name);
        write(frame, new FileOutputStream(file));
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.SIZE, file.length());
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file.getPath();
    }

    private static void write(Bitmap frame, OutputStream out) throws IOException {
        try {
            // Quality is 95, and the stream is closed even when compress throws.
            frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } finally {
            out.close();
        }
    }
}
