package callbacks;

import android.hardware.Camera;

// Called with the camera once the camera source has started it
public interface CameraAvailableListener {
    void run(Camera camera);
}
