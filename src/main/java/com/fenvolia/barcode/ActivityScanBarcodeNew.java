/*
 * Reads codes from the back camera's preview frames with ZXing and acts on each new code according
 * to boolean extras read once in onCreate. Frames arrive in onPreviewFrame off the main thread.
 * Each decoded result is passed to onCodeRead on the UI thread, which remembers the last code to
 * skip repeats and cancels the timeout. The flash switches live in default preferences keyed by
 * their menu titles and are reapplied when the camera appears or a switch is toggled. The timeout
 * runnable and the bulk-stop receiver both end the screen through finish.
 */
package com.fenvolia.barcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import app.barcode.AutoFlashKt;
import app.barcode.LiteVersionUtil;

import capture.CameraSource;

import com.fenvolia.barcode.scanner.camera.CameraSourcePreview;
import com.fenvolia.barcode.scanner.camera.GraphicOverlay;
import com.fenvolia.common.Util;
import com.fenvolia.common8.NotificationInfo;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import geometry.CameraSize;

import kotlinx.coroutines.CoroutineScope;

import scanner.ScanIntentFactory;

import java.io.IOException;

/**
 * The scan screen: decodes the camera's frames with ZXing and, for each code read, shows, notifies, boxes and logs
 * it as the options of its intent say. Without the log it returns the code and finishes; with the log and
 * continuous it scans on until the bulk-stop broadcast or Back. With a timeout it finishes, cancelled, when no code
 * came in that time.
 */
