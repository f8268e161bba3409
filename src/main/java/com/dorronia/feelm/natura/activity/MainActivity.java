/*
 * Runs the camera screen: it feeds the camera preview through a GPUImage filter group drawn by
 * CameraRenderer, lets the user pick a LUT preset and tune its strength, takes photos (optionally
 * with torch flash or a five-second timer), browses a gallery and edits a loaded image. Most user
 * actions become actions or events dispatched to the AppState stores, and the binders created in
 * initControllers react to those stores. The activity itself keeps the filter state that the
 * renderer shows: currentFilterGroup is what is drawn, cameraFilterGroup is remembered for camera
 * mode, and selectedFilter drives the list highlight. onCreate must build the renderer,
 * CameraHelper and CameraController before the first filter is set. The camera is opened in
 * onResume and released in onPause.
 */
package com.dorronia.feelm.natura.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.common.ResultCallback;
import com.app.common.Task;
import com.app.geometry.ImageRect;
import com.app.gesture.SwipeListener;
import com.app.state.AppState;
import com.app.state.CaptureMode;
import com.app.state.camera.CameraEvents;
import com.app.state.camera.CameraState;
import com.app.state.camera.CameraViewBinder;
import com.app.state.camera.SurfaceLayoutAction;
import com.app.state.camera.TimerStartAction;
import com.app.state.camera.TimerTickAction;
import com.app.state.confirm.ConfirmBinder;
import com.app.state.confirm.ConfirmEvents;
import com.app.state.confirm.ConfirmPowerAction;
import com.app.state.confirm.SavePhotoAction;
import com.app.state.filter.FilterBinder;
import com.app.state.filter.LoadImageAction;
import com.app.state.power.EffectBinder;
import com.app.state.power.PowerChangeAction;
import com.app.state.power.PowerType;
import com.app.state.power.SelectFilterAction;
import com.app.state.preview.PreviewAction;
import com.app.state.preview.PreviewBinder;
import com.bumptech.glide.Glide;
import com.dorronia.feelm.natura.CameraRenderer;
import com.dorronia.feelm.natura.filter.FilterPresets;
import com.dorronia.feelm.natura.util.DensityUtil;
import com.dorronia.feelm.natura.view.CameraFocusView;
import com.dorronia.feelm.natura.view.ConfirmBottomMenuView;
import com.dorronia.feelm.natura.view.GalleryView;
import com.dorronia.feelm.natura.view.ItemViewHolder;
import com.dorronia.feelm.natura.view.MainPowerScrollView;
import com.dorronia.feelm.natura.view.PowerScrollView;
import com.nahir.esper.fotografia.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.co.cyberagent.android.gpuimage.camera.CameraHelper;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;

/**
 * Activity wiring layout views, the GL renderer, the camera and the AppState stores; view
 * callbacks named on* are its entry points.
 */
public class MainActivity extends AppCompatActivity  {
    /**
     * Filter group last built while in camera mode; onBackFromConfirm puts it back on the renderer
     * when leaving edit mode.
     */
    private GPUImageFilterGroup cameraFilterGroup;
    /**
     * Filter index active when the confirm-screen filter list was opened; onCancelFilterConfirm
     * restores it.
     */
    private int savedFilterIndex;

    /**
     * Owns the single open android.hardware.Camera and the id it was opened with, so reopen()
     * after a pause and switchCamera() keep using the same index.
     */
    private class CameraController {
        private Camera camera;
        private int cameraId = 0;

        /**
         * Opens the camera, prefers continuous-picture focus when supported, picks a preview size,
         * then hands the camera to the renderer with the display rotation and a mirror flag. If
         * opening fails, camera stays null and the renderer is not touched.
         */
        private void openCamera(int id) {
            camera = tryOpenCamera(id);
            if (camera != null) {
                Camera.Parameters params = camera.getParameters();
                if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }

                chooseBestPreviewSize(params);
                camera.setParameters(params);

                // Both calls use the stored cameraId rather than the id argument; the two agree
                // only because every caller passes cameraId.
                int rotation = cameraHelper.getCameraDisplayOrientation(MainActivity.this, cameraId);
                CameraHelper.CameraInfo info = new CameraHelper.CameraInfo();
                cameraHelper.getCameraInfo(cameraId, info);

                // Only front cameras are mirrored, so the preview behaves like a mirror for
                // selfies.
                boolean flipHorizontal = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
                renderer.setUpCamera(camera, rotation, flipHorizontal, false);
            }
        }

