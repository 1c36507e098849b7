/*
 * Draws a set of graphics over a camera preview, mapping preview-frame coordinates to view pixels.
 * setCameraInfo records the preview size and camera facing, and onDraw turns them into width and
 * height scale factors before drawing each graphic. Each Graphic's scale and translate helpers
 * read those factors. One lock guards the graphic set and preview fields, and every change posts a
 * redraw.
 */
package com.fenvolia.barcode.scanner.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class GraphicOverlay extends View {
    private int cameraFacing;
    private float heightScaleFactor;
    private Set<Graphic> graphics;
    private final Object lock;
    private int previewHeight;
    private int previewWidth;
    /**
     * Stays 1.0 until onDraw sees a nonzero preview size, so graphics drawn earlier use raw
     * preview coordinates.
     */
    private float widthScaleFactor;

    public abstract static class Graphic {
        private GraphicOverlay overlay;

        public abstract void draw(Canvas canvas);

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        /**
         * postInvalidate lets a graphic request a redraw from a thread other than the UI thread.
         */
        public void invalidate() {
            this.overlay.postInvalidate();
        }

        public float scaleX(float horizontal) {
            // Uses the factor from the last onDraw; a 1080-wide view over a 1280-wide preview
            // gives 0.84375, so x 640 maps to 540.
            return this.overlay.widthScaleFactor * horizontal;
        }

        public float scaleY(float vertical) {
            return this.overlay.heightScaleFactor * vertical;
        }

        // Mirrors horizontally for the front-facing camera
        public float translateX(float x) {
            // The front camera mirrors the x axis. With a view 1080 wide and a scaled x of 100, the
            // result is 980.
            if (this.overlay.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return this.overlay.getWidth() - scaleX(x);
            }
            return scaleX(x);
        }

        public float translateY(float y) {
            return scaleY(y);
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.lock = new Object();
        this.widthScaleFactor = 1.0f;
        this.heightScaleFactor = 1.0f;
        this.cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A hash set, so adding the same graphic twice keeps one copy, and draw order is not
        // defined.
        this.graphics = new HashSet<>();
    }

    public void clear() {
        synchronized (this.lock) {
            this.graphics.clear();
        }
        // The redraw is posted after the lock is released, and postInvalidate works from any
        // thread, so callers need not be on the UI thread.
        postInvalidate();
    }

    public void addGraphic(Graphic graphic) {
        synchronized (this.lock) {
            this.graphics.add(graphic);
        }
        postInvalidate();
    }

    public void removeGraphic(Graphic graphic) {
        synchronized (this.lock) {
            this.graphics.remove(graphic);
        }
        postInvalidate();
    }

    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (this.lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.cameraFacing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (this.lock) {
            // A zero preview dimension, as before the first setCameraInfo, keeps the previous
            // factors instead of dividing by zero.
            if (!(this.previewWidth == 0 || this.previewHeight == 0)) {
                this.widthScaleFactor = ((float) canvas.getWidth()) / this.previewWidth;
                this.heightScaleFactor = ((float) canvas.getHeight()) / this.previewHeight;
            }
            // Drawing runs under the lock, so add, remove and clear on other threads wait until
            // the frame is drawn.
            for (Graphic graphic : this.graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
