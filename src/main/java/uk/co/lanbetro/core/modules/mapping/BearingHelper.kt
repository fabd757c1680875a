/*
 * Tracks the device heading from sensors and tells a listener each time a new azimuth is computed.
 * start uses the rotation vector sensor if there is one; otherwise it registers the accelerometer
 * and the magnetometer. onSensorChanged turns readings into an azimuth of 0–359 degrees. bearing
 * adds the magnetic declination at a Location and returns null until the first azimuth arrives.
 * stop clears the listener and unregisters the sensors but keeps the last azimuth.
 */
package uk.co.lanbetro.core.modules.mapping

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location

class BearingHelper : SensorEventListener {
    interface Listener {
        fun bearingUpdated()
    }

    private var listener: Listener? = null
    private var sensorManager: SensorManager? = null
    private var rotationV: Sensor? = null
    private var accelerometer: Sensor? = null
    private var magnetometer: Sensor? = null
    /**
     * Holds each sensor's latest reading so that an event from one sensor can be combined with the
     * other's most recent values.
     */
    private val lastAccelerometer = FloatArray(3)
    private val lastMagnetometer = FloatArray(3)
    /**
     * Both flags must be true before the pair can produce a rotation matrix.
     */
    private var lastAccelerometerSet = false
    private var lastMagnetometerSet = false
    private var accuracy: Int? = null
    private var azimuth: Int? = null

    fun start(context: Context, listener: Listener) {
        this.listener = listener
        // Fetched only on the first start, then reused on later calls.
        if (sensorManager == null) {
            sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        }
        if (sensorManager!!.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) == null)
        {
            accelerometer = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            magnetometer = sensorManager!!.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
            sensorManager!!.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
            sensorManager!!.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI)
        } else {// Use the modern rotation vector sensors
            rotationV = sensorManager!!.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            sensorManager!!.registerListener(this, rotationV, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun stop() {
        this.listener = null
        // Unregisters only the sensors that were looked up; the fields are not cleared afterwards.
        if (accelerometer != null) sensorManager?.unregisterListener(this, accelerometer)
        if (magnetometer != null) sensorManager?.unregisterListener(this, magnetometer)
        if (rotationV != null) sensorManager?.unregisterListener(this, rotationV)
    }

    /**
     * GeomagneticField gives the declination for this position, altitude and time. For example,
     * azimuth 10 and declination -2.5 gives 7.5, truncated to 7.
     */
    fun bearing(location: Location): Int? {
        if (azimuth != null)
        {
            // Get the model's magnetic field at the current position
            val geomagneticField = GeomagneticField(
                location.latitude.toFloat(), location.longitude.toFloat(), location.altitude.toFloat(), location.time
            )

            val declination = geomagneticField.declination
            return (azimuth!! + declination).toInt()
        }
        return null
    }

    /**
     * Returns false until any accuracy report arrives, and also for every status except HIGH.
     */
    fun isAccurate(): Boolean {
        accuracy.let { return it != null && it == SensorManager.SENSOR_STATUS_ACCURACY_HIGH }
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // Retrieve the rotation matrix
        val rMat = FloatArray(9)
        // Retrieve the orientation values
        val orientation = FloatArray(3)

        // Null events are ignored before any field changes.
        if (event == null) { return }
        when (event.sensor.type) {
            // getOrientation returns the azimuth in radians from -π to π; adding 360 after
            // conversion and then taking %360 maps -90.4° to 269.6, truncated to 269.
            Sensor.TYPE_ROTATION_VECTOR -> {
                // Convert the rotation vector to a rotation matrix
                SensorManager.getRotationMatrixFromVector(rMat, event.values)
                // Get the azimuth value (orientation[0]) in degrees
                azimuth =
                    ((Math.toDegrees(
                        SensorManager.getOrientation(
                            rMat,
                            orientation
                        )[0].toDouble()
                    ) + 360).toInt()) % 360
                // This path notifies the listener directly; its flags stay false, so the check
                // below does nothing.
                listener?.bearingUpdated()
            }
            // A sample from either sensor alone only updates its stored copy; an azimuth needs
            // both.
            Sensor.TYPE_ACCELEROMETER -> {
                System.arraycopy(
                    event.values, 0, lastAccelerometer, 0, event.values.size
                )
                lastAccelerometerSet = true
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                System.arraycopy(
                    event.values, 0, lastMagnetometer, 0, event.values.size
                )
                lastMagnetometerSet = true
            }
             else -> return
        }

        // Code to calculate orientation if we're using the older sensor manager sensors
        if (lastAccelerometerSet && lastMagnetometerSet) {
            // Recomputes the azimuth on every accelerometer or magnetometer event once both have
            // reported, using the same degree mapping as above.
            SensorManager.getRotationMatrix(
                rMat, null, lastAccelerometer, lastMagnetometer
            )
            SensorManager.getOrientation(rMat, orientation)
            azimuth =
                ((Math.toDegrees(
                    SensorManager.getOrientation(
                        rMat,
                        orientation
                    )[0].toDouble()
                ) + 360).toInt()) % 360
            listener?.bearingUpdated()
        }
    }

    /**
     * Accuracy reports from any registered sensor overwrite this single value.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        this.accuracy = accuracy
    }
}
