/*
 * Tests the Scan Barcode action and its scan screen with a camera that films a generated QR code
 * of "HELLO". The picture's path is set in the camera.picture system property before each test and
 * removed after it. The scan helper fires the action through TaskerHost, opens the scan screen,
 * hands its result back and returns the completion's variables. Other tests build
 * ActivityScanBarcodeNew directly to check that the camera starts only once a surface exists, the
 * auto flash threshold, and how the overlay maps preview coordinates to view coordinates.
 */
package com.fenvolia.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;

import app.barcode.AutoFlashKt;

import cameras.CameraHelper;

import com.fenvolia.barcode.scanner.camera.GraphicOverlay;
import com.fenvolia.common.tasker.IntentTaskerPlugin;
import com.fenvolia.log.Logger;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import javax.imageio.ImageIO;

import capture.CameraSource;

@RunWith(RobolectricTestRunner.class)
public class ScanBarcodeTest {
    private final TaskerHost host = new TaskerHost();

    @Before
    public void filmQrCode() throws Exception {
        File picture = File.createTempFile("qrcode", ".png");
        picture.deleteOnExit();
        // Encodes a 300 by 300 QR matrix, and each module becomes a black or white pixel.
        BitMatrix code = new QRCodeWriter().encode("HELLO", BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) for (int y = 0; y < 300; y++) image.setRGB(x, y, code.get(x, y) ? 0 : 0xffffff);
        ImageIO.write(image, "png", picture);
        // The camera under test films the picture at this path.
        System.setProperty("camera.picture", picture.getPath());
    }

    @After
    public void stopFilming() {
        // Cleared so that the property doesn't outlast the test.
        System.clearProperty("camera.picture");
    }

    // Fires the Scan action with its result variables named code, cmd and par, scans, and gives the host's variables.
    private Bundle scan(Object... values) {
        Object[] named = {R.string.config_hint, "code", R.string.config_command, "cmd", R.string.config_parameters, "par"};
        // The fixed variable-name pairs go first and the test's own pairs follow them.
        Object[] all = java.util.Arrays.copyOf(named, named.length + values.length);
        System.arraycopy(values, 0, all, named.length, values.length);
        host.fire(host.bundle(IntentScanBarcode.class, all));
        Activity scanCode = host.startStarted();
        ActivityScanBarcodeNew screen = host.openScanScreen(scanCode);
        // With no picture nothing can be decoded, so the looper's clock moves on a second to let
        // the screen finish without a code before its result is delivered.
        if (System.getProperty("camera.picture") == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.deliverResult(scanCode, screen);
        return host.completion().getBundleExtra(IntentTaskerPlugin.EXTRA_VARIABLES);
    }

    @Test
    public void unpaidScanGivesTheCodeCutTo3Characters() {
        // "HE" is contained in "HELLO", so the filter matches.
        Bundle vars = scan(R.string.config_message2, "HE");
        // Without the unlock package only the first 3 characters are given, so the command is
        // "HEL" and the parameters are empty.
        assertEquals("HEL", vars.getString("%code"));
        assertEquals("HEL", vars.getString("%cmd"));
        assertEquals("", vars.getString("%par"));
        assertEquals("Condition matched", vars.getString("%Title"));
    }

    @Test
    public void paidScanGivesTheWholeCode() {
        PackageInfo unlock = new PackageInfo();
        unlock.packageName = "com.fenvolia.barcode.unlock";
        // Installing a package with this name is what makes the scan give the full code.
        shadowOf(host.app.getPackageManager()).installPackage(unlock);
        assertEquals("HELLO", scan().getString("%code"));
    }

    @Test
    public void filterThatDoesNotMatchGivesNomatch() {
        // A scanned code that the filter doesn't match is reported in %err as nomatch.
        assertEquals("nomatch", scan(R.string.config_message2, "BYE").getString("%err"));
    }

    @Test
    public void noCodeBeforeTheTimeoutGivesNoscan() {
        System.clearProperty("camera.picture");
        assertEquals("noscan", scan().getString("%err"));
    }

    @Test
    public void loggedContinuousScanRunsUntilBulkStop() {
        // With logging and continuous scanning set, the scan screen is started by the plug-in
        // itself and keeps scanning, logging each code.
        host.fire(host.bundle(IntentScanBarcode.class, R.string.config_logging, true, R.string.config_continuous, true));
        host.startStarted();
        // The screen's start isn't recorded at once, so the test waits for it.
        TaskerHost.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null);
        Activity screen = host.startStarted();
        TaskerHost.createSurface(screen);
        // The logged code is cut to 3 characters, as in an unpaid scan.
        TaskerHost.waitFor(() -> Logger.get(host.app).getLines().contains("HEL"));
        assertFalse(screen.isFinishing());
        // A second fire with bulk stop set ends the continuous scan.
        host.fire(host.bundle(IntentScanBarcode.class, R.string.config_bulkstop, true));
        host.startStarted();
        TaskerHost.waitFor(screen::isFinishing);
    }

