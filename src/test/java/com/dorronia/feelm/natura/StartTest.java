package com.dorronia.feelm.natura;

import android.hardware.Camera;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorronia.feelm.natura.activity.MainActivity;
import com.dorronia.feelm.natura.host.ShadowGpuSurfaceView;
import com.nahir.esper.fotografia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpuSurfaceView.class)
public class StartTest {
    @Test
    public void opensOnTheCameraScreen() {
        MainActivity activity = AppLaunch.launch(true).get();
        AppLaunch.drawFrames(activity, 2);

        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera.Parameters params = Camera.open(0).getParameters();
        assertEquals(1600, params.getPreviewSize().width);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, params.getFocusMode());
        CameraRenderer renderer = ReflectionHelpers.getField(activity, "renderer");
        assertTrue(renderer.getFilterGroup().getFilters().get(0) instanceof GPUImageFilter);
        assertEquals(11, ((RecyclerView) activity.findViewById(R.id.filter_list)).getAdapter().getItemCount());
        assertEquals("90%", ((TextView) activity.findViewById(R.id.main_filter_power_text_view)).getText().toString());
    }

    @Test
    public void withoutLargeSizesTheNearestNearFourThreeIsChosen() {
        ActivityController<MainActivity> controller = AppLaunch.launch(true);
        Camera.Parameters params = Camera.open(0).getParameters();
        shadowOf(params).initSupportedPreviewSizes();
        shadowOf(params).addSupportedPreviewSize(1920, 1080);
        shadowOf(params).addSupportedPreviewSize(640, 480);
        shadowOf(params).addSupportedPreviewSize(1280, 960);
        controller.pause().resume();
        assertEquals(1280, params.getPreviewSize().width);
    }
}
