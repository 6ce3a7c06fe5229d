/*
 * Receives Android sensor events and location updates and converts each timestamp to milliseconds.
 * It shifts that time by one offset captured from the first reading, then hands the values to the
 * matching SensorBatcher method from App. The offset state is static and shared by both paths, so
 * whichever reading arrives first sets it. getInstance must create the singleton before readings
 * arrive, because that is what arms offsetPending; otherwise offsetMillis stays 0 and times pass
 * through unshifted.
 */
package com.nortanix.nortanix.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.nortanix.nortanix.App;

/**
 * Forwards each sensor and location reading to SensorBatcher, with its time shifted
 * onto the wall clock.
 */
public class SensorDispatcher implements SensorEventListener {

    private static SensorDispatcher instance;
    // Difference between wall-clock time and the first reading's timestamp, applied to all later readings
    private static long offsetMillis;
    /**
     * Starts false and becomes true only when getInstance creates the instance. The first reading
     * after that computes offsetMillis and clears it.
     */
    private static boolean offsetPending;

    /**
     * Public listener meant to be registered with a location source. Only onLocationChanged does
     * any work, and it feeds dispatchLocation.
     */
    public static LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            dispatchLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Creates the instance on the first call and arms offset capture at that moment. Later calls
     * return the same object and do not reset the offset.
     */
    public static SensorDispatcher getInstance() {
        if (instance == null) {
            offsetPending = true;
            instance = new SensorDispatcher();
        }
        return instance;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long currentTime = System.currentTimeMillis();
        // Integer division drops the sub-millisecond part, so 5,000,400,000 ns becomes 5000 ms.
        long sensorTime = event.timestamp / 1000000l;
        // Example: with a wall clock of 900000 ms and a sensor time of 5000 ms, the offset is
        // 895000. A later reading at 6200 ms is then stamped 901200.
        if (offsetPending) {
            offsetMillis = currentTime - sensorTime;
            offsetPending = false;
        }
        long adjustedTime = sensorTime + offsetMillis;

        // Each case receives the time that was already shifted. Types not listed here, such as the
        // step counter, are dropped without output.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER: {
                dispatchAccelerometer(event, adjustedTime);
                break;
            }
            case Sensor.TYPE_AMBIENT_TEMPERATURE: {
                dispatchAmbientTemperature(event, adjustedTime);
                break;
            }
            case Sensor.TYPE_GRAVITY: {
                dispatchGravity(event, adjustedTime);
                break;
            }
            case Sensor.TYPE_GYROSCOPE: {
                dispatchGyroscope(event, adjustedTime);
                break;
            }
            case Sensor.TYPE_LIGHT: {
                dispatchLight(event, adjustedTime);
                break;
            }
            case Sensor.TYPE_MAGNETIC_FIELD: {
                dispatchMagneticField(event, adjustedTime);
                break;
            }
            case Sensor.TYPE_ORIENTATION: {
                dispatchOrientation(event, adjustedTime);
                break;
            }
            case Sensor.TYPE_PRESSURE: {
                dispatchPressure(event, adjustedTime);
                break;
            }
            case Sensor.TYPE_PROXIMITY: {
                dispatchProximity(event, adjustedTime);
                break;
            }
            case Sensor.TYPE_RELATIVE_HUMIDITY: {
                dispatchHumidity(event, adjustedTime);
                break;
            }
            case Sensor.TYPE_ROTATION_VECTOR: {
                dispatchRotationVector(event, adjustedTime);
                break;
            }
            case Sensor.TYPE_TEMPERATURE: {
                dispatchTemperature(event, adjustedTime);
                break;
            }
        }
    }

    /**
     * Runs from the location listener and shares offsetMillis and offsetPending with
     * onSensorChanged.
     */
    private static void dispatchLocation(Location location) {
        // Elapsed-realtime nanoseconds, the clock of SensorEvent.timestamp, in milliseconds.
        long sensorTime = location.getElapsedRealtimeNanos() / 1000000l;

        long currentTime = System.currentTimeMillis();
        if (offsetPending) {
            offsetMillis = currentTime - sensorTime;
            offsetPending = false;
        }
        long adjustedTime = sensorTime + offsetMillis;

        // The accuracy is cast to int, which truncates 7.9 metres to 7.
        App.getSensorBatcher().addPhoneLocation(location.getAltitude(), location.getLatitude(), location.getLongitude(), adjustedTime, (int) location.getAccuracy());
    }

    private void dispatchLight(SensorEvent event, long adjustedTime) {
        // values[0] is the illuminance in lux.
        float value = event.values[0];
        App.getSensorBatcher().addLight(value, adjustedTime, event.accuracy);
    }

    private void dispatchGyroscope(SensorEvent event, long adjustedTime) {
        // Readings whose raw timestamp is zero are dropped here. The offset step in
        // onSensorChanged has already run for them.
        if (event.timestamp != 0) {
            float rotX = event.values[0];
            float rotY = event.values[1];
            float rotZ = event.values[2];
            App.getSensorBatcher().addGyroscope(rotX, rotY, rotZ, adjustedTime, event.accuracy);
        }
    }

    private void dispatchGravity(SensorEvent event, long adjustedTime) {
        // Gravity components along x, y and z, in m/s².
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        App.getSensorBatcher().addGravity(x, y, z, adjustedTime, event.accuracy);
    }

    private void dispatchAmbientTemperature(SensorEvent event, long adjustedTime) {
        // TYPE_AMBIENT_TEMPERATURE reports degrees Celsius. The older TYPE_TEMPERATURE is routed
        // to its own batcher method below.
        float value = event.values[0];
        App.getSensorBatcher().addAmbientTemperature(value, adjustedTime, event.accuracy);
    }

    private void dispatchTemperature(SensorEvent event, long adjustedTime) {
        float value = event.values[0];
        App.getSensorBatcher().addTemperature(value, adjustedTime, event.accuracy);
    }

    private void dispatchAccelerometer(SensorEvent event, long adjustedTime) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Magnitude of the acceleration vector
        float acc = (float) Math.sqrt((x * x) + (y * y) + (z * z));
        App.getSensorBatcher().addAccelerationMagnitude(acc, adjustedTime, event.accuracy);
    }

    private void dispatchRotationVector(SensorEvent event, long adjustedTime) {
        float rotValX, rotValY, rotValZ;

        // The first three values are the x, y and z components of the rotation vector.
        rotValX = event.values[0];
        rotValY = event.values[1];
        rotValZ = event.values[2];
        // Heading values are read only when the event carries all five values.
        if (event.values.length > 4) {
            float estHead = event.values[3];
            float estHeadAcc = event.values[4];

            App.getSensorBatcher().addRotationVector(rotValX, rotValY, rotValZ, estHead, estHeadAcc, adjustedTime, event.accuracy);
        } else {
            // Without heading data (three or four values), Float.MAX_VALUE and -1 are passed in
            // place of the heading and its accuracy.
            App.getSensorBatcher().addRotationVector(rotValX, rotValY, rotValZ, Float.MAX_VALUE, -1f, adjustedTime, event.accuracy);
        }
    }

    private void dispatchHumidity(SensorEvent event, long adjustedTime) {
        // Relative humidity, in percent.
        float humidity = event.values[0];
        App.getSensorBatcher().addHumidity(humidity, adjustedTime, event.accuracy);
    }

    private void dispatchProximity(SensorEvent event, long adjustedTime) {
        // Distance in centimetres. Many proximity sensors report only a near value or a far value.
        float distance = event.values[0];
        App.getSensorBatcher().addProximity(distance, adjustedTime, event.accuracy);

    }

    private void dispatchPressure(SensorEvent event, long adjustedTime) {
        // Atmospheric pressure, in hPa.
        float pressure = event.values[0];
        App.getSensorBatcher().addPressure(pressure, adjustedTime, event.accuracy);
    }

    private void dispatchOrientation(SensorEvent event, long adjustedTime) {
        // The values are passed on in the event's own order, values[0] to values[2].
        float y = event.values[0];
        float r = event.values[1];
        float p = event.values[2];

        App.getSensorBatcher().addOrientation(y, r, p, adjustedTime, event.accuracy);
    }

    private void dispatchMagneticField(SensorEvent event, long adjustedTime) {
        // Field strength on each axis, in microtesla.
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        App.getSensorBatcher().addMagneticField(x, y, z, adjustedTime, event.accuracy);
    }
}
