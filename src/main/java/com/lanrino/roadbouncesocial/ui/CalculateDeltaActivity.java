/*
 * Measures how fast the accelerometer delivers events: it listens at the fastest rate for about
 * seven seconds from the first event, counts the events of the last five seconds, and stores 5000
 * divided by that count as the device's variation. It then opens the app intro and finishes. Each
 * counted event also passes through a low-pass filter that separates gravity from linear
 * acceleration. A non-cancelable progress dialog covers the screen until the window ends.
 */
package com.lanrino.roadbouncesocial.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.AppUtils;

import com.lanrino.roadbouncesocial.R;

public class CalculateDeltaActivity extends AppCompatActivity implements SensorEventListener {

    private SensorManager sensorManager;
    Sensor accelerometer;
    private ProgressDialog calibrationDialog;
    /**
     * Zero until the first event, which sets it 7000 ms ahead.
     */
    long calibrationEndTime;
    int sampleCount = 0;
    float sumZ = 0;

    /**
     * Weight kept on the previous gravity estimate; at 0.8, each new raw value contributes 20%.
     */
    private float smoothingFactor = 0.8f;

    private float[] rawValues;
    private float[] gravity;
    private float[] linearAcceleration;

    public CalculateDeltaActivity() {
        // Gravity starts at 9.8 on every axis, so the early filtered values come from an estimate
        // that has not settled yet.
        gravity = new float[]{9.8f, 9.8f, 9.8f};
        linearAcceleration = new float[]{0, 0, 0};
        rawValues = new float[]{0,0,0};
    }

    private void registerSensor() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
    }

    public float[] filterAcceleration(float[] values){
        // Copies the event values into this object's buffer; the returned array is the shared
        // linearAcceleration field, overwritten on every call.
        System.arraycopy(values,0,rawValues,0,values.length);

        // Smooth accelerometer data, filter out gravity.
        gravity[0] = smoothingFactor * gravity[0] + (1 - smoothingFactor) * rawValues[0];
        gravity[1] = smoothingFactor * gravity[1] + (1 - smoothingFactor) * rawValues[1];
        gravity[2] = smoothingFactor * gravity[2] + (1 - smoothingFactor) * rawValues[2];

        // Example: with gravity[0] at 9.8 and a raw x of 0, gravity[0] becomes 0.8*9.8 + 0.2*0 =
        // 7.84, and linear x is 0 - 7.84 = -7.84.
        linearAcceleration[0] = rawValues[0] - gravity[0];
        linearAcceleration[1] = rawValues[1] - gravity[1];
        linearAcceleration[2] = rawValues[2] - gravity[2];

        return linearAcceleration;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculatedelta);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
       // Indeterminate and shown before the listener is registered; onSensorChanged dismisses it
       // when the window ends.
       calibrationDialog = ProgressDialog.show(this,"","Calibrating sensors.\nPlease wait for a few seconds...",true);
        registerSensor();
        MyApp.getInstance().logEvent("CalculateDeltaActivity", "Device calibration", "calibration with sensor", "Calibration_Screen");
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (calibrationEndTime == 0L) {
            calibrationEndTime = (System.currentTimeMillis() + 7000L);
        }

        if (calibrationEndTime > System.currentTimeMillis()) {
            // Only events in the final 5000 ms are counted, so the first 2000 ms after the first
            // event are skipped.
            if ((calibrationEndTime - System.currentTimeMillis()) < 5000L) {
                float[] linear = filterAcceleration(event.values);
                sumZ += linear[2];
                Log.d("After Alpha", linear[2] + "");
                sampleCount++;
            }
        } else {
            // Update screen with calibration finished status.
            if (calibrationDialog != null) {
                calibrationDialog.dismiss();
                calibrationDialog = null;
            }
            // Example: 1000 events in 5000 ms gives 5.0, the mean milliseconds between events;
            // with no counted events, the float division gives Infinity.
            float calibrationVariation = (5000 / (float) sampleCount);
            // Save the variation on the device.
            AppUtils.saveToPrefs(this, calibrationVariation, "variationOnDevice");
            // Unregistered before the next screen starts, so the sensor stops delivering to this
            // activity.
            sensorManager.unregisterListener(this);

            startActivity(new Intent(CalculateDeltaActivity.this, AppIntroActivity.class));
            finish();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onDestroy() {
        // A screen left before the window ends stops listening and opens nothing.
        sensorManager.unregisterListener(this);
        super.onDestroy();
    }
}
