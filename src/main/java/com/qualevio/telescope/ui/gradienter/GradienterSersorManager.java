/*
 * Turns device sensor readings into three angles in degrees and hands each set to a
 * SersorCallback. initSersor must be called first. On Android 9 and below it listens to the
 * orientation sensor; otherwise it combines accelerometer and magnetic field readings through a
 * rotation matrix in getValue. The listener and getValue share the scratch arrays. unregister
 * removes whichever listener initSersor created.
 */
package com.qualevio.telescope.ui.gradienter;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

/**
 * 水平仪逻辑
 */
public class GradienterSersorManager {

    private Context context;
    private SensorManager mSensorManager;
    private SensorEventListener mSensorEventListener;
    private Sensor accelerometerSensor;
    private Sensor magneticSensor;
    private MySensorEventListener listener;
    /**
     * values, gravity, r and geomagnetic are only allocated in the accelerometer and magnetometer
     * path; r holds the 3x3 rotation matrix.
     */
    private float[] values;
    private float[] gravity;
    private float[] r;
    private float[] geomagnetic;

    private SersorCallback sersorCallback;

    public GradienterSersorManager(Context context,SersorCallback sersorCallback){
        this.context = context;
        this.sersorCallback = sersorCallback;
    }

    /**
     * Receives azimuth first, then the two tilt angles, all in degrees, once per update.
     */
    public interface SersorCallback{
        void refreshData(float Xvalue,float Yvalue,float Zvalue);
    }

    public void initSersor() {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            mSensorEventListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    if(sersorCallback!=null){
                        // The orientation sensor reports azimuth, pitch and roll already in
                        // degrees, so the callback gets azimuth, negated roll and pitch with no
                        // conversion.
                        sersorCallback.refreshData(event.values[0], -event.values[2], event.values[1]);
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            };
            // Runs at game rate, while the other path uses the slower normal rate.
            mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        } else {
            // geomagnetic stays a zero array of 3 until the first magnetic reading replaces it.
            values = new float[3];
            gravity = new float[3];
            r = new float[9];
            geomagnetic = new float[3];
            listener = new MySensorEventListener();
            magneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensorManager.registerListener(listener, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(listener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private class MySensorEventListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Magnetic readings are only stored. A new angle set is computed only when an
            // accelerometer reading arrives, so updates follow the accelerometer rate.
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                geomagnetic = event.values;
            }
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                gravity = event.values;
                getValue();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    /**
     * Uses the latest gravity and geomagnetic arrays. getOrientation writes azimuth, pitch and
     * roll in radians into values.
     */
    public void getValue() {

        double azimuth = 0.0;
        double pitch = 0.0;
        double roll = 0.0;

        SensorManager.getRotationMatrix(r, null, gravity, geomagnetic);
        SensorManager.getOrientation(r, values);//values数组中返回的是弧度
        //将values数组中的弧度转化成角度
        azimuth = Math.toDegrees(values[0]);
        // Wraps azimuth into 0 to 360: a reading of -π/2 radians gives -90 degrees, then 270.
        if (azimuth < 0.0d) azimuth += 360.0d;
        pitch = Math.toDegrees(values[1]);
        roll = Math.toDegrees(values[2]);
        if(sersorCallback!=null){
            // Passes azimuth, roll and pitch in that order, with roll not negated here.
            sersorCallback.refreshData((float) azimuth, (float) roll, (float) pitch);
        }
    }

    /**
     * Does nothing if initSersor was never called, and removes only the listener created by the
     * branch taken there.
     */
    public void unregister() {
        if (mSensorManager != null) {
            if (mSensorEventListener != null)
                mSensorManager.unregisterListener(mSensorEventListener);
            if (listener != null)
                mSensorManager.unregisterListener(listener);
        }
    }
}
