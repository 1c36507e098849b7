/*
 * Stand-in for the camera source of a vision library that no registry serves; the camera is a device. It opens
 * android.hardware.Camera and shows its preview, and films a still picture: the image file named by the system
 * property camera.picture, handed to the frame callback as NV21 frames every 100 ms on its own thread until
 * stop(). With no picture it delivers no frames.
 */
package capture;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import geometry.CameraSize;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class CameraSource {
    private final int facing;
    private final Camera.PreviewCallback frameCallback;
    private Camera camera;
    private CameraSize pictureSize;
    private volatile Thread filming;

    public CameraSource(int facing, Camera.PreviewCallback frameCallback) {
        this.facing = facing;
        this.frameCallback = frameCallback;
    }

    public void start(SurfaceHolder holder) throws IOException {
        camera = Camera.open();
        camera.setPreviewDisplay(holder);
        camera.startPreview();
        String picture = System.getProperty("camera.picture");
        if (picture == null) return;
        BufferedImage image = ImageIO.read(new File(picture));
        if (image == null) throw new IOException("Not a picture: " + picture);
        pictureSize = new CameraSize(image.getWidth() & ~1, image.getHeight() & ~1);
        byte[] frame = toNv21(image, pictureSize.getWidth(), pictureSize.getHeight());
        Camera filmedBy = camera;
        filming = new Thread(() -> {
            while (filming == Thread.currentThread()) {
                frameCallback.onPreviewFrame(frame, filmedBy);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        filming.start();
    }

    public void stop() {
        Thread stopped = filming;
        filming = null;
        if (stopped != null) stopped.interrupt();
        if (camera == null) return;
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    // The picture's size, else the camera's preview size; null before start.
    public CameraSize getPreviewSize() {
        if (pictureSize != null) return pictureSize;
        if (camera == null) return null;
        Camera.Size size = camera.getParameters().getPreviewSize();
        return new CameraSize(size.width, size.height);
    }

    public int getCameraFacing() {
        return facing;
    }

    // A luma plane, then interleaved V and U samples for each 2x2 block (BT.601).
    private static byte[] toNv21(BufferedImage image, int width, int height) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y);
                int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
                nv21[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (x % 2 == 0 && y % 2 == 0) {
                    int uv = width * height + y / 2 * width + x;
                    nv21[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }
}
