/*
 * Shows a camera source's preview in a child SurfaceView and starts it only once a start has been
 * asked for and the surface exists. setCameraSource or setCameraSourceAndOverlay raise the
 * startRequested flag, the surface callback raises surfaceAvailable, and startIfReady, reached
 * from either side and from onLayout, starts the source when both are set. On start it hands the
 * camera to an optional listener and tries continuous-video focus. It also passes the preview
 * size, oriented to the screen, and the camera facing to the overlay so graphics scale to the
 * view.
 */
package com.fenvolia.barcode.scanner.camera;

import cameras.CameraHelper;

import callbacks.CameraAvailableListener;

import capture.CameraSource;

import geometry.CameraSize;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.fenvolia.common.App;
import com.fenvolia.common.Util;

import java.io.IOException;
import java.lang.reflect.Field;

public class CameraSourcePreview extends ViewGroup {
    /**
     * Kept to read the current screen orientation in isPortraitMode.
     */
    private Context context;
    private GraphicOverlay overlay;
    private CameraSource source;
    private SurfaceView surfaceView;
    /**
     * Set by setCameraSource for a non-null source and cleared once startIfReady has started it,
     * so later layouts or surface re-creations don't start it again.
     */
    private boolean startRequested;
    /**
     * Tracks the surface lifetime, because the source is started into this view's holder.
     */
    private boolean surfaceAvailable;
    private CameraAvailableListener cameraAvailableListener;

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Set before calling startIfReady so a start requested earlier, while the surface was
            // missing, goes ahead now.
            CameraSourcePreview.this.surfaceAvailable = true;
            try {
                CameraSourcePreview.this.startIfReady();
            } catch (IOException e) {
                Log.e("CameraSourcePreview", "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // The source is not stopped here; this only blocks later starts until the surface
            // comes back.
            CameraSourcePreview.this.surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.startRequested = false;
        this.surfaceAvailable = false;
        // The SurfaceView is the only child added here, and onLayout sizes every child to fill
        // this view.
        this.surfaceView = new SurfaceView(context);
        this.surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(this.surfaceView);
    }

    // Reaches the camera held privately by the camera source to change its focus mode
    public static boolean setFocusMode(CameraSource source, String mode) {
        // Only the first field of type Camera is used, since every branch inside the match
        // returns; superclass fields are not searched.
        Field[] fields = CameraSource.class.getDeclaredFields();
        for (Field field : fields) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true);
                try {
                    Camera camera = (Camera) field.get(source);
                    if (camera != null) {
                        Camera.Parameters params = camera.getParameters();
                        // Returns false without changing anything when the camera doesn't list the
                        // mode.
                        if (!params.getSupportedFocusModes().contains(mode)) {
                            return false;
                        }
                        params.setFocusMode(mode);
                        camera.setParameters(params);
                        return true;
                    }
                    // A null camera, such as one not yet opened, also gives false.
                    return false;

                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;

    }

    /**
     * Reads the configuration on each call, so a rotation is picked up by the next start.
     */
    private boolean isPortraitMode() {
        int orientation = this.context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        }
        // Any other value is treated as landscape.
        Log.d("CameraSourcePreview", "isPortraitMode returning false by default");
        return false;
    }

    private void startIfReady() throws IOException {
        try {
            // Whichever of the two events comes last, the request or the surface, triggers the
            // start.
            if (this.startRequested && this.surfaceAvailable) {
                source.start(this.surfaceView.getHolder());
                Camera camera = CameraHelper.getCamera(this, source);
                if (camera != null && cameraAvailableListener != null)
                    cameraAvailableListener.run(camera);
                // The result is ignored, so a camera without continuous-video focus keeps its
                // current mode.
                setFocusMode(source, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);


                if (this.overlay != null) {
                    CameraSize size = this.source.getPreviewSize();
                    // Ordering the sides gives the overlay the long side as height in portrait: a
                    // 1280x720 preview becomes setCameraInfo(720, 1280) in portrait and (1280,
                    // 720) in landscape.
                    int min = Math.min(size.getWidth(), size.getHeight());
                    int max = Math.max(size.getWidth(), size.getHeight());
                    if (isPortraitMode()) {

                        this.overlay.setCameraInfo(min, max, this.source.getCameraFacing());
                    } else {

                        this.overlay.setCameraInfo(max, min, this.source.getCameraFacing());
                    }
                    // Drops graphics drawn for an earlier camera setup.
                    this.overlay.clear();
                }
                // Reached only after the whole start ran; if a RuntimeException is thrown above,
                // the flag stays set and the next surface or layout event tries again.
                this.startRequested = false;
            }
        } catch (RuntimeException e) {
            // RuntimeExceptions from starting go to the user as a toast, while an IOException
            // still reaches the caller.
            Util.showToast(App.getInstance(), "Can't start camera: " + e.toString());
        }
    }

    public void setCameraSource(CameraSource cameraSource) throws IOException {
        // Only a null argument stops the current source here; a non-null one just replaces the
        // reference.
        if (cameraSource == null) {
            stop();
        }
        this.source = cameraSource;
        if (cameraSource != null) {
            this.startRequested = true;
            startIfReady();
        }
    }

    public void setCameraSourceAndOverlay(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        // Stored first so that startIfReady, reached through setCameraSource, can size this
        // overlay on the same call.
        this.overlay = overlay;
        setCameraSource(cameraSource);
    }

    public void stop() {
        if (this.source != null) {
            this.source.stop();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (this.source != null) {
            CameraSize size = this.source.getPreviewSize();
            if (size != null) {
                size.getWidth();
                size.getHeight();
            }
        }
        isPortraitMode();
        int width = right - left;
        int height = bottom - top;
        // Every child, here the SurfaceView, is laid out to fill this view's full bounds from its
        // origin.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, width, height);
        }
        try {
            // Layout is another point where a pending start can go ahead.
            startIfReady();
        } catch (SecurityException se) {
            Log.e("CameraSourcePreview", "Do not have permission to start the camera", se);
        } catch (IOException e) {
            Log.e("CameraSourcePreview", "Could not start camera source.", e);
        }
    }

    /**
     * The listener gets the Camera on each successful start, so it must be set before
     * setCameraSource for the first start to reach it.
     */
    public void setOnCameraAvailable(CameraAvailableListener cameraAvailableListener) {
        this.cameraAvailableListener = cameraAvailableListener;
    }
}