        /**
         * Picks a preview size near 4:3 in two passes and sets it on params. The ratio is the
         * short side over the long side, accepted in 0.675..0.825 around 0.75. The first pass also
         * requires at least 1310720 pixels (1280x1024) and keeps the closest count above it. If
         * nothing qualifies, the second pass accepts any pixel count. If no size has a suitable
         * ratio, the preview size in params is left unchanged.
         */
        private void chooseBestPreviewSize(Camera.Parameters params) {
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();
            float ratio;

            // Near 4:3 and at least 1280x1024 pixels
            int bestDiff = Integer.MAX_VALUE;
            boolean found = false;
            for (Camera.Size size : sizes) {
                // Example: 1920x1080 gives 0.5625 and is rejected; 1600x1200 and 1280x960 both
                // give 0.75.
                ratio = (float) (Math.min(size.width, size.height)) / (Math.max(size.width, size.height));
                int pixels = size.width * size.height;
                // Distance from 1280x1024 in pixels. For 1600x1200 it is 1920000 - 1310720 =
                // 609280; for 1280x960 it is |1228800 - 1310720| = 81920.
                int diff = Math.abs(pixels - 1310720);
                if ((0.675 <= ratio) && (0.825 >= ratio) && (1310720 <= pixels)
                        && (bestDiff > diff)) {
                    params.setPreviewSize(size.width, size.height);
                    found = true;
                    bestDiff = diff;
                }
            }
            // bestDiff is still Integer.MAX_VALUE here, because the first pass never updates it
            // without setting found. So with the sizes above, 1280x960 wins this pass on its 81920
            // difference, since it was too small for the first pass.
            if (!found) {
                // Get the nearest size
                for (Camera.Size size : sizes) {
                    ratio = (float) (Math.min(size.width, size.height)) / (Math.max(size.width, size.height));
                    int pixels = size.width * size.height;
                    int diff = Math.abs(pixels - 1310720);
                    if ((0.675 <= ratio) && (0.825 >= ratio) && (bestDiff > diff)) {
                        params.setPreviewSize(size.width, size.height);
                        bestDiff = diff;
                    }
                }
            }
        }

