/*
 * Robolectric tests of the camera screen, each starting a fresh MainActivity through AppLaunch
 * with native graphics so bitmaps hold real pixels. They cover the filter list and its slider,
 * swipes, LUT files read from the external storage lut folder, tap to focus, camera switching and
 * the three toggles. The helpers write each LUT as a solid colour derived from its name and wait
 * for FilterPresets to list it. They also lay out a RecyclerView so a position has a bound holder,
 * and read the renderer's first filter by reflection.
 */
package com.dorronia.feelm.natura;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.app.state.AppState;
import com.app.state.camera.CameraState;
import com.dorronia.feelm.natura.activity.MainActivity;
import com.dorronia.feelm.natura.filter.FilterPresets;
import com.dorronia.feelm.natura.host.ShadowGpuSurfaceView;
import com.dorronia.feelm.natura.util.DensityUtil;
import com.dorronia.feelm.natura.view.MainPowerScrollView;
import com.nahir.esper.fotografia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.util.*;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;

import static com.dorronia.feelm.natura.AppLaunch.field;
import static com.dorronia.feelm.natura.AppLaunch.idle;
import static android.view.MotionEvent.*;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpuSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScreenTest {
    /**
     * The flash, ratio and timer buttons, clicked and checked together as one set.
     */
    private static final int[] TOGGLES = {R.id.flash_btn, R.id.ratio_btn, R.id.timer_btn};

    @Test
    public void tapFilterMovesHighlightAndLoadsLut() throws Exception {
        MainActivity a = launch("one.png");
        RecyclerView list = a.findViewById(R.id.filter_list);
        // Positions 0 to 10 are the built-in filters and 11 is the LUT written before launch.
        // Tapping 3 leaves slot 0 a plain GPUImageFilter.
        tap(list, 3);
        assertTrue(lit(list, 3) && !lit(list, 0));
        assertEquals(GPUImageFilter.class, slot0(a).getClass());
        tap(list, 11);
        assertTrue(lit(list, 11) && !lit(list, 3));
        GPUImageLookupFilter lut = (GPUImageLookupFilter) slot0(a);
        // The lookup bitmap's first pixel carries the colour written for one.png, and its
        // intensity matches the stored power of slot 0.
        assertEquals(color("one.png"), lut.getBitmap().getPixel(0, 0));
        assertEquals(((AppState) field(a, "state")).powerFeature.store.get().powers[0].value, (float) field(lut, "intensity"), 0f);
        View slider = a.findViewById(R.id.main_filter_power_view);
        // Tapping the selected filter again hides the power slider, and a further tap shows it.
        tap(list, 11);
        assertEquals(GONE, slider.getVisibility());
        tap(list, 11);
        assertEquals(VISIBLE, slider.getVisibility());
    }

    @Test
    public void swipesStepThroughBuiltInsAndWrap() {
        MainActivity a = AppLaunch.launch(true).get();
        View area = a.findViewById(R.id.camera_overlay_layout);
        // Each step is a horizontal swipe offset and the position expected after it. 100 px right
        // from 0 wraps back to 10, then 100 px left wraps forward to 0 and then moves to 1.
        int[][] steps = {{100, 10}, {-100, 0}, {-100, 1}};
        for (int[] s : steps) {
            long t = SystemClock.uptimeMillis();
            for (int i = 0; i <= 4; i++) {
                int action = i == 0 ? ACTION_DOWN : i == 4 ? ACTION_UP : ACTION_MOVE;
                // Down, three moves and up, 10 ms apart, carry the finger from the centre in
                // quarter steps of the offset, 2 px above the bottom edge.
                area.dispatchTouchEvent(obtain(t, t + i * 10, action, area.getWidth() / 2f + s[0] * i / 4f, area.getHeight() - 2, 0));
            }
            idle();
            assertTrue(lit((RecyclerView) a.findViewById(R.id.filter_list), s[1]));
            // Both the camera list and the edit screen's list must have scrolled so the chosen
            // position is visible.
            for (int id : new int[]{R.id.filter_list, R.id.confirm_filter_list}) {
                LinearLayoutManager lm = (LinearLayoutManager) layout(a.findViewById(id)).getLayoutManager();
                assertTrue(lm.findFirstVisibleItemPosition() <= s[1] && s[1] <= lm.findLastVisibleItemPosition());
            }
        }
    }

    @Test
    public void dragPowerSliderSetsLutIntensity() throws Exception {
        MainActivity a = launch("three.png");
        tap(a.findViewById(R.id.filter_list), 11);
        View slider = a.findViewById(R.id.main_filter_power_view);
        float w = slider.getWidth(), y = slider.getHeight() / 2f;
        // Only the end point matters. Half the width is the track's middle because the insets are
        // equal, hence intensity 0.5 and the label 50%.
        touch(slider, ACTION_DOWN, w / 4, y, 0);
        touch(slider, ACTION_MOVE, w / 2, y, 20);
        touch(slider, ACTION_UP, w / 2, y, 40);
        assertEquals(0.5f, (float) field(slot0(a), "intensity"), 1e-6f);
        assertEquals("50%", ((TextView) a.findViewById(R.id.main_filter_power_text_view)).getText().toString());
    }

    @Test
    public void lutButtonAddsOneFilterPerPng() throws Exception {
        MainActivity a = launch("a.png");
        RecyclerView list = a.findViewById(R.id.filter_list);
        assertEquals(12, list.getAdapter().getItemCount());
        writeLut("b.png");
        writeLut("c.png");
        // notes.jpg shows that only .png files become filters: two more items arrive, not three.
        writeLut("notes.jpg");
        ArrayList<View> found = new ArrayList<>();
        a.findViewById(R.id.root_view).findViewsWithText(found, "LUT", FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        awaitLuts("a.png", "b.png", "c.png");
        assertEquals(14, list.getAdapter().getItemCount());
        // The order of the loaded LUTs is not assumed. Each item's shown name picks the colour its
        // lookup bitmap must have.
        for (int p = 11; p < 14; p++) {
            String name = ((TextView) item(list, p).findViewById(R.id.filter_item_text_view)).getText().toString();
            tap(list, p);
            assertEquals(color(name), ((GPUImageLookupFilter) slot0(a)).getBitmap().getPixel(0, 0));
        }
    }

    @Test
    public void tapPreviewFocusesThere() {
        View focus = AppLaunch.launch(true).get().findViewById(R.id.camera_focus_view);
        // willNotDraw starts true, and turning false shows the tap made the view draw its mark.
        assertTrue(focus.willNotDraw());
        float x = focus.getWidth() * 0.75f, y = focus.getHeight() * 0.5f;
        touch(focus, ACTION_DOWN, x, y, 0);
        touch(focus, ACTION_UP, x, y, 50);
        assertFalse(focus.willNotDraw());
        // The shadow camera's parameters show what the activity set: auto focus and one 2 x 2 area
        // for both focus and metering.
        Camera.Parameters params = Camera.open(0).getParameters();
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, params.getFocusMode());
        for (List<Camera.Area> areas : Arrays.asList(params.getFocusAreas(), params.getMeteringAreas())) {
            Rect r = areas.get(0).rect;
            assertTrue(areas.size() == 1 && r.width() == 2 && r.height() == 2);
            // (0.75, 0.5) of the view is (500, 0) on the camera's -1000..1000 grid, turned by 90 degrees
            assertEquals(0, r.centerX(), 1);
            assertEquals(500, r.centerY(), 1);
        }
    }

    /** A device whose camera can't be had, as when its permission is denied. */
    @Implements(Camera.class)
    public static class RefusedCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int id) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = RefusedCamera.class)
    public void tapPreviewWithoutCameraOnlyShowsTheFocus() {
        // One camera is registered so the activity tries to open id 0, which the shadow above
        // makes throw. The tap must still show the focus view.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        View focus = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.camera_focus_view);
        touch(focus, ACTION_DOWN, 10, 10, 0);
        touch(focus, ACTION_UP, 10, 10, 50);
        assertFalse(focus.willNotDraw());
    }

    @Test
    public void powerSliderDrawsOnItsTrackAtAnOffsetBeforeAnyPower() {
        MainPowerScrollView slider = new MainPowerScrollView(RuntimeEnvironment.getApplication());
        // The view is laid out at left 100 but drawn into a bitmap of its own 300 x 40 size. The
        // canvas starts at the view's origin, so the track begins at trackStart in the bitmap.
        slider.layout(100, 0, 400, 40);
        Bitmap bitmap = Bitmap.createBitmap(300, 40, Bitmap.Config.ARGB_8888);
        slider.draw(new Canvas(bitmap));
        int trackStart = DensityUtil.dpToPx(25);
        assertEquals(0xffffffff, bitmap.getPixel(trackStart + 2, 20));
        // A point further left than the thumb's 8 dp radius reaches from the track's start stays
        // fully transparent.
        assertEquals(0, bitmap.getPixel(trackStart - DensityUtil.dpToPx(8) - 2, 20));
    }

    @Test
    public void switchOpensFrontCameraBehindCurtainForFourFrames() {
        MainActivity a = AppLaunch.launch(true).get();
        View curtain = a.findViewById(R.id.camera_change_curtain_view);
        // The click only shows the curtain. Camera 0 stays the last one opened until a frame is
        // drawn.
        a.findViewById(R.id.camera_change_btn).performClick();
        assertEquals(VISIBLE, curtain.getVisibility());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Camera 1 is open after the first frame, and the curtain stays up for three frames and is
        // gone after the fourth.
        for (int frame = 1; frame <= 4; frame++) {
            AppLaunch.drawFrames(a, 1);
            idle();
            assertEquals(1, ShadowCamera.getLastOpenedCameraId());
            assertEquals(frame < 4 ? VISIBLE : GONE, curtain.getVisibility());
        }
    }

    @Test
    public void togglesFlipTheirFlagsAndComeBackAfterRecreation() throws Exception {
        ActivityController<MainActivity> controller = AppLaunch.launch(true);
        MainActivity a = clickToggles(controller.get());
        assertToggles(a, true);
        View surface = a.findViewById(R.id.surface_wrap);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) a.findViewById(R.id.ratio_mask_view).getLayoutParams();
        // The mask covers the surface below a top square. With a 1080 x 1920 surface its top
        // margin is 1080 and its height 840.
        assertTrue(surface.getHeight() > surface.getWidth());
        assertEquals(surface.getWidth(), params.topMargin);
        assertEquals(surface.getHeight() - surface.getWidth(), params.height);
        // recreate rebuilds the activity. The toggles come back on, and a second round of clicks
        // turns them all off.
        MainActivity b = controller.recreate().get();
        assertToggles(b, true);
        assertToggles(clickToggles(b), false);
    }

    private static MainActivity clickToggles(MainActivity a) {
        for (int id : TOGGLES) a.findViewById(id).performClick();
        return a;
    }

    private static void assertToggles(MainActivity a, boolean on) throws Exception {
        // Each flag in the camera store, each button's selected state and the ratio mask's
        // visibility must agree.
        CameraState c = ((AppState) field(a, "state")).cameraFeature.store.get();
        assertTrue(c.flashOn == on && c.squareRatio == on && c.timerOn == on);
        for (int id : TOGGLES) assertEquals(on, a.findViewById(id).isSelected());
        assertEquals(on ? VISIBLE : GONE, a.findViewById(R.id.ratio_mask_view).getVisibility());
    }

    private static int color(String name) { // one colour per LUT file
        // The name's hash, cut to its low 24 bits and made opaque, so different names give
        // different colours unless those bits collide.
        return 0xFF000000 | name.hashCode() & 0xFFFFFF;
    }

    private static void writeLut(String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "lut");
        dir.mkdirs();
        // A small solid image is enough because the tests read only pixel (0, 0), and PNG is
        // lossless so the colour comes back exactly.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color(name));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static MainActivity launch(String lut) throws Exception {
        // Written before launch so the activity's first scan of the lut folder finds it.
        writeLut(lut);
        MainActivity a = AppLaunch.launch(true).get();
        awaitLuts(lut);
        return a;
    }

    /** FilterPresets.reload scans on its own thread, then posts to the main looper. */
    private static void awaitLuts(String... names) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart. Each round idles the main looper so a posted result
        // is applied, then compares the set of names from position 11 on, so a missing or extra
        // LUT keeps it waiting.
        for (int i = 0; i < 500; i++) {
            idle();
            Set<String> got = new HashSet<>();
            for (int p = 11; p < FilterPresets.getCount(); p++) got.add(FilterPresets.getName(p));
            if (got.equals(new HashSet<>(Arrays.asList(names)))) return;
            Thread.sleep(10);
        }
        fail("LUT list not reloaded");
    }

    private static RecyclerView layout(RecyclerView list) {
        // Measures and lays out the list at no less than 320 x 80, so a list not yet given a size
        // still binds holders for its visible positions.
        int w = Math.max(list.getWidth(), 320), h = Math.max(list.getHeight(), 80);
        list.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + w, list.getTop() + h);
        return list;
    }

    private static View item(RecyclerView list, int pos) {
        // Scrolling first and laying out after makes a holder exist for pos even when it was off
        // screen.
        list.scrollToPosition(pos);
        return layout(list).findViewHolderForAdapterPosition(pos).itemView;
    }

    private static void tap(RecyclerView list, int pos) {
        item(list, pos).performClick();
        idle();
    }

    private static boolean lit(RecyclerView list, int pos) {
        return item(list, pos).findViewById(R.id.filter_item_selected_view).getVisibility() == VISIBLE;
    }

    private static void touch(View v, int action, float x, float y, long dt) {
        long t = SystemClock.uptimeMillis();
        // The event times are now and now plus dt, so a run of calls reads as one gesture.
        v.dispatchTouchEvent(obtain(t, t + dt, action, x, y, 0));
        idle();
    }

    private static GPUImageFilter slot0(MainActivity a) throws Exception {
        // Reads the activity's renderer field and takes the first filter of its group, where the
        // chosen filter goes.
        return ((CameraRenderer) field(a, "renderer")).getFilterGroup().getFilters().get(0);
    }
}
