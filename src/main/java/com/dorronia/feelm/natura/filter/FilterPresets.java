/*
 * Catalogs the photo filters: eleven bundled entries, the first being the unfiltered original,
 * plus any .png LUT images found in a lut folder on external storage. The index-based accessors
 * share one numbering, where 0 to 10 map to the bundled entries and 11 onward map into lutFiles,
 * so an index taken from one method fits the others. reload rescans storage on a background thread
 * and swaps the new list in on the main thread before running the caller's callback, so counts and
 * names read after the callback include the new files. Bundled LUT bitmaps are read from app
 * assets, and each byte is XORed with a fixed key before decoding.
 */
package com.dorronia.feelm.natura.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.dorronia.feelm.natura.FeelmApp;
import com.media.filter.model.FilterType;
import com.nahir.esper.fotografia.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class FilterPresets {
    /**
     * Adjustment kinds, in the same order as the items of ConfirmBottomMenuView's menu.
     */
    public static FilterType[] filterTypes = new FilterType[]{
            FilterType.TYPE_LUT,
            FilterType.TYPE_BRIGHTNESS,
            FilterType.TYPE_CONTRAST,
            FilterType.TYPE_SHARPEN,
            FilterType.TYPE_HIGHLIGHT,
            FilterType.TYPE_SHADOW,
            FilterType.TYPE_SATURATION
    };
    /**
     * Replaced as a whole, on the main thread, by reload. Until that finishes it is empty,
     * so the count stays 11.
     */
    private static ArrayList<LutFile> lutFiles = new ArrayList<>();

    // 11 built-in filters (index 0 is the original image), followed by LUT files from storage
    public static int getCount() {
        // For example, three .png files found by the last reload give 14.
        return 11 + lutFiles.size();
    }

    /**
     * Indexes outside 0 to 10, including every storage LUT, fall back to the thumbnail of index 0.
     */
    public static int getThumbnail(int index) {
        int[] res = new int[]{
                R.drawable.filter00,
                R.drawable.filter01,
                R.drawable.filter02,
                R.drawable.filter03,
                R.drawable.filter04,
                R.drawable.filter05,
                R.drawable.filter06,
                R.drawable.filter07,
                R.drawable.filter08,
                R.drawable.filter09,
                R.drawable.filter10
        };
        if (0 <= index && 11 > index) {
            return res[index];
        }

        return res[0];
    }

    /**
     * Index 0 gives null, meaning no LUT to apply; 1 to 10 decode a bundled asset; 11 and above
     * decode the storage file at lutFiles[index - 11], so index 12 reads the second scanned file.
     * highQuality only picks between the files and lowFiles tables.
     */
    public static Bitmap getLutBitmap(int index, boolean highQuality) {
        String[] files = new String[]{
                "",
                "f_01.dat",
                "f_02.dat",
                "f_03.dat",
                "f_04.dat",
                "f_05.dat",
                "f_06.dat",
                "f_07.dat",
                "f_08.dat",
                "f_09.dat",
                "f_10.dat",
        };

        String[] lowFiles = new String[]{
                "",
                "f_01.dat",
                "f_02.dat",
                "f_03.dat",
                "f_04.dat",
                "f_05.dat",
                "f_06.dat",
                "f_07.dat",
                "f_08.dat",
                "f_09.dat",
                "f_10.dat",
        };

        if (0 == index) {
            return null;
        }

        if (index >= 0 && 11 > index) {
            String filename = highQuality ? files[index] : lowFiles[index];

            byte[] lutData = readXoredAsset(filename);
            return BitmapFactory.decodeByteArray(lutData, 0, lutData.length);
        }

        // index must be below getCount(), since the storage list is read without a bounds check.
        return BitmapFactory.decodeFile(lutFiles.get(index - 11).path);
    }

    // Bundled filter assets are stored masked with a single-byte XOR
    private static byte[] readXoredAsset(String assetName) {
        // The whole asset is read one byte at a time, and XORing each byte with the key gives back
        // the image bytes. On an IOException the stack trace is printed and whatever was read so
        // far, possibly nothing, is returned.
        int xor = 0x5D;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Bytes written here reach bos only when the buffer is flushed, which the close in the
        // finally block does before toByteArray reads it.
        BufferedOutputStream bosWrapper = new BufferedOutputStream(bos);
        BufferedInputStream bis = null;

        try {
            bis = new BufferedInputStream(FeelmApp.getInstance().getAssets().open(assetName));

            while (true) {
                int b = bis.read();
                if (b == -1) {
                    break;
                }

                bosWrapper.write(b ^ xor);
            }
        } catch (IOException ie) {
            ie.printStackTrace();
        } finally {
            if (null != bis) {
                try {
                    bis.close();
                } catch (IOException ie) {
                }
            }

            try {
                // Closing flushes the buffered bytes into bos; without it the tail of the data
                // would be missing from the result.
                bosWrapper.close();
            } catch (IOException ie) {
            }
        }

        return bos.toByteArray();
    }

    /**
     * 0 is labelled OR, 1 to 10 become two-digit labels such as 07, and storage LUTs use their
     * file name including the .png suffix.
     */
    public static String getName(int index) {
        if (0 == index) {
            return "OR";
        }

        if (0 <= index && 11 > index) {
            return String.format(Locale.ENGLISH, "%02d", index);
        }

        return lutFiles.get(index - 11).name;
    }

    /**
     * task runs on the main thread after lutFiles is replaced, and it must not be null.
     */
    public static void reload(final Runnable task) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<LutFile> collected = new ArrayList<>();
                // Only the top level of the lut folder under external storage is scanned;
                // subfolders are not searched.
                File lutDir = new File(Environment.getExternalStorageDirectory().getPath(), "lut");

                // list() returns null when the folder is missing or unreadable, which leaves the
                // collected list empty.
                String[] lutNames = lutDir.list();
                if (lutNames != null) {
                    for (String name : lutNames) {
                        // The suffix check is case-sensitive, so a name ending in .PNG is skipped.
                        if (!name.endsWith(".png")) {
                            continue;
                        }

                        String path = new File(lutDir, name).getAbsolutePath();
                        File file = new File(path);
                        collected.add(new LutFile(file.getName(), path));
                    }
                }

                // The list is filled off the main thread and assigned in one step on the main
                // looper, so UI-thread readers never see it half filled.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        lutFiles = collected;
                        task.run();
                    }
                });
            }
        }).start();
    }

    public static float getDefaultPower(int index, boolean isFrontFacing) {
        // The same intensity is returned for every filter and either camera.
        return 0.9f;
    }
}
