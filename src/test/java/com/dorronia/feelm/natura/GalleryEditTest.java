/*
 * Robolectric tests of the gallery and of the edit screen that opens on a picked image. start
 * seeds the media store with three JPEGs in two folders, dated so c.jpg is newest and a.jpg
 * oldest, writes one LUT under a unique name and launches. edit opens b.jpg, the second tile, and
 * draws a frame. The checks read the activity's state and the renderer's filters by reflection.
 * Slot 0 holds the chosen filter and slots 1 to 6 hold the adjustments described by FIELD, BASE
 * and SIGN.
 */
package com.dorronia.feelm.natura;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore.Images.Media;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.app.state.*;
import com.dorronia.feelm.natura.activity.MainActivity;
import com.dorronia.feelm.natura.filter.FilterPresets;
import com.dorronia.feelm.natura.host.ShadowGpuSurfaceView;
import com.dorronia.feelm.natura.view.*;
import com.media.gallery.GalleryImage;
import com.nahir.esper.fotografia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.time.Duration;
import java.util.*;

import jp.co.cyberagent.android.gpuimage.filter.*;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static com.dorronia.feelm.natura.AppLaunch.field;
import static com.dorronia.feelm.natura.AppLaunch.idle;
import static android.view.MotionEvent.*;
import static android.view.View.*;
import static com.nahir.esper.fotografia.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpuSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryEditTest {
    // Adjustment slots 1..6: the filter field and its value at power v = BASE + SIGN * v.
    static final String[] FIELD = {"", "brightness", "contrast", "sharpness", "highlights", "shadows", "saturation"};
    /**
     * Index 0 is unused because slot 0 holds the filter. For contrast, BASE 1 and SIGN 1 give 0 at
     * power -1 and 2 at +1. For highlights, SIGN -1 makes power 1 give 0.
     */
    static final float[] BASE = {0, 0, 1, 0, 1, 0, 1}, SIGN = {0, 1, 1, 1, -1, 1, 1};
    /**
     * A fresh name each time, so a wait for this exact name at position 11 ends only on this
     * test's file.
     */
    final String lut = "lut" + System.nanoTime() + ".png";
    MainActivity a;

    @Test public void galleryButtonOpensTheGallery() throws Exception {
        start(false);
        // Without storage, the gallery click must make a request other than whatever launch last
        // asked for, naming READ_EXTERNAL_STORAGE, and the gallery must stay hidden.
        Object asked = shadowOf(a).getLastRequestedPermission();
        click(gallery_btn);
        assertEquals(GONE, vis(gallery_layout));
        assertNotSame(asked, shadowOf(a).getLastRequestedPermission());
        assertEquals(READ_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        // Delivers the grant as request code 1 with result 0, which is
        // PackageManager.PERMISSION_GRANTED.
        a.onRequestPermissionsResult(1, new String[]{READ_EXTERNAL_STORAGE}, new int[]{0});
        click(gallery_btn);
        assertEquals(VISIBLE, vis(gallery_layout));
        assertEquals(GONE, vis(camera_control_layout));
        GalleryView grid = (GalleryView) a.findViewById(gallery_view);
        // The images come newest first by DATE_ADDED, with ALL chosen at the start.
        assertEquals(Arrays.asList("c.jpg", "b.jpg", "a.jpg"), names(grid.images));
        assertEquals("ALL", text(gallery_folder_name));
        click(gallery_folder_name);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) items.add(list.getItemAtPosition(i));
        assertEquals("ALL", items.get(0));
        // The folder dialog lists ALL first, then the two folder names in either order.
        assertEquals(new HashSet<Object>(Arrays.asList("Trips", "Pets")), new HashSet<>(items.subList(1, 3)));
        list.performItemClick(null, items.indexOf("Pets"), 0);
        idle();
        assertEquals("Pets", text(gallery_folder_name));
        assertEquals(Arrays.asList("b.jpg"), names(grid.images));
        find(gallery_layout, "Close").performClick();
        assertEquals(GONE, vis(gallery_layout));
        assertEquals(VISIBLE, vis(camera_control_layout));
        // The back key closes the gallery as well as its Close button.
        click(gallery_btn);
        back();
        assertEquals(GONE, vis(gallery_layout));
        assertEquals(VISIBLE, vis(camera_control_layout));
    }

    @Test public void tappedImageOpensTheEditScreen() throws Exception {
        edit(start(true));
        assertEquals(CaptureMode.MODE_CONFIRM, ((AppState) field(a, "state")).modeStore.get().mode);
        assertEquals(GONE, vis(camera_control_layout));
        assertEquals(VISIBLE, vis(confirm_layout));
        // b.jpg (200x400) fitted between the 56dp top bar and the 236dp controls
        View root = a.findViewById(root_view);
        // With 292 dp of bars on a 1080 x 1920 root at density 3, s = min(5.4, 1044 / 400 = 2.61),
        // giving 522 x 1044.
        double s = Math.min(root.getWidth() / 200.0, (root.getHeight() - 292 * a.getResources().getDisplayMetrics().density) / 400);
        assertEquals(Math.round(200 * s), (int) field(renderer(), "imageWidth"));
        assertEquals(Math.round(400 * s), (int) field(renderer(), "imageHeight"));
        assertEquals(GPUImageFilter.class, slot(0).getClass());
        // Each adjustment starts at BASE, its value for power 0.
        for (int p = 1; p < 7; p++) assertEquals(BASE[p], power(p), 1e-6);
    }

    @Test public void filterPanelChoosesAppliesAndCancels() throws Exception {
        edit(start(true));
        a.onUpdateLut(null);
        // Polls up to 500 rounds of 10 ms, idling each time, until the list has 12 entries with
        // this test's LUT at 11.
        for (int i = 0; i < 500 && !(FilterPresets.getCount() == 12 && lut.equals(FilterPresets.getName(11))); i++) {
            Thread.sleep(10);
            idle();
        }
        item(confirm_menu_list, 0).performClick();
        assertEquals(VISIBLE, vis(confirm_filter_layout));
        // The panel opens on the stored power of slot 0, which is 0.9.
        assertEquals("+90%", text(confirm_filter_power_percent_text));
        item(confirm_filter_list, 11).performClick();
        assertNotNull(((GPUImageLookupFilter) slot(0)).getBitmap());
        // Choosing a LUT replaces slot 0 in place, so the group still has the filter and six
        // adjustments.
        assertEquals(7, renderer().getFilterGroup().getFilters().size());
        slide(confirm_filter_power_scroll_view, ACTION_DOWN, 0.5f);
        assertEquals("+50%", text(confirm_filter_power_percent_text));
        assertEquals(0.5f, (float) field(slot(0), "intensity"), 1e-6);
        a.onApplyFilterConfirm(null);
        assertEquals(GONE, vis(confirm_filter_layout));

        item(confirm_menu_list, 0).performClick();
        item(confirm_filter_list, 0).performClick();
        // The plain filter at full power is only a preview. Cancel puts back the applied LUT with
        // its 0.5 intensity.
        slide(confirm_filter_power_scroll_view, ACTION_DOWN, 1);
        assertEquals(GPUImageFilter.class, slot(0).getClass());
        a.onCancelFilterConfirm(null);
        assertEquals(GONE, vis(confirm_filter_layout));
        assertEquals(7, renderer().getFilterGroup().getFilters().size());
        assertEquals(0.5f, (float) field(slot(0), "intensity"), 1e-6);
    }

    @Test public void effectPanelsMoveTheirAdjustment() throws Exception {
        edit(start(true));
        for (int p = 1; p < 7; p++) {
            item(confirm_menu_list, p).performClick();
            assertEquals(VISIBLE, vis(effect_power_layout));
            assertEquals(ConfirmBottomMenuView.menuLabels[p], text(effect_power_title_text));
            assertEquals(VISIBLE, item(confirm_menu_list, p).findViewById(selected_dot_view).getVisibility());
            // Slots 3 to 5 (sharpness, highlights, shadows) take 0 to 1 and the others -1 to 1, so
            // the left end reads 0% or -100%.
            boolean positiveOnly = p >= 3 && p <= 5;
            slide(power_scroll_view, ACTION_DOWN, 0);
            assertEquals(positiveOnly ? "0%" : "-100%", text(effect_power_percent_text));
            assertEquals(BASE[p] - (positiveOnly ? 0 : SIGN[p]), power(p), 1e-6);
            // A move to the right end reads +100%, and Apply keeps BASE + SIGN.
            slide(power_scroll_view, ACTION_MOVE, 1);
            assertEquals("+100%", text(effect_power_percent_text));
            find(effect_power_layout, "Apply").performClick();
            assertEquals(GONE, vis(effect_power_layout));
            assertEquals(BASE[p] + SIGN[p], power(p), 1e-6);
        }
        // Contrast dragged to 0 previews 0, but Close restores the 2 applied above and clears its
        // dot.
        item(confirm_menu_list, 2).performClick();
        slide(power_scroll_view, ACTION_DOWN, 0);
        assertEquals(0, power(2), 1e-6);
        find(effect_power_layout, "Close").performClick();
        assertEquals(GONE, vis(effect_power_layout));
        assertEquals(INVISIBLE, item(confirm_menu_list, 2).findViewById(selected_dot_view).getVisibility());
        assertEquals(2, power(2), 1e-6);
    }

    @Test public void saveWritesTheFrameAndSharesIt() throws Exception {
        edit(start(true));
        find(confirm_layout, "Save").performClick();
        // Save shows a progress dialog and starts nothing until the next rendered frame.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        assertNull(shadowOf(a).peekNextStartedActivity());
        AppLaunch.drawFrames(a, 1);
        idle();
        assertFalse(spinner.isShowing());
        // The saved file is the newest gallery image. It is a JPEG as wide as the camera surface
        // view and has exactly one media store row.
        String path = ((GalleryView) a.findViewById(gallery_view)).images.get(0).path;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        assertEquals("image/jpeg", o.outMimeType);
        assertEquals(a.findViewById(camera_surface_view).getWidth(), o.outWidth);
        Cursor c = a.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, Media.DATA + "=?", new String[]{path}, null);
        assertEquals(1, c.getCount());
        // Sharing goes through a chooser wrapping an ACTION_SEND of a file URI for the saved path.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test public void backKeyClosesPanelsThenEditThenApp() throws Exception {
        start(true);
        // The camera's filter group, kept to check that leaving the edit screen brings the same
        // object back.
        GPUImageFilterGroup cameraGroup = renderer().getFilterGroup();
        edit(a);
        item(confirm_menu_list, 0).performClick();
        slide(confirm_filter_power_scroll_view, ACTION_DOWN, 1);
        // Back closes the filter panel and drops its preview, so the stored power stays 0.9.
        back();
        assertEquals(GONE, vis(confirm_filter_layout));
        assertEquals(0.9f, ((AppState) field(a, "state")).powerFeature.store.get().powers[0].value, 1e-6);
        item(confirm_menu_list, 1).performClick();
        slide(power_scroll_view, ACTION_DOWN, 0);
        // Back also discards the effect panel's brightness preview of -1, leaving 0.
        back();
        assertEquals(GONE, vis(effect_power_layout));
        assertEquals(0, power(1), 1e-6);
        back();
        assertEquals(VISIBLE, vis(camera_control_layout));
        assertEquals(GONE, vis(confirm_layout));
        // The camera group returns only after 350 ms and a drawn frame, with rotation 90 like
        // camera 0's orientation.
        assertNotSame(cameraGroup, renderer().getFilterGroup());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        AppLaunch.drawFrames(a, 1);
        assertSame(cameraGroup, renderer().getFilterGroup());
        assertEquals(Rotation.ROTATION_90, renderer().getRotation());
        back();
        // With no panel or edit screen left, back finishes the activity.
        assertTrue(a.isFinishing());
    }

    MainActivity start(boolean granted) throws Exception {
        // Folders come from the parent directories: Trips holds a and c, and Pets holds b. The
        // last argument is DATE_ADDED.
        image("DCIM/Trips/a.jpg", 400, 300, 100);
        image("Pictures/Pets/b.jpg", 200, 400, 200);
        image("DCIM/Trips/c.jpg", 400, 300, 300);
        write("lut/" + lut, 64, 64, Bitmap.CompressFormat.PNG);
        a = AppLaunch.launch(granted).get();
        idle();
        return a;
    }

    void edit(MainActivity a) {
        click(gallery_btn);
        // Tile 1 in the newest-first grid is b.jpg, 200 x 400.
        item(gallery_view, 1).findViewById(image_view).performClick();
        idle();
        AppLaunch.drawFrames(a, 1);
    }

    /** A real image file, listed by Robolectric's media provider (which names its own file on insert). */
    static void image(String path, int w, int h, long added) throws Exception {
        File file = write(path, w, h, Bitmap.CompressFormat.JPEG);
        ContentValues v = new ContentValues();
        v.put(Media.DISPLAY_NAME, file.getName());
        ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
        Uri row = r.insert(Media.EXTERNAL_CONTENT_URI, v);
        // The path, size and date go in by update after the insert, so the row points at the file
        // written here.
        v.put(Media.DATA, file.getPath());
        v.put(Media.SIZE, file.length());
        v.put(Media.DATE_ADDED, added);
        r.update(row, v, null, null);
    }

    static File write(String path, int w, int h, Bitmap.CompressFormat format) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank bitmap of the given size. PNG ignores the quality of 90.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        }
        return file;
    }

    static List<String> names(List<GalleryImage> images) {
        List<String> names = new ArrayList<>();
        for (GalleryImage image : images) names.add(new File(image.path).getName());
        return names;
    }

    View item(int list, int position) {
        RecyclerView rv = (RecyclerView) a.findViewById(list);
        // Scrolls and idles so the holder for position is bound before it is read.
        rv.scrollToPosition(position);
        idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    View find(int parent, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches only under parent, so a label such as Close matches the one in that panel.
        a.findViewById(parent).findViewsWithText(found, text, FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** Touches a slider at a fraction of its width (its track is inset equally at both ends). */
    void slide(int id, int action, float at) {
        View v = a.findViewById(id);
        // x = 0 lies left of the inset track and clamps to its start, and x = width clamps to its
        // end. 0.5 of the width is the track's middle.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, v.getWidth() * at, v.getHeight() / 2f, 0));
        idle();
    }

    void back() {
        // Both key events are sent because an activity handles back on the key up that follows a
        // down.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    void click(int id) { a.findViewById(id).performClick(); idle(); }
    int vis(int id) { return a.findViewById(id).getVisibility(); }
    String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    CameraRenderer renderer() throws Exception { return (CameraRenderer) field(a, "renderer"); }
    GPUImageFilter slot(int i) throws Exception { return renderer().getFilterGroup().getFilters().get(i); }
    /**
     * Reads the field named in FIELD from slot p's adjustment filter, as a float.
     */
    float power(int p) throws Exception { return (float) field(slot(p), FIELD[p]); }
}
