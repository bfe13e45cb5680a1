/*
 * Holds application-wide state and services: a static instance set in onCreate, a static
 * calibration value restored from shared preferences, road range thresholds, a server URL,
 * location settings, the selected axis, and a Firebase Analytics handle used by logEvent. onCreate
 * assigns the instance before anything calls getAppContext, then loads stored settings, overrides
 * the fonts and forces the en-US locale. On Android 8 and later it also builds four notification
 * channels, which are kept in static fields. Screens reach it through getInstance, which returns
 * null until onCreate has run.
 */
package com.lanrino.roadbouncesocial.ui;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.util.AppUtils;
import app.util.CountryUnits;
import app.util.FontOverrider;

import com.lanrino.roadbouncesocial.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public class MyApp extends Application {


    /**
     * Goes through the static instance, so it works only after onCreate has assigned it.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    private static MyApp instance;

    public int bufferSize;
    private int excRange;
    private int avgRange;
    private int goodRange;
    private int badRange;
    public String serverUrl;
    private Context appContext;
    public int selectedAxis;
    private static NotificationChannel potholeWarningChannel;
    private static NotificationChannel potholeServiceChannel;
    private static NotificationChannel potholeAlertChannel;
    private static NotificationChannel mapScanningChannel;
    /**
     * Static and shared by all callers; HomeActivity sets it to 0 before opening a saved trip.
     */
    private static float calibrationValue;
    public int locationUpdateFlag;
    public int accuracyMeters;
    public int movingSpeed;
    public float calibrationOffset;
    public String sampleLabel;
    public String ringtoneUri;
    public String currentTripId;
    public int segmentCount;
    public float maxBiValue;
    public String tripDuration;
    public int tripScreenCounter;
    private FirebaseAnalytics analytics;

    public static MyApp getInstance(){
        return instance;
    }

    /**
     * Each channel getter returns null below Android 8, where onCreate builds no channels.
     */
    public static NotificationChannel getMapScanningChannel() {
        return mapScanningChannel;
    }

    public static NotificationChannel getPotholeAlertChannel() {
        return potholeAlertChannel;
    }

    public static NotificationChannel getPotholeServiceChannel() {
        return potholeServiceChannel;
    }

    public static NotificationChannel getPotholeWarningChannel() {
        return potholeWarningChannel;
    }

    public static float getCalibrationValue() {
        return calibrationValue;
    }

    public static void setCalibrationValue(float calibrationValue) {
        MyApp.calibrationValue = calibrationValue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, because setBiRange and the selectedAxis load below call getAppContext,
        // which reads instance.
        instance = this;
        appContext = this;
        SharedPreferences sharedPreferences =
                getSharedPreferences("graphListSharedPreferences", Context.MODE_PRIVATE);
        // The calibration is stored as a string; when it is absent the static value keeps its
        // default of 0, and a non-numeric string makes parseFloat throw.
        String tempCalibration = sharedPreferences.getString("tempCalibration",null);
        if(tempCalibration!=null){
            calibrationValue = Float.parseFloat(tempCalibration);
        }
        setBiRange();
        // Defaults to axis 3 when nothing is saved.
        this.selectedAxis = ((int) AppUtils.loadFromPrefs(this.getAppContext(), "selectedAxis", CountryUnits.ValueKind.INT, 3));
        FontOverrider.overrideSystemFont(getApplicationContext(), "SERIF", "fonts/Roboto-Regular.ttf");
        FontOverrider.overrideSystemFont(getApplicationContext(), "SANS", "fonts/Roboto-Thin.ttf");
        initDensity();
        analytics = FirebaseAnalytics.getInstance(this);
        // Forces English (US) for both the JVM default locale and the app resources, whatever the
        // device language is.
        Locale locale = new Locale("en", "US");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        appContext.getApplicationContext().getResources().updateConfiguration(config,null);
        // NotificationChannel exists only from API 26, so older devices skip this block entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            potholeWarningChannel = new NotificationChannel("com.lanrino.roadbouncesocial.POTHOLEWARNING","Pothole Warning", NotificationManager.IMPORTANCE_HIGH);
            // The warning and alert channels play sounds bundled in res/raw through
            // android.resource URIs; the service channel uses the system default notification
            // sound, and the scanning channel sets no sound.
            Uri potholeSoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                    getPackageName() + "/" + R.raw.pothole_warning);
            potholeWarningChannel.enableLights(true);
            potholeWarningChannel.enableVibration(true);
            potholeWarningChannel.setLightColor(Color.GREEN);
            potholeWarningChannel.setSound(potholeSoundUri, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .build());
            potholeWarningChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            potholeAlertChannel = new NotificationChannel("com.lanrino.roadbouncesocial.POTHOLEALERT","Pothole Alert", NotificationManager.IMPORTANCE_HIGH);
            Uri notificationSoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                    getPackageName() + "/" + R.raw.pothole_sound);
            potholeAlertChannel.enableLights(true);
            potholeAlertChannel.enableVibration(true);
            potholeAlertChannel.setLightColor(Color.GREEN);
            potholeAlertChannel.setSound(notificationSoundUri, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .build());
            potholeAlertChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            potholeServiceChannel = new NotificationChannel("com.lanrino.roadbouncesocial.POTHOLESERVICE","Pothole Service", NotificationManager.IMPORTANCE_HIGH);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            potholeServiceChannel.enableLights(true);
            potholeServiceChannel.enableVibration(true);
            potholeServiceChannel.setLightColor(Color.GREEN);
            potholeServiceChannel.setSound(defaultSoundUri, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .build());
            potholeServiceChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // Default importance, unlike the three high-importance pothole channels above.
            mapScanningChannel = new NotificationChannel("com.lanrino.roadbouncesocial.MAPSCANNINGSERVICE","Map Scanning Service", NotificationManager.IMPORTANCE_DEFAULT);
            mapScanningChannel.enableLights(true);
            mapScanningChannel.enableVibration(true);
            mapScanningChannel.setLightColor(Color.GREEN);
            mapScanningChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        }
    }

    private void setBiRange() {
        Log.d("MyApp","setBiRange");

        // Defaults when unset: good 1000, avg 2000, exc 1000, bad 2000.
        this.goodRange = (int) AppUtils.loadFromPrefs(this.getAppContext(), "goodRange", CountryUnits.ValueKind.INT, 1000);
        this.avgRange = (int) AppUtils.loadFromPrefs(this.getAppContext(), "avgRange", CountryUnits.ValueKind.INT, 2000);
        this.excRange = (int) AppUtils.loadFromPrefs(this.getAppContext(), "excRange", CountryUnits.ValueKind.INT, 1000);
        this.badRange = (int) AppUtils.loadFromPrefs(this.getAppContext(), "badRange", CountryUnits.ValueKind.INT, 2000);
        this.serverUrl = ((String) AppUtils.loadFromPrefs(this.getAppContext(), "serverURL", CountryUnits.ValueKind.STRING, "https://demo.roadservice.example:8443/RBEnterprisePwd/rest"));
        // The stored speed defaults to 5, which takes the normal branch of setSpeedAndAccuracy.
        setSpeedAndAccuracy((int) AppUtils.loadFromPrefs(this.getAppContext(), "movingSpeed", CountryUnits.ValueKind.INT, 5));
    }

    public int getRange(CountryUnits.RangeType type) {
        Log.d("MyApp","getRange");
        // Any RangeType not listed in the cases returns 0.
        switch (type) {
            case GOOD:
                return this.goodRange;
            case AVG:
                return this.avgRange;
            case BAD:
                return this.badRange;
            case EXCELLENT:
                return this.excRange;
            default:
                return 0;
        }
    }

    private void setSpeedAndAccuracy(int speedSelected) {
        Log.d("MyApp","setsSpeedAndAccuracy");
        // A selection of 1 gives flag -1, accuracy 1000 m and speed -1; any other value, such as
        // the default 5, gives flag 1, accuracy 20 m and movingSpeed 5.
        if (speedSelected == 1) {
            this.locationUpdateFlag = -1;
            this.accuracyMeters = 1000;
            this.movingSpeed = -1;
            return;
        }
        this.locationUpdateFlag = 1;
        this.accuracyMeters = 20;
        this.movingSpeed = speedSelected;
    }

    private void initDensity() {
        float density = this.appContext.getResources().getDisplayMetrics().density;
    }

    /**
     * Puts the three strings into the standard Firebase item id, item name and content type
     * parameters and logs them under the given event name; analytics is assigned in onCreate, so
     * the application must have started first.
     */
    public void logEvent(String itemId,String itemName,String contentType,String fireBaseLogEvent){
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        this.analytics.logEvent(fireBaseLogEvent, params);
    }
}