        /**
         * Returns null instead of throwing when the helper cannot open the camera (for example
         * when permission is missing or the camera is busy); the exception is only printed.
         */
        private Camera tryOpenCamera(int id) {
            Camera instance = null;
            try {
                instance = cameraHelper.openCamera(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return instance;
        }

        /**
         * Stops the preview and detaches the preview callback before release, then nulls the field
         * so a second call does nothing.
         */
        private void closeCamera() {
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        }

        /**
         * Reopens the camera index last used, so after pause and resume the user stays on the
         * front or back camera they chose.
         */
        public void reopen() {
            openCamera(cameraId);
        }

        /**
         * Takes a point in 0..1 view coordinates. The translate and scale map it onto -1000..1000,
         * e.g. x = 0.75 becomes 500, and the rotation turns it by 90 degrees. It then focuses and
         * meters on a 2x2 area with weight 100 around that point. Without an open camera it does
         * nothing.
         */
        public void focusAt(float x, float y) {
            float points[] = new float[2];
            points[0] = x;
            points[1] = y;

            Matrix matrix = new Matrix();
            // Order matters: centre first, then scale, then rotate. Example: (0.75, 0.25) becomes
            // (0.25, -0.25), then (500, -500), and after the 90-degree rotation (x, y) -> (-y, x)
            // it becomes (500, 500).
            matrix.postTranslate(-0.5f, -0.5f);
            matrix.postScale(2000f, 2000f);
            matrix.postRotate(90);
            matrix.mapPoints(points);

            ArrayList<Camera.Area> areas = new ArrayList<Camera.Area>();
            // The float coordinates are truncated to int before the one-unit margin is added,
            // giving a 2x2 rectangle.
            Rect rect = new Rect((int)points[0] - 1, (int)points[1] - 1, (int)points[0] + 1, (int)points[1] + 1);
            Camera.Area area = new Camera.Area(rect, 100);
            areas.add(area);

            if (camera == null) return;
            // Autofocus is cancelled even when the device supports no focus areas and the method
            // returns early below.
            camera.cancelAutoFocus();
            Camera.Parameters params = camera.getParameters();
            if (params.getMaxNumFocusAreas() == 0) return;
            params.setFocusAreas(areas);
            params.setMeteringAreas(areas);
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

            camera.setParameters(params);
            // The autofocus result is ignored; the call only starts the focus run on the chosen
            // area.
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    return;
                }
            });
        }

        public void pause() {
            closeCamera();
        }

        /**
         * The old camera is closed first so the next id can be opened. Callers must release it
         * from the renderer beforehand, as onChangeCamera does.
         */
        public void switchCamera() {
            closeCamera();
            // Cycles the camera id modulo cameraHelper.getNumberOfCameras(). With a value of 2 the
            // ids go 0, 1, 0.
            cameraId = (cameraId + 1) % cameraHelper.getNumberOfCameras();
            openCamera(cameraId);
        }

        /**
         * Reads camera info directly from the platform for cameraId. It works even before any
         * camera is opened, which onCreate relies on.
         */
        public boolean isFrontFacing() {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            return (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
    }

    /**
     * Created once in onCreate; the null checks elsewhere only guard calls made before that point.
     */
    private CameraController cameraController;
    /**
     * Index of the highlighted preset in both filter lists. It is -1 while the confirm-screen
     * filter list is open, so no item is highlighted.
     */
    private int selectedFilter = 0;

    private CameraRenderer renderer;
    private GLSurfaceView surfaceView;
    private CameraHelper cameraHelper;
    private ImageView takeButton;
    private TextView effectTitleText;
    private TextView effectPowerText;
    private View rootView;
    private GalleryView galleryView;
    private TextView galleryFolderName;
    private MainPowerScrollView mainPowerView;
    private TextView mainPowerText;
    private ImageButton galleryButton;
    private TextView confirmPowerText;
    private CameraFocusView focusView;
    private View cameraChangeCurtain;
    private ConfirmBottomMenuView confirmMenu;
    private AppState state = new AppState();
    private RecyclerView confirmFilterList;
    private RecyclerView.Adapter confirmFilterAdapter;
    /**
     * The group currently on the renderer; setFilterBitmap edits slot 0 of it in place in
     * non-additive mode.
     */
    private GPUImageFilterGroup currentFilterGroup;
    private RecyclerView.Adapter filterAdapter;

    /**
     * Builds a horizontal list adapter over FilterPresets and attaches it. The same code serves
     * both the camera filter list and the confirm filter list, so both read selectedFilter for the
     * highlight and call selectFilter on a tap.
     */
    private RecyclerView.Adapter setUpFilterList(RecyclerView filterList) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        filterList.setLayoutManager(layoutManager);
        RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                return FilterPresets.getCount();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                return new ItemViewHolder(getLayoutInflater().inflate(R.layout.filter_list_item, viewGroup, false));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
                ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
                final RelativeLayout item = (RelativeLayout)itemViewHolder.view;
                ImageView imageView = (ImageView)item.findViewById(R.id.image_view);
                TextView textView = (TextView)item.findViewById(R.id.filter_item_text_view);
                View selectedView = item.findViewById(R.id.filter_item_selected_view);
                imageView.setImageResource(FilterPresets.getThumbnail(position));
                // Rows are recycled, so the selection marker must be set to either state on every
                // bind.
                if (position == selectedFilter) {
                    selectedView.setVisibility(View.VISIBLE);
                } else {
                    selectedView.setVisibility(View.GONE);
                }
                textView.setText(FilterPresets.getName(position));
                final int finalPos = position;
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the filter that is already selected only toggles the strength
                        // slider with a 200 ms fade. Tapping another filter shows the slider if it
                        // was hidden. In both cases selectFilter runs afterwards.
                        if (selectedFilter == finalPos) {
                            if (mainPowerView.getVisibility() == View.VISIBLE) {
                                mainPowerView.setVisibility(View.GONE);
                                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                                animation.setDuration(200);
                                mainPowerView.startAnimation(animation);
                            } else {
                                mainPowerView.setVisibility(View.VISIBLE);
                                AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                                animation.setDuration(200);
                                mainPowerView.startAnimation(animation);
                            }
                        } else {
                            if (mainPowerView.getVisibility() != View.VISIBLE) {
                                mainPowerView.setVisibility(View.VISIBLE);
                                AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                                animation.setDuration(200);
                                mainPowerView.startAnimation(animation);
                            }
                        }
                        selectFilter(finalPos);
                    }
                });
                // The first and last items are wider (62 dp) and get 10 dp on their outer side, so
                // the row ends have margins; middle items are 55 dp with 5 dp on each side.
                if (position == 0) {
                    ViewGroup.LayoutParams params = item.getLayoutParams();
                    params.width = DensityUtil.dpToPx(62);
                    item.setLayoutParams(params);
                    item.setPadding(DensityUtil.dpToPx(10), item.getPaddingTop(),
                            DensityUtil.dpToPx(5), item.getPaddingBottom());
                } else if (FilterPresets.getCount() - 1 == position) {
                    ViewGroup.LayoutParams params = item.getLayoutParams();
                    params.width = DensityUtil.dpToPx(62);
                    item.setLayoutParams(params);
                    item.setPadding(DensityUtil.dpToPx(5), item.getPaddingTop(),
                            DensityUtil.dpToPx(10), item.getPaddingBottom());
                } else {
                    ViewGroup.LayoutParams params = item.getLayoutParams();
                    params.width = DensityUtil.dpToPx(55);
                    item.setLayoutParams(params);
                    item.setPadding(DensityUtil.dpToPx(5), item.getPaddingTop(),
                            DensityUtil.dpToPx(5), item.getPaddingBottom());
                }
            }
        };
        filterList.setAdapter(adapter);
        return adapter;
    }

    /**
     * Formats a signed strength. The int cast truncates toward zero: 0.5 shows "+50%", -0.3 shows
     * "-30%", 0 shows "0%" with no plus sign, and 0.129 shows "+12%".
     */
    private void showEffectPower(float power) {
        int percent = (int)(power * 100);
        String powerString = String.format(Locale.ENGLISH, "%d%%", percent);
        if (percent > 0) {
            powerString = "+" + powerString;
        }
        effectPowerText.setText(powerString);
    }

    /**
     * The LUT strength comes from powers[0]. With additiveEnabled false, only slot 0 of the
     * existing group is replaced (by the plain filter for a null bitmap), so the other filters
     * already in it are kept and cameraFilterGroup is not updated. Otherwise a new group holding
     * only this filter replaces the current one.
     */
    private void setFilterBitmap(Bitmap bitmap, boolean additiveEnabled) {
        GPUImageFilterGroup group = new GPUImageFilterGroup();
        if (bitmap != null) {
            GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
            // The LUT strength is read from the store, so it follows the last PowerChangeAction
            // rather than the slider default.
            lutFilter.setIntensity(state.powerFeature.store.get().powers[0].value);
            lutFilter.setBitmap(bitmap);
            if (currentFilterGroup != null && !additiveEnabled) {
                currentFilterGroup.getFilters().set(0, lutFilter);
                currentFilterGroup.updateMergedFilters();
                setFilterGroup(currentFilterGroup);
            } else {
                group.addFilter(lutFilter);
                setFilterGroup(group);
                // Only groups built in camera mode are remembered, so a plain group made while
                // editing never overwrites the filter that the camera returns to.
                if (state.modeStore.get().mode == CaptureMode.MODE_CAMERA) {
                    cameraFilterGroup = group;
                }
            }
        } else if (currentFilterGroup != null && !additiveEnabled) {
            // Non-additive: the plain filter takes slot 0 and the edit group's other filters stay.
            currentFilterGroup.getFilters().set(0, new GPUImageFilter());
            currentFilterGroup.updateMergedFilters();
            setFilterGroup(currentFilterGroup);
        } else {
            // A null bitmap gets a group with a single plain filter instead of the LUT.
            group.addFilter(new GPUImageFilter());
            setFilterGroup(group);
            if (state.modeStore.get().mode == CaptureMode.MODE_CAMERA) {
                cameraFilterGroup = group;
            }
        }
    }

    private void setEffectTitle(String title) {
        effectTitleText.setText(title);
    }

    /**
     * Accepts null only while no group is set yet; once a group exists, a null argument is
     * ignored, so the renderer never loses its filter this way.
     */
    private void setFilterGroup(GPUImageFilterGroup filterGroup) {
        if (currentFilterGroup == null || filterGroup != null) {
            currentFilterGroup = filterGroup;
            this.renderer.setFilter(currentFilterGroup);
        }
    }

    /**
     * Plays a short white flash (alpha 0.75 to 0 over 500 ms), then asks the store to save the
     * photo. flashState tells the callback whether the torch was turned on for this shot and so
     * must be turned off.
     */
    private void capturePhoto(final boolean flashState) {
        final View effectView = findViewById(R.id.taking_effect_view);
        effectView.setVisibility(View.VISIBLE);
        AlphaAnimation animation = new AlphaAnimation(0.75f, 0.0f);
        animation.setDuration(500);
        effectView.startAnimation(animation);
        effectView.post(new Runnable() {
            @Override
            public void run() {
                effectView.setVisibility(View.GONE);
            }
        });

        // Save photo
        this.state.dispatch(new SavePhotoAction(new ResultCallback<String>() {
            @Override
            public void onResult(String fileName) {
                // Refresh gallery button
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (flashState) {
                            setFlash(false);
                        }
                        refreshGallery();
                    }
                });
            }
        }));
    }

    /**
     * Makes preset pos current: it sets the slider to that preset's default for the current camera
     * facing, applies its LUT, records the choice in the store and refreshes both lists. In
     * confirm mode additive is false, so only slot 0 of the edit group is swapped and the other
     * adjustments stay.
     */
    private void selectFilter(int pos) {
        selectedFilter = pos;
        mainPowerView.setPower(FilterPresets.getDefaultPower(pos, cameraController.isFrontFacing()));
        setFilterBitmap(FilterPresets.getLutBitmap(pos, cameraController.isFrontFacing()), state.modeStore.get().mode != CaptureMode.MODE_CONFIRM);
        this.state.dispatch(new SelectFilterAction(pos));
        this.filterAdapter.notifyDataSetChanged();
        this.confirmFilterAdapter.notifyDataSetChanged();
    }

    /**
     * Uses torch mode rather than flash mode, so the light stays on until turned off. Any
     * exception from reading or writing the parameters is printed and ignored.
     */
    private void setFlash(boolean flashState) {
        try {
            if (cameraController != null) {
                String mode = flashState ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
                Camera.Parameters parameters = cameraController.camera.getParameters();
                parameters.setFlashMode(mode);
                cameraController.camera.setParameters(parameters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each binder subscribes to the stores it is given and updates views or the renderer from
     * them. They are created after every view and the renderer exist.
     */
    private void initControllers() {
        new CameraViewBinder(state.cameraFeature.store, state.confirmFeature.store, rootView);
        new FilterBinder(state.filterFeature.store, rootView);
        new ConfirmBinder(state.confirmFeature.store, rootView);
        new EffectBinder(state.powerFeature.store, state.confirmFeature.store, state.cameraFeature.store, renderer, rootView);
        new PreviewBinder(state.previewFeature.store);
    }

    /**
     * Rounds to the nearest percent and pads to two digits: 0.057 gives 5.7 + 0.5 = 6.2, shown as
     * "06%"; 0.9 shows "90%".
     */
    private void updateMainPowerText() {
        float power = state.powerFeature.store.get().powers[0].value;
        mainPowerText.setText(String.format(Locale.ENGLISH, "%02d%%", (int)(power * 100 + 0.5)));
    }

    /**
     * Same rounding as the main text, but the value is always prefixed with "+" because the
     * confirm slider is positive-only.
     */
    private void updateConfirmPowerText() {
        float power = state.powerFeature.store.get().powers[0].value;
        confirmPowerText.setText(String.format(Locale.ENGLISH, "+%02d%%", (int)(power * 100 + 0.5)));
    }

    /**
     * The callback refreshes the camera filter list once FilterPresets has reloaded, so thumbnails
     * and names shown match the new presets.
     */
    private void reloadLuts() {
        FilterPresets.reload(new Runnable() {
            @Override
            public void run() {
                if (filterAdapter != null) {
                    filterAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Works only in camera mode and only with read-storage permission. Without it, permission is
     * requested, unless the system says a rationale should be shown, in which case nothing
     * happens.
     */
    private void tryTakePhoto() {
        if (CaptureMode.MODE_CAMERA ==  this.state.modeStore.get().mode) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
                    android.support.v4.app.ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            1);
            } else {
                CameraState cameraState = this.state.cameraFeature.store.get();
                // With the timer on, a press starts the countdown only when none is running
                // (timerStart 0). A press during a countdown is ignored.
                if (cameraState.timerOn) {
                    if (0 == cameraState.timerStart) {
                        // Start timer
                        this.state.dispatch(new TimerStartAction(SystemClock.elapsedRealtime()));
                        runTimer();
                    }
                } else {
                    takePhoto();
                }
            }
        }
    }

    /**
     * With flash on, the torch is lit and the capture waits 500 ms on the focus view's handler so
     * the light is on when the frame is saved.
     */
    private void takePhoto() {
        if (this.state.cameraFeature.store.get().flashOn) {
            setFlash(true);
            focusView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    capturePhoto(true);
                }
            }, 500);
        } else {
            capturePhoto(false);
        }
    }

    /**
     * Countdown loop: it dispatches a tick every 100 ms and shoots once 5000 ms have passed since
     * timerStart. Example: started at 10000 ms, the tick at 15000 or later clears the timer and
     * calls takePhoto. If timerStart is reset to 0 by anything else, the next run stops the loop.
     */
    private void runTimer() {
        CameraState cameraState = this.state.cameraFeature.store.get();
        if (0 != cameraState.timerStart) {
            long curTime = SystemClock.elapsedRealtime();
            this.state.dispatch(new TimerTickAction(curTime));
            // Compares against the timerStart read before the tick was dispatched, so the tick
            // action does not affect the elapsed time.
            if (5000L <= curTime - cameraState.timerStart) {
                this.state.dispatch(CameraEvents.Type.TIMER_CLEAR);
                takePhoto();
            } else {
                focusView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runTimer();
                    }
                }, 100);
            }
        }
    }

    private void cancelEffectConfirm() {
        this.state.dispatch(ConfirmEvents.Type.CANCEL_CONFIRM_EFFECT_LIST);
    }

    /**
     * Reloads all images, resets the folder label to "ALL" and shows the newest entry (index 0) as
     * the gallery button thumbnail. With no images, the button keeps its previous picture.
     */
    private void refreshGallery() {
        galleryView.reloadImages();
        galleryFolderName.setText("ALL");
        if (!galleryView.images.isEmpty()) {
            String path = galleryView.images.get(0).path;
            Glide.with(this).load(path).centerCrop().dontAnimate().into(galleryButton);
        }
    }

    /**
     * Fades the curtain out over 300 ms; visibility is set to GONE at once, and onChangeCamera
     * checks it to allow the next switch.
     */
    public void hideCurtain() {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(300);
        cameraChangeCurtain.startAnimation(animation);
        cameraChangeCurtain.setVisibility(View.GONE);
    }

    public void onApplyEffectPower(View v) {
        this.state.dispatch(ConfirmEvents.Type.CONFIRM_CONFIRM_EFFECT_LIST);
    }

    public void onApplyFilterConfirm(View v) {
        this.state.dispatch(ConfirmEvents.Type.CONFIRM_CONFIRM_FILTER_LIST);
    }

    /**
     * RETURN_FROM_EDIT is sent at once. After 350 ms, RETURN_FROM_EDIT_DONE follows and the
     * camera-mode filter group replaces the edit group. The focus view that onLoadFromGallery hid
     * is shown again.
     */
    public void onBackFromConfirm(View v) {
        focusView.postDelayed(new Runnable() {
            @Override
            public void run() {
                state.dispatch(AppState.Event.RETURN_FROM_EDIT_DONE);
                if (cameraFilterGroup != null) {
                    setFilterGroup(cameraFilterGroup);
                }
            }
        }, 350);
        focusView.setVisibility(View.VISIBLE);
        this.state.dispatch(AppState.Event.RETURN_FROM_EDIT);
    }

    /**
     * Back closes the innermost layer first: gallery, then the confirm filter list, then the
     * effect slider, then edit mode. Only in plain camera mode does the activity finish.
     */
    @Override
    public void onBackPressed() {
        if (this.state.modeStore.get().mode == CaptureMode.MODE_GALLERY) {
            this.state.dispatch(AppState.Event.RETURN_FROM_GALLERY);
        } else if (this.state.confirmFeature.store.get().filterConfirming) {
            onCancelFilterConfirm(null);
        } else if (this.state.confirmFeature.store.get().effectConfirming) {
            cancelEffectConfirm();
        } else if (CaptureMode.MODE_CONFIRM ==  this.state.modeStore.get().mode) {
            onBackFromConfirm(null);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reapplies the filter saved when the list opened. It is non-additive, so only slot 0 of the
     * edit group changes. A negative index applies the plain filter. selectedFilter is restored so
     * the highlight returns.
     */
    public void onCancelFilterConfirm(View v) {
        if (savedFilterIndex >= 0) {
            setFilterBitmap(FilterPresets.getLutBitmap(savedFilterIndex, this.cameraController.isFrontFacing()), false);
        } else {
            setFilterBitmap(null, false);
        }
        selectedFilter = savedFilterIndex;
        this.filterAdapter.notifyDataSetChanged();
        this.state.dispatch(ConfirmEvents.Type.CANCEL_CONFIRM_FILTER_LIST);
    }

    /**
     * Switches between cameras behind a curtain. A visible curtain means a switch is already
     * running, so further taps are ignored until hideCurtain. The renderer releases the old camera
     * on its own thread before the UI thread opens the next one.
     */
    public void onChangeCamera(View v) {
        if (this.cameraController != null && cameraChangeCurtain.getVisibility() != View.VISIBLE) {
            cameraChangeCurtain.setVisibility(View.VISIBLE);
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(100);
            cameraChangeCurtain.startAnimation(animation);
            this.renderer.queueTask(new Task() {
                @Override
                public Boolean execute() {
                    renderer.releaseCamera();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cameraController.switchCamera();
                            // The LUT is chosen again because FilterPresets picks its bitmap by
                            // facing, and the new camera may face the other way.
                            setFilterBitmap(FilterPresets.getLutBitmap(selectedFilter, cameraController.isFrontFacing()), true);
                        }
                    });
                    // Hide the curtain only after a few more frames have been queued on the renderer
                    renderer.queueRunnable(new Runnable() {
                        // Counts down across renderer runs. Each run that does not reach zero
                        // queues a task that queues this same runnable again, so it runs four
                        // times (4 to 3, 2, 1, 0) before the curtain is hidden on the UI thread.
                        int remainingFrames = 4;
                        @Override
                        public void run() {
                            remainingFrames--;
                            if (remainingFrames == 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideCurtain();
                                    }
                                });
                            } else {
                                final Runnable self = this;
                                renderer.queueTask(new Task() {
                                    @Override
                                    public Boolean execute() {
                                        renderer.queueRunnable(self);
                                        return true;
                                    }
                                });
                            }
                        }
                    });
                    return true;
                }
            });
        }
    }

    /**
     * Offers "ALL" plus each folder by its last path segment. listPaths gets an empty first entry
     * so its indices line up with the dialog items, and index 0 selects every image.
     */
    public void onChangeGalleryFolder(View view) {
        Set<String> dirs = galleryView.imagesByFolder.keySet();
        ArrayList<String> list = new ArrayList<String>();
        final ArrayList<String> listPaths = new ArrayList<String>();
        list.add("ALL");
        listPaths.add("");
        for (String dir : dirs) {
            listPaths.add(dir);
            list.add(new File(dir).getName());
        }
        final String[] items = list.toArray(new String[list.size()]);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("Select a Directory");
        builder.setItems(items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            galleryFolderName.setText("ALL");
                            galleryView.images = galleryView.allImages;
                            galleryView.refresh();
                        } else {
                            galleryFolderName.setText(items[which]);
                            // The dialog index maps back to the full folder path used as the map
                            // key, not to the shown name.
                            galleryView.images = galleryView.imagesByFolder.get(listPaths.get(which));
                            galleryView.refresh();
                        }
                    }
                });
        builder.show();
    }

    public void onClickFlash(View v) {
        this.state.dispatch(CameraEvents.Type.CHANGE_FLASH);
    }

    public void onClickLayout(View v) {
        this.state.dispatch(CameraEvents.Type.CHANGE_RATIO);
    }

    public void onClickTimer(View v) {
        this.state.dispatch(CameraEvents.Type.CHANGE_TIMER);
    }

    public void onCloseEffectPower(View v) {
        cancelEffectConfirm();
    }

    public void onCloseGallery(View v) {
        this.state.dispatch(AppState.Event.RETURN_FROM_GALLERY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        // Camera and storage permission are requested separately with the same request code 1.
        // onRequestPermissionsResult does not tell them apart.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.CAMERA)) {
                android.support.v4.app.ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.CAMERA},
                        1);
            }
        }
        if (android.support.v4.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                android.support.v4.app.ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            }
        }
        renderer = new CameraRenderer(this);
        surfaceView = (GLSurfaceView) findViewById(R.id.camera_surface_view);
        renderer.setSurface(surfaceView);

        cameraHelper = new CameraHelper(this);
        cameraController = new CameraController();

        // The first preset is applied before any camera is open. isFrontFacing only reads camera
        // info for id 0, and the renderer gets the camera later in onResume.
        setFilterBitmap(FilterPresets.getLutBitmap(0, this.cameraController.isFrontFacing()), true);

        takeButton = (ImageView) findViewById(R.id.take_btn);
        View cameraChangeBtn = findViewById(R.id.camera_change_btn);
        rootView = findViewById(R.id.root_view);
        effectTitleText = (TextView) findViewById(R.id.effect_power_title_text);
        galleryView = (GalleryView) findViewById(R.id.gallery_view);
        confirmPowerText = (TextView) findViewById(R.id.confirm_filter_power_percent_text);
        final PowerScrollView confirmPowerView = (PowerScrollView) findViewById(R.id.confirm_filter_power_scroll_view);
        confirmPowerView.setIsPositiveOnly(true);
        confirmPowerView.setListener(new PowerScrollView.PowerListener() {
            @Override
            public void onPowerChanged(float power) {
                state.dispatch(new PowerChangeAction(PowerType.TYPE_LUT, power));
                updateConfirmPowerText();
            }
        });
        galleryButton = (ImageButton) findViewById(R.id.gallery_btn);

        mainPowerView = (MainPowerScrollView) findViewById(R.id.main_filter_power_view);
        mainPowerText = (TextView) findViewById(R.id.main_filter_power_text_view);
        effectPowerText = (TextView) findViewById(R.id.effect_power_percent_text);
        focusView = (CameraFocusView) findViewById(R.id.camera_focus_view);
        focusView.setListener(new CameraFocusView.FocusListener() {
            @Override
            public void onFocus(float x, float y) {
                cameraController.focusAt(x, y);
            }
        });
        cameraChangeCurtain = findViewById(R.id.camera_change_curtain_view);
        View overlay = findViewById(R.id.camera_overlay_layout);
        overlay.setOnTouchListener(new SwipeListener(this) {
            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
                state.dispatch(CameraEvents.Type.SWIPE_RIGHT);
                // Wraps over 11 presets: a right swipe from 0 gives (0 - 1 + 11) % 11 = 10, and a
                // left swipe from 10 gives 0.
                selectFilter((selectedFilter - 1 + 11) % 11);
            }

            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
                state.dispatch(CameraEvents.Type.SWIPE_LEFT);
                selectFilter((selectedFilter + 1) % 11);
            }
        });

        this.updateMainPowerText();

        final PowerScrollView effectPowerView = (PowerScrollView) findViewById(R.id.power_scroll_view);
        effectPowerView.setListener(new PowerScrollView.PowerListener() {
            @Override
            public void onPowerChanged(float power) {
                showEffectPower(power);
                PowerType powerType = state.confirmFeature.store.get().powerType;
                state.dispatch(new PowerChangeAction(powerType, power));
            }
        });

        confirmMenu = (ConfirmBottomMenuView) findViewById(R.id.confirm_menu_list);
        confirmMenu.setItemClickListener(new ConfirmBottomMenuView.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position == 0) {
                    // Filter
                    savedFilterIndex = selectedFilter;
                    selectedFilter = -1;
                    filterAdapter.notifyDataSetChanged();
                    state.dispatch(ConfirmEvents.Type.SHOW_CONFIRM_FILTER_LIST);
                    float power = state.powerFeature.store.get().powers[0].value;
                    confirmPowerView.setPower(power);
                    updateConfirmPowerText();
                } else {
                    // Adjust settings
                    PowerType[] adjustPowers = {
                            PowerType.TYPE_LUT, PowerType.TYPE_BRIGHTNESS, PowerType.TYPE_CONTRAST, PowerType.TYPE_SHARPEN, PowerType.TYPE_HIGHLIGHT,
                            PowerType.TYPE_SHADOW, PowerType.TYPE_SATURATION };
                    // Menu positions index this array directly and store powers are indexed by
                    // PowerType ordinal. Position 0 never reaches here, because it is handled as
                    // the filter list above.
                    PowerType powerType = adjustPowers[position];
                    float power = state.powerFeature.store.get().powers[powerType.ordinal()].value;
                    effectPowerView.setPower(power);
                    // Whether the slider allows negative values comes from the menu table for the
                    // same position, so brightness-like settings can go below zero while others
                    // cannot.
                    effectPowerView.setIsPositiveOnly(ConfirmBottomMenuView.menuPositiveOnly[position]);
                    showEffectPower(power);
                    setEffectTitle(ConfirmBottomMenuView.menuLabels[position]);
                    state.dispatch(new ConfirmPowerAction(powerType));
                }
            }
        });

        this.filterAdapter = setUpFilterList((RecyclerView) findViewById(R.id.filter_list));

        confirmFilterList = (RecyclerView) findViewById(R.id.confirm_filter_list);
        galleryFolderName = (TextView) findViewById(R.id.gallery_folder_name);
        confirmFilterAdapter = setUpFilterList(confirmFilterList);

        refreshGallery();

        reloadLuts();

        // The listener is attached only afterwards, so this starting value is shown on the slider
        // but not dispatched to the power store through it.
        mainPowerView.setPower(0.9f);
        mainPowerView.setListener(new MainPowerScrollView.PowerListener() {
            @Override
            public void onPowerChanged(float power) {
                state.dispatch(new PowerChangeAction(PowerType.TYPE_LUT, power));
                updateMainPowerText();
            }
        });

        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                final int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        view.setAlpha(0.5f);
                        break;
                    default:
                        view.setAlpha(1.0f);
                        break;
                }
                // Returning false lets the view still handle the touch and click; this listener
                // only dims the button to half opacity while it is pressed or dragged.
                return false;
            }
        };
        galleryButton.setOnTouchListener(onTouchListener);
        takeButton.setOnTouchListener(onTouchListener);
        cameraChangeBtn.setOnTouchListener(onTouchListener);

        // Handle view resize
        View surfaceView = findViewById(R.id.surface_wrap);
        surfaceView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only real bound changes are dispatched, so a relayout with the same rectangle
                // does not trigger a new surface layout.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    state.dispatch(new SurfaceLayoutAction(new Rect(left, top, right, bottom)));
                }
            }
        });

        initControllers();
        // Sends the current preview state back through the store once the binders exist, so they
        // draw their first state.
        this.state.dispatch(new PreviewAction(this.state.previewFeature.store.get()));
    }

    public void onGallery(View v) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
        } else {
            this.state.dispatch(AppState.Event.MOVE_TO_GALLERY);
        }
    }

    /**
     * Shows a modal spinner that cannot be dismissed, saves the current image, then refreshes the
     * gallery and opens a share chooser for the saved JPEG via a file URI.
     */
    public void onGallerySave(View v) {
        final ProgressDialog p = new ProgressDialog(MainActivity.this);
        p.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        p.setCancelable(false);
        p.setMessage("Saving");
        p.setIndeterminate(true);
        p.show();
        this.state.dispatch(new SavePhotoAction(new ResultCallback<String>() {
            @Override
            public void onResult(final String fileName) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshGallery();
                        p.dismiss();

                        final Intent shareBtnIntent = new Intent();
                        shareBtnIntent.setAction(Intent.ACTION_SEND);
                        shareBtnIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileName)));
                        shareBtnIntent.setType("image/jpeg");
                        startActivity(Intent.createChooser(shareBtnIntent, "share"));
                    }
                });
            }
        }));
    }

    /**
     * Volume and camera keys act as a shutter and are consumed, so volume does not change while
     * the app is in front.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean handled = false;
        switch(keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
                this.tryTakePhoto();
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * Enters edit mode with a fresh group holding only a plain filter. The source rectangle starts
     * below a 56 dp bar, and its last value is the root height minus 56 dp and 236 dp. Example: if
     * dpToPx gives 168 and 708, a 1920-pixel root leaves 1044. The focus view is hidden until
     * onBackFromConfirm.
     */
    public void onLoadFromGallery(View v) {
        this.state.dispatch(AppState.Event.MOVE_TO_EDIT);
        GPUImageFilterGroup group = new GPUImageFilterGroup();
        group.addFilter(new GPUImageFilter());
        setFilterGroup(group);
        final int navigationBarHeight = DensityUtil.dpToPx(56);
        final int controlHeight = DensityUtil.dpToPx(236);
        int width = rootView.getWidth();
        double height = rootView.getHeight() - navigationBarHeight - controlHeight;
        ImageRect srcRect = new ImageRect(0.0, navigationBarHeight, width, height);
        final String imagePath = galleryView.getSelectedImage();
        this.state.dispatch(new LoadImageAction(new String(imagePath), srcRect));
        focusView.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        if (this.cameraController != null) {
            this.cameraController.pause();
        }
        this.state.dispatch(AppState.Event.ACTIVITY_PAUSE);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (galleryView != null) {
            galleryView.reloadImages();
            galleryFolderName.setText("ALL");
        }
    }

    @Override
    protected void onResume() {
        // Reopens the camera id last used. This is also the first place the camera is opened after
        // onCreate.
        super.onResume();
        if (this.cameraController != null) {
            this.cameraController.reopen();
        }
    }

    public void onTakePhoto(View v) {
        this.tryTakePhoto();
    }

    /**
     * Handler for a view click that reloads the LUT presets and then refreshes the camera filter
     * list.
     */
    public void onUpdateLut(View v) {
        reloadLuts();
    }
}
