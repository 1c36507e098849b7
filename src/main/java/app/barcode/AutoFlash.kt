/*
 * Sets a camera's flash mode, either straight from the caller's flags or, when both the torch and
 * sensor flags are set, from a single light-sensor reading. launchAutoFlash starts the work in a
 * scope the caller supplies, for example one from createFlashScope. applyFlash hands off to
 * updateFlashMode, which reads the level through readLightLevel, picks torch or off, and writes
 * the parameters back to the camera inside runSafely.
 */
package app.barcode

import android.content.Context
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.fenvolia.barcode.ActivityScanBarcodeNew
import com.fenvolia.common.runSafely
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

// Helper to apply flash based on sensors or settings
suspend fun applyFlash(
    activity: ActivityScanBarcodeNew,
    camera: Camera?,
    useTorch: Boolean,
    useSensor: Boolean
) = updateFlashMode(activity, camera, useTorch, useSensor)

// Provides a coroutine scope on the main dispatcher with its own job
fun createFlashScope(): CoroutineScope {
    // With a SupervisorJob, one failing flash coroutine does not cancel the other coroutines in
    // this scope.
    val job = SupervisorJob()
    return object : CoroutineScope {
        override val coroutineContext: CoroutineContext = Dispatchers.Main + job
    }
}

// Returns the current light level from the sensor
suspend fun readLightLevel(sensorManager: SensorManager): Float = withContext(Dispatchers.Default) {
    // Suspends until the first light event arrives; the listener is registered from a
    // Default-dispatcher thread.
    suspendCancellableCoroutine { cont ->
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)
        if (sensor == null) {
            // Thrown when there is no light sensor. The caller reads the level inside runSafely, so
            // the flash is then left as it is.
            cont.resumeWithException(Exception("No light sensor found"))
            return@suspendCancellableCoroutine
        }

        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) {
                if (event == null || event.sensor?.type != Sensor.TYPE_LIGHT) return

                // For TYPE_LIGHT, values[0] is the ambient light level in lux.
                cont.resume(event.values[0])
                // Only a single reading is needed
                sensorManager.unregisterListener(this)
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }

        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        // If the caller is cancelled before any reading arrives, the listener is removed here so
        // it does not stay registered.
        cont.invokeOnCancellation { sensorManager.unregisterListener(listener) }
    }
}

// Starts the coroutine to adjust flash
fun ActivityScanBarcodeNew.launchAutoFlash(
    coroutineScope: CoroutineScope,
    camera: Camera?,
    useTorch: Boolean,
    useSensor: Boolean
) {
    // Returns at once; the flash changes later, when the coroutine completes.
    coroutineScope.launch {
        applyFlash(this@launchAutoFlash, camera, useTorch, useSensor)
    }
}

private suspend fun updateFlashMode(
    activity: ActivityScanBarcodeNew,
    camera: Camera?,
    useTorch: Boolean,
    useSensor: Boolean
) {
    // Without a camera or its parameters, nothing is changed.
    camera ?: return
    val params = camera.parameters ?: return

    val flashMode = when {
        useTorch && useSensor -> {
            val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            val lightLevel = runSafely { readLightLevel(sensorManager) } ?: return
            LiteVersionUtil.logScannedBarcode(activity, "AutoFlash level $lightLevel")
            // A reading of 40 gives torch; a reading of 100 or more gives off.
            if (lightLevel < 100f) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
        }
        // Without the sensor flag, the torch is simply on. If useTorch is false, the flash is off
        // whatever useSensor says.
        useTorch -> Camera.Parameters.FLASH_MODE_TORCH
        else -> Camera.Parameters.FLASH_MODE_OFF
    }

    // This changes only the parameters object; the camera is unaffected until
    // applyCameraParameters writes it back.
    params.flashMode = flashMode

    runSafely {
        applyCameraParameters(camera, params)
    }
}

private fun applyCameraParameters(camera: Camera, params: Camera.Parameters) {
    camera.parameters = params
}
