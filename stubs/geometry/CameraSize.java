/*
 * Stand-in for the size type of the camera library behind capture.CameraSource: a width and a height in pixels.
 */
package geometry;

public class CameraSize {
    private final int width;
    private final int height;

    public CameraSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