@SuppressWarnings("deprecation")
public class ActivityScanBarcodeNew extends Activity implements Camera.PreviewCallback {
    /**
     * These serve as both menu titles and preference keys. applyFlash reads index 0 as the torch
     * switch and index 1 as the auto flash switch.
     */
    private static final String[] FLASH_OPTIONS = {"Torch", "Auto Flash"};
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CoroutineScope flashScope = AutoFlashKt.createFlashScope();
    /**
     * Finishing here sets no result, so a caller waiting for one gets RESULT_CANCELED.
     */
    private final Runnable timeout = this::finish;
    private final BroadcastReceiver bulkStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    private CameraSourcePreview preview;
    private GraphicOverlay overlay;
    private TextView logView;
    private CameraSource source;
    /**
     * This is null until the preview reports a started camera through setOnCameraAvailable.
     */
    private Camera camera;
    private boolean showLog;
    private boolean showResult;
    private boolean continuous;
    private boolean notify;
    /**
     * This is the last code acted on. For frames giving A, A, B, A, the screen acts on A, B and
     * then A again, because only an immediate repeat is skipped.
     */
    private String lastCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_barcode);
        preview = findViewById(R.id.preview);
        overlay = findViewById(R.id.overlay);
        logView = findViewById(R.id.log);
        Intent intent = getIntent();
        showLog = intent.getBooleanExtra(ScanIntentFactory.EXTRA_SHOW_LOG, false);
        showResult = intent.getBooleanExtra(ScanIntentFactory.EXTRA_SHOW_RESULT, false);
        continuous = intent.getBooleanExtra(ScanIntentFactory.EXTRA_CONTINUOUS, false);
        notify = intent.getBooleanExtra(ScanIntentFactory.EXTRA_NOTIFY, false);
        int timeoutMs = intent.getIntExtra(ScanIntentFactory.EXTRA_TIMEOUT, 0);
        // A timeout of 0 or less, which is the default, means the screen waits for a code with no
        // time limit.
        if (timeoutMs > 0) handler.postDelayed(timeout, timeoutMs);
        source = new CameraSource(Camera.CameraInfo.CAMERA_FACING_BACK, this);
        // The camera only exists once the preview has started it, so the flash is applied from
        // this callback rather than in onCreate.
        preview.setOnCameraAvailable(camera -> {
            this.camera = camera;
            applyFlash();
        });
        // The receiver stays registered from here until onDestroy, so the bulk stop also ends a
        // paused screen.
        Util.registerReceiver(this, bulkStopReceiver, "ACTION_STOP_BULK");
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The camera is started on every resume and stopped on every pause. If starting fails,
            // a toast is shown and the screen stays open without frames.
            preview.setCameraSourceAndOverlay(source, overlay);
        } catch (IOException e) {
            Util.showToast(this, "Can't start camera: " + e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        preview.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This drops a pending timeout so it cannot call finish after destruction. The unregister
        // call pairs with the registration in onCreate.
        handler.removeCallbacks(timeout);
        unregisterReceiver(bulkStopReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each check mark starts from its stored preference, which is false when never set.
        for (String option : FLASH_OPTIONS) menu.add(option).setCheckable(true).setChecked(getPreferences().getBoolean(option, false));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The title is the preference key, so renaming an entry in FLASH_OPTIONS loses that
        // switch's stored state.
        item.setChecked(!item.isChecked());
        getPreferences().edit().putBoolean(item.getTitle().toString(), item.isChecked()).apply();
        applyFlash();
        return true;
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    private void applyFlash() {
        // Both switches are read fresh on each call. When the menu is used before the preview
        // reports the camera, camera is still null here.
        AutoFlashKt.launchAutoFlash(this, flashScope, camera, getPreferences().getBoolean(FLASH_OPTIONS[0], false), getPreferences().getBoolean(FLASH_OPTIONS[1], false));
    }

    // Called on the camera's thread for each frame, an NV21 image of the preview size.
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        CameraSize size = source.getPreviewSize();
        try {
            // Only the luminance plane is read. An NV21 frame begins with width*height Y bytes,
            // taken here over the full frame with no crop and no mirroring. HybridBinarizer turns
            // them black and white for the reader, which tries every format it has.
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.getWidth(), size.getHeight(), 0, 0, size.getWidth(), size.getHeight(), false))));
            // onCodeRead touches views and lastCode, so it is moved to the UI thread.
            runOnUiThread(() -> onCodeRead(result));
        } catch (NotFoundException e) {
            // no code in this frame
        }
    }

    // The same code in the frames that follow is read once.
    private void onCodeRead(Result result) {
        String code = result.getText();
        // The isFinishing check stops results queued before finish from acting again.
        if (isFinishing() || code.equals(lastCode)) return;
        lastCode = code;
        // After the first code, no timeout applies, even in continuous mode.
        handler.removeCallbacks(timeout);
        // The lite version shows no more of a code than its action gives.
        String shown = LiteVersionUtil.isLiteVersion(this) && code.length() > 3 ? code.substring(0, 3) : code;
        if (showResult) Util.showToast(this, shown);
        if (notify) new NotificationInfo(this).setChannelId("Scans").setId("scan").setTitle("Barcode scanned").setText(shown).notifyAutomaticType();
        drawBox(result.getResultPoints());
        // With the log, each code goes to the screen and the logger. Continuous mode keeps
        // scanning. Otherwise the screen finishes with no result set, so the caller gets
        // RESULT_CANCELED.
        if (showLog) {
            logView.append(shown + "\n");
            LiteVersionUtil.logScannedBarcode(this, shown);
            if (continuous) return;
        } else {
            // Without the log, the code is returned under EXTRA_CONTENTS before the screen
            // finishes.
            setResult(RESULT_OK, new Intent().putExtra(ScanIntentFactory.EXTRA_CONTENTS, code));
        }
        finish();
    }

    private void drawBox(ResultPoint[] points) {
        // Clearing first leaves only the latest code outlined.
        overlay.clear();
        overlay.addGraphic(new GraphicOverlay.Graphic(overlay) {
            @Override
            public void draw(Canvas canvas) {
                RectF box = null;
                // The box grows to the bounds of every translated point. For example, (10,20),
                // (50,20) and (10,60) give left 10, top 20, right 50 and bottom 60.
                for (ResultPoint point : points) {
                    float x = translateX(point.getX());
                    float y = translateY(point.getY());
                    if (box == null) box = new RectF(x, y, x, y);
                    else box.union(x, y);
                }
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(6);
                paint.setColor(Color.GREEN);
                // A result with no points leaves box null, so nothing is drawn.
                if (box != null) canvas.drawRect(box, paint);
            }
        });
    }
}
