package cameras;

import android.hardware.Camera;
import android.view.View;

import capture.CameraSource;

import java.lang.reflect.Field;

public class CameraHelper {
    // The camera held privately by the source: its first declared field of type Camera, or null.
    public static Camera getCamera(View view, CameraSource source) {
        for (Field field : CameraSource.class.getDeclaredFields()) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true);
                try {
                    return (Camera) field.get(source);
                } catch (IllegalAccessException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
