/*
 * Works out where a geographic target should sit in the AR scene by combining the user's latest
 * accepted GPS fix with the device heading, and positions and turns anchor nodes to match. The
 * heading comes from the rotation-vector sensor when the device has one, or otherwise from the
 * accelerometer and magnetometer combined. The location callback, the sensor callbacks and the
 * calculation methods share the fields userLocation, azimuth, overrideAzimuth and
 * azimuthLastChanged. The calculations give nothing until both a location and a heading exist. The
 * listener hears dataChanged on each location report and each heading change, and hears
 * onARUpdateAvailable only once the location and the heading are close enough in time.
 */
package uk.co.lanbetro.core.modules.ar

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location

import com.google.android.gms.maps.model.LatLng

import pro.streem.ar.sceneform.AnchorNode
import pro.streem.ar.sceneform.math.Quaternion
import pro.streem.ar.sceneform.math.Vector3

import kotlin.math.abs

/**
 * minHorizontalAccuracy is compared with Location.accuracy in metres, and
 * maxTimeDifferenceAzimuthAndLocation is the allowed gap in milliseconds between the last heading
 * change and the fix time.
 */
class NodeLocationTracker(
    context: Context? = null,
    private val listener: NodeLocationListener? = null,
    private val minHorizontalAccuracy: Int = 10,
    private val maxTimeDifferenceAzimuthAndLocation: Long = 1000
) : SensorEventListener {

    /**
     * compassSensitivityChanged receives the SensorManager accuracy value, and only for the
     * rotation-vector or magnetic-field sensors.
     */
    interface NodeLocationListener {
        fun onARUpdateAvailable()
        fun dataChanged()
        fun compassSensitivityChanged(accuracy: Int)
    }

    /**
     * Keeping the application context rather than the one passed in means the tracker does not
     * keep an Activity reachable.
     */
    private val context: Context? = context?.applicationContext

    private var sensorManager: SensorManager? = null
    private var accelerometer: Sensor? = null
    private var magnetometer: Sensor? = null
    private var rotationV: Sensor? = null

    /**
     * Each flag turns true on the first reading of its sensor and is not reset here, so the
     * fallback heading is computed only after both sensors have reported.
     */
    private val lastAccelerometer = FloatArray(3)
    private var lastAccelerometerSet = false
    private val lastMagnetometer = FloatArray(3)
    private var lastMagnetometerSet = false

    /**
     * A manual heading from setManualAzimuth takes priority over the sensor azimuth, which is held
     * in whole degrees from 0 to 359.
     */
    private var overrideAzimuth: Float? = null
    private var azimuth: Float? = null
    private var azimuthLastChanged: Long? = null
    private var userLocation: Location? = null
    /**
     * Kept only for debugInfo, and cleared once a location is accepted.
     */
    private var lastDiscardedLocation: Location? = null

    /**
     * Returns null until a location and a heading exist. A manual heading is used as it stands. A
     * sensor heading is corrected by the local declination, so an azimuth of 350 with a
     * declination of 2 gives a direction of 352.
     */
    fun calculatePositionVector(
        target: LatLng,
        elevation: Float = 1f
    ): Vector3? {
        val userLatLng = userLocation ?: return null
        val absoluteAzimuth = overrideAzimuth ?: azimuth ?: return null
        val magField = with(userLatLng) {
            GeomagneticField(
                latitude.toFloat(),
                longitude.toFloat(),
                altitude.toFloat(),
                time
            )
        }

        // Works out the direction the user is looking (in degrees) accounting for the difference between magnetic and GPS north direction
        val direction = overrideAzimuth ?: (absoluteAzimuth + magField.declination)
        val vector = NodeCalculator(
            LatLng(userLatLng.latitude, userLatLng.longitude),
            direction,
            target,
            elevation
        ).translateNode()

        return Vector3(vector.x, vector.y, vector.z)
    }

    /**
     * Uses only the sensor azimuth and ignores any manual one. The turn is multiplied onto the
     * current local rotation, so repeated calls add up. For example, degreesFromNorth 30, azimuth
     * 10 and declination 2 give a direction of 12 and a turn of -18 degrees about the Y axis.
     */
    fun updateNodePosition(
        node: AnchorNode,
        positionVector: Vector3,
        degreesFromNorth: Float
    ) {
        val userLatLng = userLocation ?: return
        val degreesFromUser = azimuth ?: return

        // Now we've got the vector for the node, set the position of the node
        node.worldPosition = positionVector

        // Now we rotate the node so that the face of it is always towards the user
        val magField = with(userLatLng) {
            GeomagneticField(
                latitude.toFloat(),
                longitude.toFloat(),
                altitude.toFloat(),
                time
            )
        }

        val direction = degreesFromUser + magField.declination
        // Kotlin's % keeps the sign of the dividend, so 10 - 350 = -340 stays -340 and the turn
        // becomes 340.
        val rotate = -1f * ((degreesFromNorth - direction) % 360)

        node.localRotation =
            Quaternion.multiply(
                node.localRotation,
                Quaternion.axisAngle(
                    Vector3(0f, 1f, 0f),
                    rotate
                )
            )
    }

    /**
     * Stamping the time also satisfies the "changed at least once" check in isUpdateAvailable.
     */
    fun setManualAzimuth(azimuth: Float) {
        overrideAzimuth = azimuth
        azimuthLastChanged = System.currentTimeMillis()
    }

    /**
     * Reuses the cached SensorManager when there is one. The rotation-vector sensor is preferred,
     * and the accelerometer and magnetometer pair is registered only when it is missing.
     */
    fun startSensor() {
        val sensorManager = sensorManager ?: context?.getSystemService(
            Context.SENSOR_SERVICE
        ) as SensorManager

        if (this.sensorManager == null)
            this.sensorManager = sensorManager

        if (sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) == null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI)
        } else {
            rotationV = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            sensorManager.registerListener(this, rotationV, SensorManager.SENSOR_DELAY_UI)
        }
    }

    /**
     * Unregisters whichever sensors were looked up, but leaves the fields set.
     */
    fun stopSensor() {
        accelerometer?.also {
            sensorManager?.unregisterListener(this, it)
        }
        magnetometer?.also {
            sensorManager?.unregisterListener(this, it)
        }
        rotationV?.also {
            sensorManager?.unregisterListener(this, it)
        }
    }

    /**
     * With the default limit of 10, a fix with 8 m accuracy is accepted, while one of 12 m or one
     * with no accuracy is discarded. A forced fix is always stored but never raises
     * onARUpdateAvailable. dataChanged fires in every case.
     */
    fun onLocationUpdated(location: Location, force: Boolean = false) {
        if (force || (location.hasAccuracy() && location.accuracy <= minHorizontalAccuracy)) {
            userLocation = location
            lastDiscardedLocation = null

            if (!force && isUpdateAvailable())
                listener?.onARUpdateAvailable()
        } else {
            lastDiscardedLocation = location
        }

        listener?.dataChanged()
    }

    /**
     * Prefers the accepted fix, labelled ACCLOC, over the last discarded one, labelled DISLOC,
     * giving for example "Azimuth: 123.0 ; ACCLOC: 51.500,-0.120~5.0".
     */
    fun debugInfo(): String {
        val location = userLocation ?: lastDiscardedLocation
        val description = if (location == null) "NOLOC" else String.format(
            "%s: %.3f,%.3f~%.1f",
            if (userLocation == null) "DISLOC" else "ACCLOC",
            location.latitude,
            location.longitude,
            location.accuracy
        )
        val strings = arrayOf<String>("Azimuth: $azimuth", description)
        return strings.joinToString(" ; ")
    }

    /**
     * With a sensor heading, a fix timed 10000 and a heading change at 10800 differ by 800 ms and
     * pass the default 1000 ms limit, while a change at 11500 fails.
     */
    private fun isUpdateAvailable(): Boolean {
        // Don't send an update if we don't have all the important data
        if (userLocation == null || (overrideAzimuth == null && azimuth == null)) {
            return false
        }

        // No update until the azimuth has changed at least once.
        val azimuthChanged = azimuthLastChanged ?: return false

        // If we're overriding the azimuth, the time doesn't matter.
        // Otherwise, check the time between the azimuth changing and the location changing.
        return overrideAzimuth != null
                || abs(userLocation!!.time - azimuthChanged) <= maxTimeDifferenceAzimuthAndLocation
    }

    /**
     * gravity holds a 3x3 rotation matrix, and orientation[0] is the azimuth in radians from -pi
     * to pi. For example, -0.5 rad becomes -28.6 degrees, then 331.4 after adding 360, and 331
     * after truncating.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null)
            return

        val gravity = FloatArray(9)
        val orientation = FloatArray(3)

        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                System.arraycopy(
                    event.values,
                    0, lastAccelerometer, 0, event.values.size
                )
                lastAccelerometerSet = true
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                System.arraycopy(
                    event.values,
                    0, lastMagnetometer, 0, event.values.size
                )
                lastMagnetometerSet = true
            }
            Sensor.TYPE_ROTATION_VECTOR -> {
                SensorManager.getRotationMatrixFromVector(gravity, event.values)
                val value =
                    (Math.toDegrees(SensorManager.getOrientation(gravity, orientation)[0].toDouble()) + 360).toInt() % 360
                azimuth = value.toFloat()
                azimuthLastChanged = System.currentTimeMillis()

                listener?.dataChanged()
            }
            else -> return
        }

        // After a rotation-vector event this block is skipped while the fallback sensors have
        // never reported, because the flags are set only by their own events.
        if (lastAccelerometerSet && lastMagnetometerSet) {
            SensorManager.getRotationMatrix(
                gravity,
                null,
                lastAccelerometer,
                lastMagnetometer
            )
            SensorManager.getOrientation(
                gravity,
                orientation
            )

            val value =
                (Math.toDegrees(SensorManager.getOrientation(gravity, orientation)[0].toDouble()) + 360).toInt() % 360
            azimuth = value.toFloat()
            azimuthLastChanged = System.currentTimeMillis()

            listener?.dataChanged()
        }

        // Checked after every handled sensor event, so the update can fire on heading changes as
        // well as on location changes.
        if (isUpdateAvailable())
            listener?.onARUpdateAvailable()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        if (sensor?.type == Sensor.TYPE_ROTATION_VECTOR
            || sensor?.type == Sensor.TYPE_MAGNETIC_FIELD
        ) listener?.compassSensitivityChanged(accuracy)
    }
}
