/*
 * Records a driving trip and rates road roughness in 100 m segments. Accelerometer events, once
 * recording is on and a GPS fix is good enough, pass through a low-pass filter that removes
 * gravity. Each is then joined with the latest fix into a GpsReading and queued as its own
 * ReadingTask, and AsyncTask's default executor runs these one at a time. The tasks build up
 * distance and a displacement-per-kilometre rating in shared fields, and save a SegmentRecord to
 * TripDatabase each time 100 m is covered. The submittedTasks and completedTasks counters let a
 * stop wait until every queued reading has been processed before the trip is finished. A gap of
 * more than 10 s between GPS fixes closes the current trip record and opens a new one.
 */
package com.lanrino.roadbouncesocial.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.valrobex.db.TripDatabase;
import app.model.GpsReading;
import app.model.SegmentRecord;
import app.model.Trip;
import app.util.AppUtils;
import app.util.CountryUnits;
import app.util.RangeCalculator;
import app.util.Stopwatch;

import com.lanrino.roadbouncesocial.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements
        CountryUnits, SensorEventListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /**
     * Created with the activity, so timerTask runs on the main thread. It is posted when recording
     * starts in updateLocationUi and removed by the end-trip button.
     */
    Handler timerHandler = new Handler();
    /**
     * Receives only the initial (0, 0) entry in setupChart; the chart's bars come from barEntries.
     */
    private ArrayList<BarEntry> chartPoints = new ArrayList<>();
    /**
     * One bar per completed 100 m segment, with x equal to its index. updateChartData adds a (1,
     * 0) entry before any segment bar.
     */
    ArrayList<BarEntry> barEntries = new ArrayList<>();
    /**
     * Loaded with the other three thresholds in loadScoreThresholds and passed into every new trip
     * record by createTripRecord.
     */
    int excellentScore;
    Typeface lightTypeface;
    /**
     * finishTrip overwrites goodScore with maxAverage / 3, so a trip record created after a
     * GPS-gap split gets that value.
     */
    int goodScore, avgScore, badScore;
    private String deviceId;
    private String tripName, vehicleMake, vehicleModel, tripMode, tripId;
    /**
     * Starts at 1 and is incremented after each insert. createTripRecord uses the bare trip name
     * for the first record and appends "_2", "_3" and so on after that.
     */
    private int tripSegment = 1;
    private Context context;
    /**
     * Latest stopwatch text written by timerTask; finishTrip stores it as the trip duration.
     */
    private String elapsedTime;
    /**
     * Reset to 0 in startTrip and advanced by resetSegment, which gives each segment a "km/m"
     * chainage label.
     */
    private int chainageKm;
    private int chainageMt;
    private TripDatabase tripDb;
    /**
     * Stays 0 until the first accelerometer event arrives while recording with GPS ready. While it
     * is 0, each in-band fix in updateLocationUi starts the stopwatch and timerTask.
     */
    private long recordStartTime = 0;
    private long lastFilterTime = -1L;  // 100 ms filter window for bumps
    private int bumpCount = 0;          // bump counter for current 100 m
    /**
     * 0 before the first fix. After that it is compared with the clock on every fix to detect a
     * gap of more than 10 s.
     */
    private long lastLocationTime;     // last GPS fix time
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private Location lastLocation;
    private Stopwatch timer;
    private SensorManager sensorManager;
    private ProgressDialog progressDialog;
    private Sensor gyroscope;
    /**
     * Copies of the latest accelerometer and magnetic values. computeOrientation runs only once
     * both are non-null.
     */
    private float[] accelValues;
    private float[] magneticValues;
    private boolean isOffline;
    /**
     * Written by trackBumps once per 100 ms window; absVerticalAccel holds the absolute filtered Z
     * value.
     */
    private float lastAxisX, lastAxisY, absVerticalAccel;
    /**
     * Weight kept by the old gravity estimate in lowPassFilter; 0.8 means each new sample
     * contributes 20 %.
     */
    private float filterAlpha = 0.8f;
    /**
     * Milliseconds between the current and the previous reading, set at the start of
     * processReading.
     */
    private double timeDelta = 0;
    /**
     * Velocity-like sum built from acceleration times deviceCalibration / 1000; resetSegment
     * clears it.
     */
    private double speedSumMeters = 0;
    /**
     * displacement adds |speedSumMeters| × deviceCalibration for each reading of the segment.
     * acceleration holds the previous reading's value and is used in the next integration step.
     */
    private double displacement = 0, acceleration = 0;
    /**
     * Metres covered in the current segment, summed from GPS speed × time. It closes the segment
     * at 100.
     */
    private double distanceTotal = 0;
    /**
     * Per-segment counts of readings and of invalid ones. goodPercent is the valid share,
     * expressed as a percentage.
     */
    private float sampleCount = 0, invalidSampleCount = 0, goodPercent = 0, speedKmh;
    private String
            averageRating = "", lastLatitude = "", lastLongitude = "", startLatitude = "0", startLongitude = "0";
    /**
     * Completed 100 m segments, so each unit is a tenth of a kilometre. A value of 0 makes
     * finishTrip delete the trip.
     */
    private int distanceTenths = 0;
    /**
     * Sum of km/h speeds over the segment. resetSegment turns it into the mean before saving.
     */
    private float speedSum;
    private int samplesInSegment = 0;
    /**
     * With a start value of 0, the first reading's time gap is far above 1000 ms, so that reading
     * only primes the integration.
     */
    private Long lastSampleTime = 0L;
    /**
     * Starting gravity estimate for lowPassFilter. With a flat device reading (0, 0, 9.8), the
     * first call gives gravity x = 0.8 × 9.8 = 7.84 and linear x = -7.84, so early outputs are
     * biased until the estimate settles.
     */
    private float[] gravity = {9.8f, 9.8f, 9.8f};
    private float[] linearAccel = {0f, 0f, 0f};
    private float[] rawAccel = {0f, 0f, 0f};
    private String latitudeText = "", longitudeText = "";
    private float gpsAccuracy = 0;
    private boolean isGpsReady = false;
    /**
     * Set to 1 while speed is inside the driving band and to 0 otherwise. It is copied into each
     * GpsReading, and processReading counts a reading as invalid when it is 0.
     */
    private int readingState = 0;
    private int vehicleType;
    private double segmentDistance;
    /**
     * True until startTrip runs; updateSensorDisplay does nothing once it is false.
     */
    private boolean showSensorValues = true;
    /**
     * Set by the menu and by the first in-band GPS fix; finishTrip clears it when it leaves the
     * screen.
     */
    private boolean isRecording = false;
    /**
     * Set by showProgressDialog. It tells ReadingTask.onPostExecute to finish the trip once the
     * queue drains.
     */
    boolean stopPending = false;
    /**
     * True until the first processed reading of a trip has been geocoded into a trip name and
     * start point. It is set again when a GPS gap splits the trip.
     */
    private boolean isFirstGeocode = true;
    /**
     * Read from preferences with a default of 0. It scales both integration steps, so at 0 every
     * segment's displacement and rating are 0.
     */
    private double deviceCalibration;
    Sensor accelerometer;
    BarDataSet barDataSet;
    private BarChart chart;
    /**
     * The left axis maximum grows to 100 + average whenever a segment rating exceeds
     * chartMaxValue. minAccel and maxAccel track the extremes of the rounded axis value.
     */
    private float chartMaxValue = 100, minAccel = 0, maxAccel = 0;
    /**
     * updateSensorDisplay skips all work while this is null.
     */
    private EditText sensorValueView = null;
    /**
     * Counts accelerometer events so that the on-screen value is refreshed about once every 100
     * events.
     */
    private int sensorEventCounter = 1;
    int goodColor = Color.GREEN, badColor = Color.RED;
    /**
     * submittedTasks is incremented in processSensorEvent and completedTasks in onPostExecute,
     * both on the main thread. Equal values mean that no reading is still queued.
     */
    int submittedTasks = 0, completedTasks = 0;
    /**
     * Highest segment rating of the trip; finishTrip derives the trip's score ranges from it.
     */
    private float maxAverage = 0;
    private TextView statusText, distanceText, speedText, gpsText, durationText;
    /**
     * Copies the stopwatch text into the duration label and elapsedTime, then reposts itself with
     * no delay. Only removeCallbacks on timerHandler ends the loop.
     */
    public Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            durationText.setText(timer.toString());
            elapsedTime = timer.toString();
            timerHandler.postDelayed(this, 0);
        }
    };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Opened before anything else here, because startTrip, finishTrip and the reading tasks
        // all write through it.
        tripDb = new TripDatabase(this);
        context = this;
        // Read once at creation, so later changes to this preference take effect only on the next
        // launch.
        deviceCalibration = ((Float) AppUtils.loadFromPrefs(this, "variationOnDevice", ValueKind.FLOAT, 0.0f)).floatValue();
        ((Float) AppUtils.loadFromPrefs(this, "NoiseReductionFactor", ValueKind.FLOAT, 0.0f)).floatValue();

        statusText = (TextView) findViewById(R.id.textViewVehicle);
        distanceText = (TextView) findViewById(R.id.txtRSDistance);
        TextView distUnit = (TextView) findViewById(R.id.distUnit);
        speedText = (TextView) findViewById(R.id.textViewVehicleSpeed);
        gpsText = (TextView) findViewById(R.id.tvGpsValue);
        durationText = (TextView) findViewById(R.id.txtRSDuration);

        timer = new Stopwatch();
        // Ends the trip from the layout button. The existing comment inside explains the two
        // cases.
        Button endTrip = (Button) findViewById(R.id.pauseRide);
        endTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When not recording, the trip is finished at once. Otherwise input stops and
                // finishTrip waits in ReadingTask.onPostExecute for any queued readings.
                if (!isRecording) {
                    finishTrip(true);
                } else {
                    timer.stop();
                    timerHandler.removeCallbacks(timerTask);
                    stopSensing();
                    showProgressDialog();
                }
            }
        });
        // Must run before any segment finishes, because updateChart reads dataset 0, which only
        // exists after updateChartData has set the chart data.
        setupChart();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Sensor events start arriving from here, but onSensorChanged records nothing until
        // isRecording and isGpsReady are both true.
        registerSensors();
        // Nothing is recorded until the user taps the dialog's start button, which calls startTrip
        // and begins location updates.
        showStartDialog();
        loadScoreThresholds();
    }

    private void setupChart() {
        Typeface tfRegular = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
        lightTypeface = Typeface.createFromAsset(getAssets(), "OpenSans-Light.ttf");
        chart = (BarChart) findViewById(R.id.chart_view);
        chart.setDescription("");
        chart.setNoDataTextDescription("No Data for the movement");
        chart.setDrawValueAboveBar(true);
        chart.setAutoScaleMinMaxEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(true);

        // The x axis is capped at 1000 bars, and only 10 bars are visible at once.
        chart.getXAxis().setAxisMaximum(1000f);
        chart.invalidate();
        // modify the x-axis
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(lightTypeface);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(7);
        // modify the left y-axis
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTypeface(lightTypeface);
        leftAxis.setLabelCount(8, false);
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(15f);
        leftAxis.setAxisMinimum(0f);
        // modify the right y-axis
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
        rightAxis.setDrawGridLines(false);
        rightAxis.setTypeface(lightTypeface);
        rightAxis.setLabelCount(8, false);
        rightAxis.setSpaceTop(15f);
        rightAxis.setAxisMinimum(0f);
        chart.getLegend().setEnabled(false);
        // limit the number of visible entries
        chart.setVisibleXRangeMaximum(10f);
        // Adds a placeholder entry and then builds the chart data through updateChartData.
        chartPoints.add(new BarEntry(0f, 0f));
        updateChartData();
    }

    /**
     * The Start item begins checked, so the first tap on it takes the stop path in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem Start = menu.findItem(R.id.Start);
        Start.setChecked(true);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A first fix, or a fix within 10 s of the previous one, only updates the status views. For
     * example, with fixes at 0 s and 12 s, the gap is 12000 > 10000 ms. The current trip is then
     * closed without leaving the screen, a new live record is started at chainage 0/000, and that
     * fix is not shown. The fix time is saved in both cases.
     */
    @Override
    public void onLocationChanged(Location location) {

        if (location == null) {
            return;
        }
        lastLocation = location;
        if (lastLocation != null) {
            if (lastLocationTime == 0) {
                updateLocationUi(location);
            } else {
                if ((System.currentTimeMillis() - lastLocationTime) > 10000) {
                    finishTrip(false);
                    isFirstGeocode = true;
                    createTripRecord("0", "000", true, true, deviceId, isOffline, vehicleType);
                } else {
                    updateLocationUi(location);
                }
            }
            lastLocationTime = System.currentTimeMillis();
        }
    }

    /**
     * When the item is checked and nothing is recording, the trip is finished at once. When it is
     * checked and recording, the stop waits for queued readings through showProgressDialog and the
     * icon switches to start. When it is unchecked, the icon switches to pause and recording
     * resumes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.Start) {
            if (item.isChecked()) {
                if (!isRecording) {
                    finishTrip(true);

                } else {
                    showProgressDialog();
                    item.setIcon(R.mipmap.ic_start);
                    item.setChecked(false);
                }
            } else {
                item.setIcon(R.mipmap.ic_pause);
                item.setChecked(true);
                isRecording = true;
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes location updates and unregisters this listener for every sensor.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (sensorManager != null) {
            stopSensing();
        }
    }

    /**
     * Request code 1 is the one used by requestLocationUpdates, so a grant retries that request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocationUpdates();
                } else {
                    AppUtils.showAlert("ValroBex needs permission to access Location data. This access is mandatory for proper functioning. ", this);
                }
        }
    }

    /**
     * Only the accelerometer is registered again here. If the location client is not connected
     * yet, onConnected makes the location request instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (sensorManager != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        }
        if (apiClient != null && apiClient.isConnected()) {
            requestLocationUpdates();
        }
    }

    /**
     * Every event updates the optional raw-value display first. Then, while recording with GPS
     * ready, accelerometer events go to processSensorEvent, magnetic values are stored, and any
     * other type, including the gyroscope, returns early.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        String name = sensor.getName();
        if (name.contains("Gyroscope")) {
            Log.d(name, event.values[0] + ", " + event.values[1] + ", " + event.values[2]);
        }

        updateSensorDisplay(event);
        if (isRecording && isGpsReady) {
            // Stamped on the first recorded event. After that, updateLocationUi no longer starts
            // the stopwatch.
            if (recordStartTime == 0)
                recordStartTime = Calendar.getInstance().getTimeInMillis();
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    accelValues = event.values.clone();
                    processSensorEvent(event);
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    magneticValues = event.values.clone();
                    break;
                default:
                    return;
            }

            if (accelValues != null && magneticValues != null) {
                computeOrientation();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Empty, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * The client exists only after startLocationUpdates has run, so before that only the
     * superclass call happens.
     */
    @Override
    protected void onStart() {
        if (apiClient != null) {
            apiClient.connect();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (apiClient != null) {
            apiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * Builds the client once and then sets a high-accuracy request with a 1 s interval and a 100
     * ms fastest interval. connect() returns before the connection is made, so updates are usually
     * requested later in onConnected, which checks that locationRequest has been set.
     */
    private void startLocationUpdates() {
        if (apiClient == null) {
            GoogleApiClient.Builder build = new GoogleApiClient.Builder(this);
            build.addConnectionCallbacks(this);
            build.addOnConnectionFailedListener(this);
            build.addApi(LocationServices.API);
            apiClient = build.build();
        }
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000L);
        locationRequest.setFastestInterval(100L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        apiClient.connect();

        if (apiClient != null && apiClient.isConnected()) {
            requestLocationUpdates();
        }
    }

    /**
     * Builds a rotation matrix from the accelerometer and magnetic values and remaps it so that
     * the device's Z axis stands in for Y. It then converts azimuth, pitch and roll from radians
     * to degrees, where 1 rad is about 57.3°.
     */
    private void computeOrientation() {
        float[] rotationMatrix = new float[9];
        float[] adjustedRotationMatrix = new float[9];
        SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magneticValues);
        SensorManager.remapCoordinateSystem(rotationMatrix,
                SensorManager.AXIS_X, SensorManager.AXIS_Z,
                adjustedRotationMatrix);

        final float rotationInDegrees[] = new float[3];
        SensorManager.getOrientation(adjustedRotationMatrix, rotationInDegrees);
        for (int i = 0; i < rotationInDegrees.length; i++) {
            rotationInDegrees[i] = (float) (rotationInDegrees[i] * 180f / Math.PI);

        }
    }

    /**
     * Appends a (1, 0) entry on every call. On the first call it creates the white dataset and the
     * chart data; on later calls it swaps in the updated entry list and redraws.
     */
    private void updateChartData() {
        chart.getXAxis().setAxisMinimum(0f);
        barEntries.add(new BarEntry(1f, 0f));
        if (chart.getData() == null || chart.getData().getDataSetCount() <= 0) {
            barDataSet = new BarDataSet(barEntries, "");
            barDataSet.setColors(new int[]{Color.WHITE});
            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(barDataSet); // add the data sets
            // create a data object with the data sets
            BarData data = new BarData(dataSets);
            data.setValueTextSize(10f);
            data.setValueTypeface(lightTypeface);
            data.setBarWidth(0.9f);
            data.setValueTextColor(Color.WHITE);
            chart.setData(data);
        } else {
            barDataSet = (BarDataSet) chart.getData().getDataSetByIndex(0);
            barDataSet.setValues(barEntries);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
            chart.invalidate();
        }
    }

    /**
     * Thresholds come from the app singleton and are stored on each trip created afterwards.
     */
    private void loadScoreThresholds() {
        goodScore = MyApp.getInstance().getRange(RangeType.GOOD);
        avgScore = MyApp.getInstance().getRange(RangeType.AVG);
        badScore = MyApp.getInstance().getRange(RangeType.BAD);
        excellentScore = MyApp.getInstance().getRange(RangeType.EXCELLENT);
    }

    /**
     * Shows an alert when the accelerometer is missing or, failing that, when the gyroscope is
     * missing. Both sensors are then registered at the fastest rate.
     */
    private void registerSensors() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (accelerometer == null) {
            AppUtils.showAlert("This device not support accelerometer sensor.", MainActivity.this);
        } else if (gyroscope == null) {
            AppUtils.showAlert("This device not support gyroscope sensor", MainActivity.this);
        }
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * Marks a stop as pending. If every submitted reading has already completed, no onPostExecute
     * is left to run, so the trip is finished and the dialog closed here.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.show();
        stopPending = true;
        // With no reading queued, none is left to finish the trip.
        if (submittedTasks == completedTasks) {
            finishTrip(true);
            progressDialog.dismiss();
        }
    }

    /**
     * The trip name is the current time in milliseconds. The record is created with live set to
     * false, which puts it in test mode, at chainage 0/0. Location updates start after the record
     * exists, so tripId is set before any reading refers to it.
     */
    private void startTrip() {
        tripName = "" + new Date().getTime();
        chainageKm = 0;
        chainageMt = 0;
        if (tripName.isEmpty()) {
            Toast.makeText(this, "Please enter trip name.", Toast.LENGTH_SHORT).show();
        } else {
            createTripRecord("" + chainageKm, "" + chainageMt, true, false, deviceId, isOffline, vehicleType);
            startLocationUpdates();
        }
        showSensorValues = false;

    }

    /**
     * Location removal is skipped when the client is not connected. Sensor unregistration covers
     * every sensor this activity listens to.
     */
    private void stopSensing() {
        removeLocationUpdates();
        sensorManager.unregisterListener(this);
    }

    /**
     * The dialog cannot be dismissed except through its start button, which starts the trip and
     * then closes it. The message view is looked up after show(), because the dialog's views exist
     * only from then on.
     */
    public void showStartDialog() {
        final AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = getLayoutInflater();
        View dialog_layout = inflater.inflate(R.layout.dialog_deleting, null);
        builder.setView(dialog_layout);
        builder.setMessage("Please keep your phone as shown below.\nClick 'START' and start driving");
        builder.setCancelable(false);
        final AlertDialog dialog = builder.show();
        Button btn_start = (Button) dialog.findViewById(R.id.startRide);
        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTrip();
                dialog.dismiss();
            }
        });
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setTextColor(Color.BLACK);
        textView.setGravity(Gravity.CENTER);
        dialog.show();
    }

    /**
     * Without the fine-location permission, the system is asked for it with request code 1, and
     * onRequestPermissionsResult calls back here once it is granted.
     */
    protected void requestLocationUpdates() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
                    locationRequest, this);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    protected void removeLocationUpdates() {
        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
    }

    /**
     * Stores the last known fix and starts updates only once startLocationUpdates has built
     * locationRequest.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        }
        if (locationRequest != null) {
            requestLocationUpdates();
        }
    }

    /**
     * Runs on the UI thread for each finished segment. For example, with chartMaxValue 100 and an
     * average of 140, the axis maximum becomes 240 and chartMaxValue becomes 140. Each bar's x is
     * the list size before adding it. Past 9 bars the view scrolls to size − 9, so 12 bars start
     * the view at x = 3.
     */
    private void updateChart(float average) {
        if (average > chartMaxValue) {
            chart.getAxisLeft().setAxisMaximum(100 + average);
            chartMaxValue = average;
        }

        if (barEntries.size() > 0) {
            barEntries.add(new BarEntry(barEntries.size(), average));
        } else {
            barEntries.add(new BarEntry(0f, average));
        }

        barDataSet = (BarDataSet) chart.getData().getDataSetByIndex(0);
        barDataSet.setValues(barEntries);
        chart.getData().notifyDataChanged();
        chart.notifyDataSetChanged();
        if (barEntries.size() > 9) {
            chart.moveViewToX(barEntries.size() - 9);
        }
        chart.invalidate();
    }

    /**
     * Rounding works on the decimal text of the double, so 9.805 rounded to 2 places becomes 9.81
     * before conversion to float.
     */
    public static float roundDouble(double value, int places) {
        BigDecimal bd = new BigDecimal(Double.toString(value));
        bd = bd.setScale(places, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    /**
     * Values from 9.7 to 9.9 inclusive tint the display green; anything else tints it red.
     */
    private void colorSensorValue(float value) {
        if (value >= 9.7f && value <= 9.9) {
            sensorValueView.getBackground().setColorFilter(goodColor, PorterDuff.Mode.SRC_ATOP);
        } else {
            sensorValueView.getBackground().setColorFilter(badColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Speed is converted from m/s to km/h, so 10 m/s shows as 36 km/h. While accuracy is worse
     * than the app threshold and GPS was never ready, the method shows an acquiring message and
     * returns. Once isGpsReady is true, this path never clears it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void updateLocationUi(Location location) {
        latitudeText = Double.toString(location.getLatitude());
        longitudeText = Double.toString(location.getLongitude());
        gpsAccuracy = location.getAccuracy();
        speedKmh = (float) (location.getSpeed() * 3.6);  // convert m/s to km/h

        Animation startAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.binking);
        Animation marquee = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.marquee);
        if (latitudeText == "" || longitudeText == "" || (gpsAccuracy > MyApp.getInstance().accuracyMeters)) {
            if (isGpsReady) {
                isGpsReady = true;
            } else {
                statusText.setText("Please wait. Acquiring GPS...");
                statusText.clearAnimation();
                statusText.startAnimation(startAnimation);
                statusText.setTextColor(Color.parseColor("#ffffff"));
                statusText.setBackgroundColor(Color.parseColor("#61E83E"));
                return;
            }
        } else {
            isGpsReady = true;
        }
        // Below the moving-speed threshold, the message depends on whether recording is on, and
        // readingState is left unchanged.
        if (speedKmh < MyApp.getInstance().movingSpeed) {
            if (isRecording) {
                statusText.clearAnimation();
                speedText.setText("Speed: " + ((int) speedKmh) + " kmph");
                statusText.setText("Car not moving.");
                statusText.setTextColor(Color.parseColor("#ffffff"));
                statusText.setBackgroundColor(Color.parseColor("#EE6130"));
            } else {
                statusText.clearAnimation();
                statusText.startAnimation(startAnimation);
                statusText.setText("Please place your phone on dashboard of the car and start driving.");
                statusText.setTextColor(Color.parseColor("#ffffff"));
                statusText.setBackgroundColor(Color.parseColor("#61E83E"));
            }
        } else {
            speedText.setText("Speed: " + ((int) speedKmh) + " kmph");
            // At exactly the moving-speed threshold, or at 120 km/h and above, the speed is out of
            // band and readings are marked with state 0.
            if ((speedKmh <= MyApp.getInstance().movingSpeed)
                    || (speedKmh >= 120)) {
                statusText.clearAnimation();
                statusText.startAnimation(startAnimation);
                statusText.setText("Drive between 5 - 120 kmph.");
                statusText.setBackgroundColor(Color.parseColor("#FFC300"));
                readingState = 0;
                statusText.setTextColor(Color.parseColor("#ffffff"));
            } else {
                // The first in-band fix before any recorded sensor event starts the stopwatch,
                // turns recording on and starts the duration loop.
                if (recordStartTime == 0L) {
                    timer.start();
                    isRecording = true;
                    timerHandler.postDelayed(timerTask, 0);
                }
                statusText.clearAnimation();
                statusText.setTextColor(Color.parseColor("#ffffff"));
                statusText.setText("Reading in progress, don't move your phone");
                statusText.setBackgroundColor(Color.parseColor("#61E83E"));
                readingState = 1;
            }
        }
        // A poor accuracy replaces the status text set above with a warning.
        if (gpsAccuracy <= MyApp.getInstance().accuracyMeters) {
            gpsText.setText("GPS: Good");
            gpsText.setTextColor(Color.parseColor("#3b6630"));
        } else {
            statusText.setText("GPS data may not be accurate");
            statusText.clearAnimation();
            statusText.setBackgroundColor(Color.parseColor("#FFC300"));
            gpsText.setText("GPS: Bad");
            gpsText.setTextColor(Color.RED);
        }
    }

    /**
     * Only accelerometer events count. On the 100th event the axis chosen by selectedAxis (1 = X,
     * 2 = Y, 3 = Z) is shown rounded to 2 places and tinted. The counter is then reset to 1 and
     * incremented in the same call, so the next display comes 99 events later.
     */
    private void updateSensorDisplay(SensorEvent event) {
        if (showSensorValues) {
            if (sensorValueView != null) {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    if (sensorEventCounter % 100 == 0) {
                        switch (MyApp.getInstance().selectedAxis) {
                            case 1:
                                sensorValueView.setText("X : " + Float.toString(roundDouble(event.values[0], 2)));
                                colorSensorValue(event.values[0]);
                                break;
                            case 2:
                                sensorValueView.setText("Y : " + Float.toString(roundDouble(event.values[1], 2)));
                                colorSensorValue(event.values[1]);
                                break;
                            case 3:
                                sensorValueView.setText("Z : " + Float.toString(roundDouble(event.values[2], 2)));
                                colorSensorValue(event.values[2]);
                                break;
                        }
                        sensorEventCounter = 1;
                    }
                }
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    sensorEventCounter++;
                }
            }
        }
    }

    /**
     * Passes the current tripId with completion flags and closes this screen, so back navigation
     * does not return to it.
     */
    public void openNextActivity(Class<?> nextActivity) {
        Intent intent = new Intent(this, nextActivity);
        intent.putExtra("tripId", tripId);
        intent.putExtra("isCompleted", 1);
        intent.putExtra("isNewTrip", true);
        startActivity(intent);
        finish();
    }

    /**
     * Checks at most one sample per 100 ms window. With samples at 0, 50 and 120 ms, the 50 ms
     * sample is ignored. A filtered |Z| of 3.0 or more counts as a bump, and the count is saved
     * with the segment and reset after it.
     */
    private void trackBumps(float[] values) {
        final long now = System.currentTimeMillis();
        if ((now - lastFilterTime) > 100) {
            lastFilterTime = now;
            lastAxisX = values[0];
            lastAxisY = values[1];
            absVerticalAccel = values[2];
            absVerticalAccel = Math.abs(absVerticalAccel);
            if (absVerticalAccel >= 3.0f) {
                bumpCount++;
            }
        }
    }

    /**
     * Goes through the float's decimal text, so 0.125f rounded to 2 places becomes 0.13.
     */
    public static Float roundFloat(int places, Float value) {
        BigDecimal bigDecimal = new BigDecimal(Float.toString(value));
        bigDecimal = bigDecimal.setScale(places,
                BigDecimal.ROUND_HALF_UP);
        return bigDecimal.floatValue();
    }

    /**
     * A trip with no completed 100 m segment is deleted, and with analysis the user returns home.
     * Otherwise the rating comes from maxAverage and the distance is stored in kilometres. For
     * example, 23 tenths is stored as "2.3".
     */
    private void finishTrip(boolean analysis) {
        if (distanceTenths == 0) {
            tripDb.deleteTripAndResults(tripId);
            if (analysis) {
                isRecording = false;
                stopSensing();
                openActivity(HomeActivity.class);
            }
        } else {
            RangeCalculator rangeCalculator = new RangeCalculator(280, 2000, 410, 2800);
            // The cast truncates the rating, so 412.7 becomes 412.
            Trip trip = rangeCalculator.computeTripRanges((int) maxAverage);
            goodScore = (int) (maxAverage / 3.0);
            Trip tripRecord = new Trip();
            tripRecord.setId(tripId);
            tripRecord.setGoodRange(trip.getGoodRange());
            tripRecord.setExcellentRange(trip.getGoodRange());
            tripRecord.setAvgRange(trip.getAvgRange());
            tripRecord.setBadRange(trip.getAvgRange());
            tripDb.updateTripRanges(tripRecord);
            tripDb.completeTrip(true, tripId, Float.toString(distanceTenths / 10.0f), elapsedTime);
            // Cleared after the trip is stored, so a later finishTrip with no new segment takes
            // the delete branch.
            distanceTenths = 0;
            timer.stop();
            timer.start();
            // Leaving for the analysis screen requires the analysis flag and both the location
            // client and the sensor manager; otherwise the trip is saved and the screen stays.
            if (analysis && (apiClient != null && sensorManager != null)) {
                isRecording = false;
                stopSensing();
                openNextActivity(TripAnalysisActivity.class);
            }
        }
    }

    public void openActivity(Class<?> nextActivity) {
        Intent intent = new Intent(this, nextActivity);
        startActivity(intent);
        finish();
    }

    /**
     * With live set to false the mode becomes "test"; with live set to true the previous mode is
     * kept. For a trip named T, the records are named T, then T_2, and so on. The chainage strings
     * must parse as integers, so "000" gives 0. The new tripId replaces the old one, so every
     * later segment record belongs to the new trip.
     */
    private void createTripRecord(String startKm, String startMt, boolean mAscending, boolean live, String deviceId, boolean offline, int vehicleType) {
        if (!live) {
            tripMode = "test";
        }
        Date tripDate = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String createdDate = simpleDateFormat.format(tripDate);
        String segmentName = tripSegment != 1 ? tripName + "_" + tripSegment : tripName;
        Trip trip = new Trip("", segmentName, "0", "00:00:00", createdDate, vehicleMake, vehicleModel, "Jordan", Integer.parseInt(startKm), Integer.parseInt(startMt), mAscending, goodScore, avgScore, badScore, excellentScore, live, tripMode, offline, vehicleType);
        tripId = tripDb.insertTrip(trip);
        tripSegment++;
    }

    public void processSensorEvent(SensorEvent event) {
        float axisValue = 0f;
        float[] values = new float[3];

        float value1;
        String latitude = latitudeText, longitude = longitudeText;
        System.arraycopy(event.values, 0, values, 0, event.values.length);
        // lowPassFilter returns its shared linearAccel array, so values refers to that array. It
        // is read fully before the next event overwrites it, and only scalars go into the
        // GpsReading.
        values = lowPassFilter(event.values);
        trackBumps(values);

        switch (MyApp.getInstance().selectedAxis) {
            case 1:
                axisValue = values[0];
                break;
            case 2:
                axisValue = values[1];
                break;
            case 3:
                axisValue = values[2];
                break;
        }
        // Rounded to 2 places and then put through the ±0.13 dead band. For example, -0.1234
        // becomes -0.12 and then 0.
        value1 = roundFloat(2, axisValue);
        // Factor of 0.13 below is applied to round off to 0 values between 0.13 and -0.13
        if (value1 > 0 && value1 <= 0.13f) {
            value1 = 0;
        } else if (value1 < 0 && value1 >= -0.13f) {
            value1 = 0;
        }

        if (minAccel > value1) {
            minAccel = value1;
        }
        if (maxAccel < value1) {
            maxAccel = value1;
        }
        // Magnitude of the filtered vector; (0.3, 0.4, 0) gives 0.5.
        double vectorLength = Math.sqrt((values[0] * values[0]) + (values[1] * values[1]) + (values[2] * values[2]));

        // The vector length carries the sign of the selected axis value.
        if (value1 < 0)
            vectorLength = vectorLength * -1;

        // Latitude, longitude, accuracy, speed and readingState come from the most recent
        // updateLocationUi call.
        GpsReading mSensorReading = new GpsReading(System.currentTimeMillis(), value1, vectorLength, readingState, speedKmh, latitude, longitude, gpsAccuracy);
        // Counted before execute, so a stop requested now still waits for this reading.
        submittedTasks++;
        ReadingTask mReadingTask = new ReadingTask(mSensorReading);
        mReadingTask.execute();
    }

    /**
     * Exponential smoothing tracks gravity, and the linear part is the raw value minus that
     * estimate. The same field array is returned on every call.
     */
    public float[] lowPassFilter(float[] input) {
        System.arraycopy(input, 0, rawAccel, 0, input.length);
        gravity[0] = (filterAlpha) * gravity[0] + (1.0f - filterAlpha) * rawAccel[0];
        gravity[1] = (filterAlpha) * gravity[1] + (1.0f - filterAlpha) * rawAccel[1];
        gravity[2] = (filterAlpha) * gravity[2] + (1.0f - filterAlpha) * rawAccel[2];
        linearAccel[0] = rawAccel[0] - gravity[0];
        linearAccel[1] = rawAccel[1] - gravity[1];
        linearAccel[2] = rawAccel[2] - gravity[2];
        return linearAccel;
    }

    private void saveRecord(SegmentRecord mRecord) {
        tripDb.insertBiResult(mRecord);
    }

    /**
     * doInBackground runs on a worker thread and writes the activity's segment fields.
     * onPostExecute runs on the main thread and handles the stop bookkeeping.
     */
    private class ReadingTask extends AsyncTask<Void, Void, Void> {
        GpsReading reading;

        public ReadingTask(GpsReading rd) {
            reading = rd;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            processReading();
            return null;
        }

        /**
         * Called when a segment reaches 100 m. samplesInSegment is at least 1 here, because
         * processReading counts the current reading first, so speeds of 30, 40 and 50 give a mean
         * of 40. The record stores the segment's start coordinates and this reading's coordinates
         * as its end.
         */
        private void resetSegment() {
            distanceTenths++;
            speedSumMeters = 0;
            distanceTotal = 0;
            displacement = 0;
            sampleCount = 0;
            invalidSampleCount = 0;
            speedSum = speedSum / samplesInSegment;
            samplesInSegment = 0;
            // chainageMt steps 0, 100 … 900 and then wraps, advancing chainageKm. Ten segments
            // add one to chainageKm, and the chainage reads e.g. "2/300".
            if (chainageMt == 900) {
                chainageMt = 0;
                chainageKm++;
            } else {
                chainageMt += 100;
            }
            String chainage = chainageKm + "/" + chainageMt;

            // averageRating still holds this segment's rating, because processReading sets it just
            // before calling here.
            if (Float.parseFloat(averageRating) > maxAverage) {
                maxAverage = Float.parseFloat(averageRating);
            }
            String format = "yyyy-MM-dd HH:mm:ss";

            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            Date date = new Date();
            String createdDate = dateFormat.format(date);

            SegmentRecord finishedRecord = new SegmentRecord(tripId, "AccelerometerZ", String.format("%.2f", Float.parseFloat(averageRating)), Float.toString(goodPercent), lastLatitude, reading.getLatitude(), lastLongitude, reading.getLongitude(), (int) speedSum, distanceTenths, chainage, bumpCount, createdDate);
            saveRecord(finishedRecord);
            bumpCount = 0;
            try {
                // The end point is overwritten after every segment, so it ends up as the address
                // of the last segment. A geocoding IOException is only logged, and the segment
                // record is already saved.
                String address = reverseGeocode(Double.parseDouble(reading.getLatitude()), Double.parseDouble(reading.getLongitude()));
                tripDb.setEndPoint(tripId, address);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        /**
         * A gap of more than 1000 ms only stores this reading's acceleration and time, and the
         * first reading always takes this path. A reading is counted invalid when its accuracy is
         * worse than the threshold, its accuracy is 0 or its speed category is 0.
         */
        private void processReading() {
            timeDelta = (reading.getTimestamp() - lastSampleTime);
            if (timeDelta > 1000) {
                acceleration = reading.getAcceleration();
                lastSampleTime = reading.getTimestamp();
                return;
            }
            sampleCount += 1;
            if (reading.getAccuracy() > MyApp.getInstance().accuracyMeters
                    || reading.getAccuracy() == 0
                    || reading.getSpeedCategory() == 0) {
                invalidSampleCount += 1;
            }
            // While displacement is still 0, each reading refreshes the segment's start
            // coordinates. On the first reading of a trip, the start point is also geocoded.
            if (displacement == 0) {
                lastLatitude = reading.getLatitude();
                lastLongitude = reading.getLongitude();
                if (isFirstGeocode) {
                    startLatitude = lastLatitude;
                    startLongitude = lastLongitude;
                    try {
                        String address = reverseGeocode(Double.parseDouble(startLatitude), Double.parseDouble(startLongitude));
                        String[] addressSplit = address.split(",");
                        // The trip name becomes the address text before the first comma, with
                        // slashes turned into dashes, so "A/B, C" gives "A-B".
                        tripDb.setTripName(tripId, addressSplit[0].replaceAll("/", "-"));
                        tripDb.setStartPoint(tripId, address);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    isFirstGeocode = false;
                }
            }
            // The velocity-like sum restarts whenever the previous reading's acceleration was
            // exactly 0.
            speedSumMeters = (acceleration != 0) ? speedSumMeters : 0;
            // For example, 10 readings with 2 invalid give 80.
            goodPercent = ((sampleCount - invalidSampleCount) / sampleCount) * 100;
            speedSumMeters = speedSumMeters
                    + (acceleration * (deviceCalibration / 1000));
            displacement = displacement
                    + (Math.abs(speedSumMeters) * deviceCalibration);
            // timeDelta is in ms and getSpeedKmh() is taken as km/h. For example, 100 ms at 36 km/h
            // gives 0.1 * (36 / 3.6) = 1 m.
            segmentDistance = (timeDelta / 1000) * (reading.getSpeedKmh() / 3.6);
            distanceTotal += segmentDistance;
            speedSum += reading.getSpeedKmh();
            samplesInSegment++;
            // Displacement per kilometre: a displacement of 5 over 50 m gives 5 / 0.05 = 100.
            // While distanceTotal is 0, the double division yields Infinity, or NaN if
            // displacement is also 0.
            averageRating = Double.toString(displacement / (distanceTotal / 1000));
            // The rating is captured before resetSegment clears the accumulators. The chart and
            // the distance label are updated on the main thread, and 23 tenths shows as "2.3".
            if (distanceTotal >= 100) {
                final float segmentRating = Float.parseFloat(averageRating);
                resetSegment();
                speedSum = 0;
                samplesInSegment = 0;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateChart(segmentRating);
                        distanceText.setText((distanceTenths / 10) + "." + (distanceTenths % 10));
                    }
                });
            }

            // Stored last, so the next reading's timeDelta and integration step refer to this one.
            lastSampleTime = reading.getTimestamp();
            acceleration = reading.getAcceleration();

        }

        @Override
        protected void onPostExecute(Void result) {
            // Counted on the main thread. When a stop is pending and this was the last queued
            // reading, the trip is finished here.
            completedTasks++;
            if (stopPending) {
                if (submittedTasks == completedTasks) {
                    // start stop action after all pending readings have been processed
                    finishTrip(true);
                    if (progressDialog != null) progressDialog.dismiss();
                }
            }
            super.onPostExecute(result);
        }

    }

    private String reverseGeocode(Double latitude, Double longitude) throws IOException {
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(this, Locale.getDefault());
        addresses = geocoder.getFromLocation(latitude, longitude, 1);
        String address = "";
        if (addresses != null && addresses.size() > 0) {
            int addressSize = 1;
            if (addresses.get(0).getMaxAddressLineIndex() < 1) {
                addressSize = addresses.get(0).getMaxAddressLineIndex();
            }
            for (int i = 0; i <= addressSize; i++) {
                if (address.equalsIgnoreCase("")) {
                    address = addresses.get(0).getAddressLine(i);
                } else {
                    address = address + ", " + addresses.get(0).getAddressLine(i);

                }
            }

        }
        return address;
    }
}