    /**
     * Reads the screen's private source field and asks CameraHelper for the camera it holds; the
     * result is null until the source has started.
     */
    private static Camera startCamera(ActivityScanBarcodeNew screen) throws Exception {
        Field source = ActivityScanBarcodeNew.class.getDeclaredField("source");
        source.setAccessible(true);
        return CameraHelper.getCamera(null, (CameraSource) source.get(screen));
    }

    @Test
    public void previewStartsTheSourceOnceSourceAndSurfaceAreThere() throws Exception {
        ActivityScanBarcodeNew screen = Robolectric.buildActivity(ActivityScanBarcodeNew.class).setup().get();
        // The screen is set up but has no surface yet, so the source has not started.
        assertNull(startCamera(screen));
        TaskerHost.createSurface(screen);
        assertNotNull(startCamera(screen));
    }

    // The flash mode that AutoFlash sets for a light reading; null: no light sensor.
    private String autoFlash(Float lux) throws Exception {
        ActivityScanBarcodeNew screen = Robolectric.buildActivity(ActivityScanBarcodeNew.class).setup().get();
        TaskerHost.createSurface(screen);
        TaskerHost.idle();
        Camera camera = startCamera(screen);
        // Marks the flash mode with a value that isn't a real flash mode, so any change shows that
        // auto flash acted.
        Camera.Parameters marked = camera.getParameters();
        marked.setFlashMode("unchanged");
        camera.setParameters(marked);
        ShadowSensorManager sensors = shadowOf(screen.getSystemService(SensorManager.class));
        if (lux != null) sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        AutoFlashKt.launchAutoFlash(screen, AutoFlashKt.createFlashScope(), camera, true, true);
        if (lux != null) {
            // The reading is sent only after a listener is registered, or it would be lost.
            TaskerHost.waitFor(() -> !sensors.getListeners().isEmpty());
            Sensor light = screen.getSystemService(SensorManager.class).getDefaultSensor(Sensor.TYPE_LIGHT);
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{lux}).build());
            TaskerHost.waitFor(() -> !"unchanged".equals(camera.getParameters().getFlashMode()));
        } else {
            // Without a light sensor, auto flash logs this exception and leaves the flash mode
            // unchanged.
            TaskerHost.waitFor(() -> Logger.get(screen).getLines().contains("java.lang.Exception: No light sensor found"));
        }
        return camera.getParameters().getFlashMode();
    }

    @Test
    public void autoFlashTurnsTheTorchOnBelow100LuxAndLeavesItWithoutALightSensor() throws Exception {
        Throwable[] crash = new Throwable[1];
        // Catches any exception that escapes on this thread, so the missing-sensor case can be
        // shown not to crash; the handler is removed in finally.
        Thread.currentThread().setUncaughtExceptionHandler((thread, throwable) -> crash[0] = throwable);
        try {
            assertEquals("unchanged", autoFlash(null));
            assertNull(crash[0]);
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
        // 99.5 lux is below 100, so the torch goes on, while exactly 100 turns the flash off.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, autoFlash(99.5f));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, autoFlash(100f));
    }

    @Test
    public void overlayScalesAndMirrorsForTheFrontCamera() {
        GraphicOverlay overlay = new GraphicOverlay(host.app, null);
        float[] drawn = new float[2];
        overlay.addGraphic(new GraphicOverlay.Graphic(overlay) {
            @Override
            public void draw(Canvas canvas) {
                drawn[0] = translateX(100);
                drawn[1] = translateY(100);
            }
        });
        // A 720 by 1280 preview from the front camera (facing 1) is shown in a 1080 by 1920 view,
        // so both axes scale by 1.5.
        overlay.setCameraInfo(720, 1280, 1);
        overlay.layout(0, 0, 1080, 1920);
        overlay.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
        // For x, 100 × 1.5 = 150, mirrored for the front camera to 1080 − 150 = 930. For y, 100 ×
        // 1.5 = 150, with no mirroring.
        assertEquals(930f, drawn[0], 0.01f);
        assertEquals(150f, drawn[1], 0.01f);
    }
}
