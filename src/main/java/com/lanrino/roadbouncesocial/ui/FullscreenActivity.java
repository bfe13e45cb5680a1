/*
 * Shows a splash layout for six seconds, then reads the stored device variation value and routes
 * to the calibration screen when it is zero or to the trip options screen otherwise, finishing
 * itself either way. The delayed task is posted on a handler owned by the activity so that
 * onDestroy can cancel it before it fires.
 */
package com.lanrino.roadbouncesocial.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppUtils;
import app.util.CountryUnits;

import com.lanrino.roadbouncesocial.R;

/**
 * Splash screen that opens the calibration screen when the device is not
 * calibrated yet, otherwise the main menu.
 */
public class FullscreenActivity extends AppCompatActivity {
    private final Handler handler = new Handler();

    private void openNextScreen() {

        // The 0.0f default means a device with no saved value takes the same path as one with a
        // stored zero and is sent to calibration.
        float val = (float) AppUtils.loadFromPrefs(this, "variationOnDevice", CountryUnits.ValueKind.FLOAT, 0.0f);



        if (val == 0) {

            MyApp.getInstance().logEvent("FullscreenActivity","Calibrate Device","open Calibration Screen","Open_Calibration_Screen");
            Intent i = new Intent(FullscreenActivity.this, CalculateDeltaActivity.class);
            startActivity(i);
            finish();

        } else {
            MyApp.getInstance().logEvent("FullscreenActivity", "Main Menu", "Open Main Menu Screen", "Open_Main_Menu_Screen");

            Intent i = new Intent(FullscreenActivity.this, TripOptionActivity.class);
            startActivity(i);
            finish();

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // The 6000 ms delay runs on this handler, which is bound to the looper of the thread that
        // created the activity.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openNextScreen();
                finish();
            }
        }, 6000);
    }

    @Override
    protected void onDestroy() {
        // A splash left before the delay ends hands over to no screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
