/*
 * Runs as a foreground service that records a road-roughness trip: it creates a trip row when
 * created, takes fused location fixes and accelerometer events, and while recording turns each
 * accelerometer event into a reading. A background task processes each reading. It builds up a
 * roughness value over each 100 m segment, then stores the segment, broadcasts a graph update and
 * reverse-geocodes its end point. Location fixes supply the speed, GPS accuracy and coordinates
 * attached to each reading, and they can switch recording on automatically. A stop, whether from
 * the notification action or from a bound client calling stopTracking, waits until tasksStarted
 * equals tasksFinished. Only then does stopRecording finalize the trip, or delete it if no segment
 * was recorded.
 */
package com.lanrino.roadbouncesocial.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.valrobex.db.TripDatabase;
import app.model.GpsReading;
import app.model.SegmentRecord;
import app.model.Trip;
import app.util.AppUtils;
import app.util.CountryUnits;
import app.util.RangeCalculator;

import com.lanrino.roadbouncesocial.R;
import com.lanrino.roadbouncesocial.ui.MyApp;
import com.lanrino.roadbouncesocial.ui.TestActivity;
import com.lanrino.roadbouncesocial.ui.TripAnalysisActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TripService extends Service implements CountryUnits,
		SensorEventListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		com.google.android.gms.location.LocationListener, LocationListener {

	/**
	 * Sum of sample speeds in km/h over the current segment; finishSegment turns it into the
	 * segment's average speed.
	 */
	private float speedSum;

	/**
	 * Returned by onBind, so bound clients can reach this running instance to call stopTracking
	 * and the setters or read the public fields.
	 */
	public class LocalBinder extends Binder {
		public TripService getService() {
			// Return this instance so clients can call public methods
			return TripService.this;
		}
	}

	private NotificationManager notificationManager;

	android.location.Location lastLocation;

	String TAG = TripService.class.getSimpleName();

	private String driverId;
	private Context context;

	int goodRange;
	int avgRange;
	int badRange;
	int excellentRange;

	private boolean autoStart;
	/**
	 * Chooses whether finishSegment steps the chainage up or down by 100 m.
	 */
	private boolean increasing = true;
	private String tripName;
	private String tripSource;
	/**
	 * Lowest and highest acceleration seen after the dead zone in processAccelerometer.
	 */
	private float minAccel = 0, maxAccel = 0;
	private int tripNumber = 1;

	public String tripId;

	private float speedKmh;

	private double segmentDistance;

	private long startTimeMillis;
	private String vehicleModel;
	private String osVersion;
	private String vehicleType;
	public boolean tripRecording = false;
	private int roadType;
	private double speedFactor;
	/**
	 * Zero means recording has not yet handled a sensor event; handleLocation keeps broadcasting
	 * StartTrip until the first recorded event sets it.
	 */
	private long tripStartCalendar = 0;

	private float[] gravity;
	private float[] geomagnetic;
	/**
	 * Weight the low-pass filter gives to the previous smoothed value; the new reading gets 1 -
	 * filterAlpha.
	 */
	private float filterAlpha = 0.8f;
	private int potholeCount;
	private boolean alertFlag;
	private float accuracy;

	// The current location
	Location currentLocation;

	// Location update intervals in milliseconds
	private static long UPDATE_INTERVAL = 1000;
	private static long FATEST_INTERVAL = 100;

	private LocationRequest locationRequest;
	private GoogleApiClient apiClient;
	private boolean locationEnabled = true;

	/**
	 * Stays 0 until the first fix arrives, so getCurrentLocation returns null before then.
	 */
	private long lastLocationTime = 0;
	/**
	 * Per-segment state: accumulatedZDistance sums the roughness contributions,
	 * accumulatedDistanceZ sums metres travelled, lastAcceleration is the previous sample's value,
	 * and elapsedMs is the gap between samples.
	 */
	private double accumulatedZDistance, lastAcceleration, accumulatedDistanceZ,
			elapsedMs;
	/**
	 * Counts for the share of samples taken with good GPS accuracy and speed; finishSegment resets
	 * both counts.
	 */
	private float sampleCount = 0, badSampleCount = 0, goodPercent = 0;

	private SensorManager sensorManager;
	Sensor accelerometer;
	private int chainageMt;
	/**
	 * Chainage is kept as whole kilometres plus metres in 100 m steps, so the metres value runs
	 * from 0 to 900.
	 */
	private int chainageKm;
	public boolean shaking;
	/**
	 * Counts tilted sensor events; finishSegment resets it.
	 */
	private int shakeCount;
	private String longitudeText = "", latitudeText = "";
	private String startLatitude = "0", startLongitude = "0";
	private long tripStartElapsed = 0;

	private int segmentCount = 0;


	private int sampleWindowCount = 0;
	/**
	 * Starts at 0 so the first sample's gap exceeds 1000 ms, which only seeds the baseline.
	 */
	private Long lastSampleTime = 0l;

	// values for lowpass filter
	private float[] smoothedValues = { 9.8f, 9.8f,9.8f};
	/**
	 * Returned by lowPassFilter itself, so the next call overwrites what the caller holds.
	 */
	private float[] deltaValues = { 0, 0, 0 };
	private float[] rawValues = { 0, 0, 0 };
	private ProgressDialog progressDialog;
	/**
	 * 1 when the speed is strictly between 5 and 120 km/h, otherwise 0; a 0 marks the sample as
	 * bad.
	 */
	private int speedCategory;
	androidx.appcompat.app.AlertDialog warningDialog;
	private String latText = "";
	private String lngText = "";
	/**
	 * When true, a fix at 5 km/h or more switches recording on.
	 */
	public boolean allowAutoStart = false;
	/**
	 * Largest segment roughness value of the trip; it feeds RangeCalculator when the trip is saved
	 * and stopped.
	 */
	private float maxZValue;

	private final IBinder binder = new LocalBinder();

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	/**
	 * connect() in onCreate is asynchronous, so this callback is where location updates usually
	 * begin; locationRequest is built before connect(), so it is set by then.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		// Once connected with Google API, get the location.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// Only the permission is checked here; the last known location can still be null.
			currentLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
		}
		if (locationRequest != null) {
			requestLocationUpdates();
		}
	}

	/**
	 * Without fine-location permission this does nothing; onStartCommand calls it again later.
	 */
	protected void requestLocationUpdates() {

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
		}
	}

	public int getSegmentCount() {
		return segmentCount;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Returns a location only if a fix arrived within the last 10 s. For example, with a fix 12 s
	 * old it returns null and also switches recording off.
	 */
	public Location getCurrentLocation() {

		long differenceInMs = System.currentTimeMillis() - lastLocationTime;
		if (differenceInMs > 10000) {
			lastLocation = null;
			tripRecording = false;
		} else {
			lastLocation = currentLocation;
		}
		return lastLocation;
	}

	/**
	 * Returns the angle in degrees between the gravity vector and the device z axis. Lying flat
	 * gives z/norm = 1 and 0°; z = 8.49 of 9.8 gives acos(0.866), which is 30°.
	 */
	private int computeAngle(SensorEvent event) {
		float[] vG = event.values.clone();
		// An all-zero reading makes the norm 0 and the components NaN; Math.round(NaN) gives 0, so
		// that event counts as not tilted.
		double norm_Of_g = Math.sqrt(vG[0] * vG[0] + vG[1] * vG[1] + vG[2]
									 * vG[2]);
		// Normalize the accelerometer vector
		vG[0] = vG[0] / (float) norm_Of_g;
		vG[1] = vG[1] / (float) norm_Of_g;
		vG[2] = vG[2] / (float) norm_Of_g;

		double inclination = java.lang.Math.toDegrees(java.lang.Math
													  .acos(vG[0]));
		double roll = java.lang.Math.toDegrees(java.lang.Math.acos(vG[0]));
		double pitch = java.lang.Math.toDegrees(java.lang.Math.acos(vG[1]));
		double yaw = java.lang.Math.toDegrees(java.lang.Math.acos(vG[2]));

		return (int) Math.round(yaw);
	}

	/**
	 * Skips the call while the client is not connected.
	 */
	protected void removeLocationUpdates() {
		if (apiClient != null && apiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
		}
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		// Only the accelerometer is registered, at the fastest rate, so sensor events arrive from
		// creation on, even before recording starts.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(this, accelerometer,
				SensorManager.SENSOR_DELAY_FASTEST);

		stopPending = false;
		tripRepository = new TripDatabase(this);
		// With the default of 0, both bAccum and accumulatedZDistance stay 0 in
		// calculateBIForZAxis.
		speedFactor = (float) AppUtils.loadFromPrefs(this, "variationOnDevice", ValueKind.FLOAT, 0.0f);

		((Float) AppUtils.loadFromPrefs(this, "NoiseReductionFactor", ValueKind.FLOAT, 0.0f)).floatValue();

		// lastLocationTime is still 0 here, so this always clears tripRecording and returns null.
		getCurrentLocation();
		// The trip row is inserted before any location or sensor data exists, so tripId is set for
		// every later write.
		startNewTrip();
		if (apiClient == null) {
			GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(this);
			apiClientBuilder.addConnectionCallbacks(this);
			apiClientBuilder.addOnConnectionFailedListener(this);
			apiClientBuilder.addApi(LocationServices.API);
			this.apiClient = apiClientBuilder.build();
		}

		locationRequest = new LocationRequest();
		locationRequest.setInterval(UPDATE_INTERVAL);
		locationRequest.setFastestInterval(FATEST_INTERVAL);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setMaxWaitTime(2000L);

		// Connection finishes asynchronously, so the isConnected check below is normally false and
		// onConnected requests the updates.
		apiClient.connect();

		if (apiClient != null && apiClient.isConnected()) {
			requestLocationUpdates();
		}

		// Shown as the notification's timestamp.
		startTimeMillis = System.currentTimeMillis();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (apiClient != null && apiClient.isConnected()) {
			apiClient.disconnect();   // Disconnect from API when not in use.
			Log.d(TAG, "GoogleApiClient Disconnect");
		}
		// Runs even when the client was never connected.
		AppUtils.saveToPrefs(MyApp.getAppContext(), false, "IsTripServiceRunning");
		Log.d(TAG, "Service Destroyed");
	}

	@Override
	public void onLocationChanged(android.location.Location location) {
		if (location == null) return;
		currentLocation = location;
		handleLocation(location);
		// Set after handleLocation, so getCurrentLocation treats this fix as fresh for the next 10
		// s.
		lastLocationTime = System.currentTimeMillis();

	}

	@Override
	public void onProviderDisabled(String s) {
		// Tells receivers the location provider was turned off.
		Intent intent = new Intent("LocationMode");
		sendBroadcast(intent);
	}

	@Override
	public void onProviderEnabled(String s) {

	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {

	}

	@Override
	public void onRebind(Intent intent) {
		Log.d(TAG, "onRebind: " + intent.toString());
		super.onRebind(intent);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The tilt check runs before the recording check, so shakeCount keeps rising while the
		// trip is not recording.
		if (computeAngle(event) >= 30) {
			shakeCount++;
			// The exact match raises alertFlag once per count; the next finished segment then
			// stores 9999 as its value.
			if (shakeCount == 1000) {
				alertFlag = true;
			}
			if (!shaking) {
				shaking = true;
			}
		} else {
			if (warningDialog != null) {
				warningDialog.dismiss();
			}
			shaking = false;
		}
		// Below this point only events during recording are handled.
		if (!tripRecording || !locationEnabled) return;

		// Marks the trip start on the first recorded event, with both wall-clock and
		// elapsed-realtime values; broadcastGraphUpdate sends the elapsed one.
		if (tripStartCalendar == 0) {
			tripStartCalendar = Calendar.getInstance().getTimeInMillis();
			tripStartElapsed = SystemClock.elapsedRealtime();
		}

		// Only accelerometer events reach processAccelerometer; the magnetometer branch only
		// stores its values.
		switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				gravity = event.values.clone();
				processAccelerometer(event);
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				geomagnetic = event.values.clone();
				break;
			default:
				return;
		}
		// Compute the orientation once both accelerometer and magnetometer readings exist
		if (gravity != null && geomagnetic != null) {
			updateOrientation();
		}
	}

	private void updateOrientation() {
		float[] rotation = new float[9];
		SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic);
		// Transform rotation matrix to adjust to the device's current rotation
		float[] outR = new float[9];
		SensorManager.remapCoordinateSystem(rotation,
				SensorManager.AXIS_X,
				SensorManager.AXIS_Z, outR);

		// Calculate the device's current orientation using the
		// remapped rotation matrix
		float values[] = new float[3];
		SensorManager.getOrientation(outR, values);

		// Convert the orientation angles to degrees
		for (int i = 0; i < values.length; i++) {
			Double degrees = (values[i] * 180) / Math.PI;
			values[i] = degrees.floatValue();
		}

		if (values[1] > 45 && values[1] < 90) {
		} else if (values[1] < 45) {
		} else if (values[1] > 0 || values[1] == 0) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand : " + intent);
		// The notification's stop action re-delivers to this method with ACTION_STOP_SERVICE. A
		// service the system recreates gets a null intent.
		if (intent != null && ACTION_STOP_SERVICE.equalsIgnoreCase(intent.getAction())) {
			Log.d(TAG, "called to cancel service");
			stopForeground(true);
			getNotificationManager().cancel(REQUEST_CODE_PENDING_INTENT);
			stopTracking();
			// The stop action ends here without rebuilding the notification, and START_NOT_STICKY
			// keeps the system from recreating the service.
			return START_NOT_STICKY;
		} else if (apiClient.isConnected()) {
			// The client may have connected before location was allowed, and onConnected then
			// asked for no updates.
			requestLocationUpdates();
		}
		// open TestActivity if user selects the notification
		final Intent appIntent = new Intent(getApplicationContext(), TestActivity.class);
		appIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		appIntent.setAction(ACTION_OPEN_TRIP_FRAGMENT);

		PendingIntent openIntent = PendingIntent.getActivity(this, 0, appIntent, 0);

		Intent stopServiceIntent = new Intent(this, TripService.class);
		stopServiceIntent.setAction(ACTION_STOP_SERVICE);

		// FLAG_CANCEL_CURRENT replaces any earlier stop intent with this one.
		PendingIntent closeServiceIntent = PendingIntent.getService(this, 0, stopServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On Android O and later the channel must exist before startForeground posts a
			// notification on it.
			getNotificationManager().createNotificationChannel(MyApp.getMapScanningChannel());
		}
		// Request code 9 also serves as the notification id that the stop paths cancel.
		startForeground(REQUEST_CODE_PENDING_INTENT, buildNotification(openIntent, closeServiceIntent));

		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		Log.d(TAG, "onTaskRemoved: ");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind: " + intent.toString());
		return super.onUnbind(intent);
	}


	private NotificationManager getNotificationManager() {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}

		return notificationManager;
	}

	/**
	 * Names the trip after the current epoch milliseconds and resets the chainage to 0/0 before
	 * inserting the row.
	 */
	private void startNewTrip() {
		tripName = "" + new Date().getTime();
		chainageKm = 0;
		chainageMt = 0;
		if (tripName.isEmpty()) {
			Toast.makeText(context, "Please enter trip name.",
					Toast.LENGTH_SHORT).show();
		} else {
			createTrip("" + chainageKm, "" + chainageMt, true, false,
					driverId, autoStart, roadType);
		}
	}

	/**
	 * Removes both location updates and the accelerometer listener, so processAccelerometer queues
	 * no further tasks.
	 */
	private void unregisterSensors() {
		removeLocationUpdates();
		this.sensorManager.unregisterListener(this);
	}

	/**
	 * Called for every saved segment; the distance stored is segments / 10 km, so 25 segments of
	 * 100 m store 2.5.
	 */
	private void saveTripSummary() {
		RangeCalculator rangeCalculator = new RangeCalculator(280, 2000, 410, 2800);
		Trip tripRanges = rangeCalculator.computeTripRanges((int) (maxZValue));
		tripRanges.setId(tripId);
		tripRepository.updateTripRanges(tripRanges);
		tripRepository.completeTrip(true, tripId, Float.toString((float) segmentCount / 10), tripDuration);
	}

	/**
	 * Set by stopTracking when queued tasks remain; the last onPostExecute then calls
	 * stopRecording.
	 */
	boolean stopPending;

	/**
	 * When recording with BiCalculationTasks still queued, the stop is deferred: stopPending is
	 * set and the last finishing BiCalculationTask calls stopRecording.
	 */
	public void stopTracking() {
		// Sensors go first, so no new BiCalculationTask can be queued after this point.
		unregisterSensors();
		if (!tripRecording) {
			stopRecording(true);
		} else {
			tripRecording = false;
			stopPending = true;
			// Copies the duration a client set through setTripDuration, before the stop may be
			// deferred.
			MyApp.getInstance().tripDuration = tripDuration;
			// With no task queued, none is left to finish the stop.
			if (tasksStarted == tasksFinished) {
				stopRecording(true);
			}
		}
	}

	public void setSegmentCount(int segmentCount) {
		this.segmentCount = segmentCount;
	}

	/**
	 * completeTrip stores this string; it stays null unless a client sets it.
	 */
	public void setTripDuration(String tripDuration) {
		this.tripDuration = tripDuration;
	}

	/**
	 * Android O and later need a channel-bound builder; older versions use NotificationCompat with
	 * an explicit priority. Both versions give an ongoing notification that opens the app and has
	 * a Stop action.
	 */
	private Notification buildNotification(PendingIntent openIntent, PendingIntent closeServiceIntent) {
		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID_STRING)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.scanning_notification))
					.setStyle(new Notification.BigTextStyle()
							.bigText(getString(R.string.scanning_notification)))
					.setSmallIcon(R.drawable.ic_notification_launcher)
					.setShowWhen(true)
					.setWhen(startTimeMillis)
					.setOngoing(true)
					.setContentIntent(openIntent)
					.addAction(new Notification.Action.Builder(null, "Stop", closeServiceIntent).build())
					.build();

		} else {
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
			notificationBuilder.setContentTitle(getString(R.string.app_name));
			notificationBuilder.setContentText(getString(R.string.scanning_notification));
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.bigText(getString(R.string.scanning_notification));
			notificationBuilder.setStyle(bigTextStyle);
			notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
			notificationBuilder.setSmallIcon(R.drawable.ic_notification_launcher);
			notificationBuilder.setContentIntent(openIntent);
			notificationBuilder.addAction(0, "Stop", closeServiceIntent);
			notificationBuilder.setShowWhen(true);
			notificationBuilder.setWhen(startTimeMillis);
			notificationBuilder.setOngoing(true);
			notification = notificationBuilder.build();
		}
		return notification;
	}

	/**
	 * Stores coordinates, accuracy and speed for the next accelerometer readings, and broadcasts
	 * the position to receivers.
	 */
	private void handleLocation(Location location) {
		latText = Double.toString(location.getLatitude());
		lngText = Double.toString(location.getLongitude());
		Intent intent = new Intent("CurrentLocation");
		intent.putExtra("Latitude", location.getLatitude());
		intent.putExtra("Longitude", location.getLongitude());
		sendBroadcast(intent);
		accuracy = location.getAccuracy();
		Log.d(TAG, "Accuracy = " + accuracy);
		// Location speed is in m/s, so 10 m/s becomes 36 km/h.
		speedKmh = (float) (location.getSpeed() * 3.6);
		// For example, 5 km/h and 120 km/h give category 0, while 50 km/h gives 1.
		if (speedKmh <= 5 || speedKmh >= 120) {
			speedCategory = 0;
		} else {
			speedCategory= 1;
		}
		if (speedKmh >= 5) {
			if (allowAutoStart) {
			tripRecording = true;
				// Stays true until the first recorded sensor event sets tripStartCalendar, so
				// StartTrip can be broadcast more than once.
				if (tripStartCalendar == 0) {
					tripRecording = true;
					Intent intent1 = new Intent("StartTrip");
					sendBroadcast(intent1);

				}
			}
		}


	}

	private TripDatabase tripRepository;
	/**
	 * Segment length in metres; calculateBIForZAxis closes a segment once this distance is
	 * reached.
	 */
	private static final int RECORD_EVERY_METER = 100;

	private static final String ACTION_STOP_SERVICE = "com.lanrino.roadbouncesocial.service.STOP_SERVICE";
	private static final String ACTION_OPEN_TRIP_FRAGMENT = "Notification";
	private static final String NOTIFICATION_CHANNEL_ID_STRING = "com.lanrino.roadbouncesocial.MAPSCANNINGSERVICE";
	/**
	 * Used as the foreground notification id and as the id cancelled when stopping.
	 */
	private static final int REQUEST_CODE_PENDING_INTENT = 9;

	/**
	 * Filters one accelerometer event, keeps the axis chosen in MyApp, and queues a task that adds
	 * it to the current segment.
	 */
	public void processAccelerometer(SensorEvent event) {

		float filteredValues [] = lowPassFilter(event.values);
		// 1, 2 and 3 select x, y and z; any other value yields 0.
		int filterBy = MyApp.getInstance().selectedAxis;
		float filteredValue = 0;
		switch (filterBy) {
			case 1:
				filteredValue = filteredValues[0];
				break;
			case 2:
				filteredValue = filteredValues[1];
				break;
			case 3:
				filteredValue = filteredValues[2];
				break;
			default:
				filteredValue = 0;
		}
		// For example, 0.125 rounds to 0.13, which is not above 0.13 and so becomes 0; 0.135
		// rounds to 0.14 and is kept.
		filteredValue = roundValue(2, (filteredValue));

		// Values within +/-0.13 are treated as noise
		float finalValue = filteredValue > 0 ? (filteredValue > 0.13f ? filteredValue : 0) : (filteredValue < -0.13f ? filteredValue : 0);

		if (minAccel > finalValue) {
			minAccel = finalValue;
		}
		if (maxAccel < finalValue) {
			maxAccel = finalValue;
		}

		// Magnitude of the filtered vector, signed to match the chosen axis value; a zero axis
		// value leaves it positive.
		double totalPower = Math.sqrt(filteredValues[0]*filteredValues[0] + filteredValues[1]*filteredValues[1] + filteredValues[2]*filteredValues[2]);
		if (finalValue < 0) {
			totalPower *= -1.0f;
		}
		GpsReading gpsReading = new GpsReading(System.currentTimeMillis(), finalValue , totalPower, speedCategory, speedKmh, latText, lngText, accuracy);
		// Counted before execute so stopTracking and onPostExecute can tell when every queued task
		// has finished.
		tasksStarted++;
		// execute() uses AsyncTask's default serial executor, so readings are processed one at a
		// time in the order they were queued.
		new BiCalculationTask(gpsReading).execute();
	}

	/**
	 * Rounds half-up through the decimal string form of the float, so 0.125 becomes 0.13 rather
	 * than depending on binary rounding.
	 */
	public static Float roundValue(int places, Float value) {
		BigDecimal bigDecimal = new BigDecimal(Float.toString(value));
		bigDecimal = bigDecimal.setScale(places, BigDecimal.ROUND_HALF_UP);
		return bigDecimal.floatValue();
	}


	/**
	 * Low-pass filter: smooths the gravity component and returns the raw
	 * values with that component removed. A smaller filterAlpha means less
	 * smoothing.
	 */
	public float[] lowPassFilter(float[] currentValues) {
		// Copies the input into rawValues; inputs longer than three values would throw.
		System.arraycopy(currentValues, 0, rawValues, 0, currentValues.length);

		// For example, with a smoothed z of 9.8 and a raw z of 10.8, smoothed becomes 7.84 + 2.16
		// = 10.0 and the delta is 0.8.
		smoothedValues[0] = filterAlpha * smoothedValues[0] + (1 - filterAlpha) * rawValues[0];
		smoothedValues[1] = filterAlpha * smoothedValues[1] + (1 - filterAlpha) * rawValues[1];
		smoothedValues[2] = filterAlpha * smoothedValues[2] + (1 - filterAlpha) * rawValues[2];

		deltaValues[0] = rawValues[0] - smoothedValues[0];
		deltaValues[1] = rawValues[1] - smoothedValues[1];
		deltaValues[2] = rawValues[2] - smoothedValues[2];

		return deltaValues;
	}



	/**
	 * Sends the segment value, its start and end coordinates and the trip start time to the graph
	 * receivers.
	 */
	private void broadcastGraphUpdate(String zValue, String startLat, String startLong, String endLat, String endLong) {

		Intent intent = new Intent();
		intent.putExtra("tripStartTime", tripStartElapsed);
		intent.putExtra("biValue", zValue);
		intent.putExtra("startLat", startLat);
		intent.putExtra("startLong", startLong);
		intent.putExtra("endLat", endLat);
		intent.putExtra("endLong", endLong);
		intent.setAction("UpdateGraph");
		sendBroadcast(intent);
	}


	/**
	 * Refreshes the trip's ranges and distance before inserting the segment row.
	 */
	private void saveSample(SegmentRecord segmentRecord) {

		saveTripSummary();
		tripRepository.insertBiResult(segmentRecord);

	}

	private String tripDuration;
	/**
	 * Cleared after the first segment start is handled, so only the first start point names the
	 * trip.
	 */
	private boolean firstIteration = true;

	/**
	 * Running acceleration term inside a segment; it restarts at 0 after any sample whose previous
	 * acceleration was 0.
	 */
	private double bAccum = 0;
	public String zValueText = "";

	/**
	 * With no segments the trip and its results are deleted and the service stops. Otherwise the
	 * ranges and distance are saved before the service stops and broadcasts the trip id.
	 */
	private void stopRecording(boolean openTripAnalysis) {
		Log.d(TAG, "stopRecording: countBIZ : " + segmentCount);
		if (segmentCount == 0) {
			tripRepository.deleteTripAndResults(tripId);
			tripRecording = false;
			unregisterSensors();
			stopService();
			return;
		}
		// Marks in preferences that the trip was stopped, and does so only for trips that have
		// segments.
		AppUtils.saveToPrefs(MyApp.getAppContext(), true, "IsTripStopped");
		RangeCalculator rangeCalculator = new RangeCalculator(280, 2000, 410, 2800);
		Trip tripRanges = rangeCalculator.computeTripRanges((int) (maxZValue));
		// For example, a maximum of 900 gives a good range of 300.
		goodRange = (int) (maxZValue / 3.0);

		Trip updateTrip = new Trip();
		updateTrip.setId(tripId);
		updateTrip.setGoodRange(tripRanges.getGoodRange());
		updateTrip.setExcellentRange(tripRanges.getGoodRange());
		updateTrip.setAvgRange(tripRanges.getAvgRange());
		updateTrip.setBadRange(tripRanges.getAvgRange());
		tripRepository.updateTripRanges(updateTrip);

		// Segments are 100 m each, so dividing by 10 gives kilometres.
		MyApp.getInstance().logEvent("TripService", "Trip Distance", "" + Float.toString(((float) segmentCount / 10)), "Trip_Distance");

		Log.d(TAG, "stopRecording: tripTimeDuration : " + tripDuration);
		tripRepository.completeTrip(true, tripId, Float.toString((float) segmentCount / 10), tripDuration);
		// Reset after completeTrip has used the count.
		segmentCount = 0;
		if (openTripAnalysis && apiClient != null) {
			if (sensorManager != null) {
				this.tripRecording = false;
				unregisterSensors();
				stopAndOpen(TripAnalysisActivity.class);
			}
		}
	}
	/**
	 * Broadcasts NoBi so receivers know no trip was kept, then removes the notification and stops.
	 */
	public void stopService() {
		Intent intent = new Intent("NoBi");
		sendBroadcast(intent);
		stopForeground(true);
		getNotificationManager().cancel(REQUEST_CODE_PENDING_INTENT);
		stopSelf();
	}

	/**
	 * Broadcasts TripWithBI with the trip id after stopping, so receivers can show the analysis.
	 */
	public void stopAndOpen(Class<?> fragment) {
		stopForeground(true);
		getNotificationManager().cancel(REQUEST_CODE_PENDING_INTENT);
		stopSelf();
		Intent intent1 = new Intent("TripWithBI").putExtra("tripId", tripId);
		sendBroadcast(intent1);

	}

	/**
	 * Builds and inserts the trip row and publishes its id to MyApp; the chainage arrives as
	 * strings and is parsed back to ints.
	 */
	private void createTrip(String chainageKm, String chainageMt,
							boolean increasing, boolean importTrip, String driverId,
							boolean autoStart, int roadType) {

		if (!importTrip) {
			tripSource = "test";
		}

		Date now = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String startDate = formatter.format(now);
		// After the first call, later calls add a suffix, for example "<name>_2" for the second
		// trip.
		String name = (tripNumber != 1) ? tripName + "_" + tripNumber
				: tripName;
		String time = "00:00:00";
		Trip trip = new Trip("", name, "0", time, startDate, vehicleModel,
				osVersion, vehicleType, Integer.parseInt(chainageKm),
				Integer.parseInt(chainageMt), increasing, goodRange, avgRange,
				this.badRange, excellentRange, importTrip, tripSource, autoStart,
				roadType);
		tripId = tripRepository.insertTrip(trip);
		MyApp.getInstance().currentTripId = tripId;
		Log.d(TAG, "createTripAndSaveInDB: Trip Count :" + tripId);
		tripNumber++;
	}

	/**
	 * Represents an asynchronous background task used to save a BI calculation
	 * result in background.
	 */
	private class BiCalculationTask extends AsyncTask<Void, Void, Void> {
		GpsReading sample;

		public BiCalculationTask(GpsReading sample) {
			this.sample = sample;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on the background thread, updating the service's segment fields directly.
			calculateBIForZAxis();
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Adds one reading to the segment: it weights the previous acceleration by speedFactor and
		 * measures distance from the time gap and speed. Once 100 m is reached it closes the
		 * segment.
		 */
		private void calculateBIForZAxis() {
			elapsedMs = sample.getTimestamp() - lastSampleTime;
			// A gap over 1 s, such as the first reading or one after a pause, only resets the
			// baseline and adds nothing to the segment.
			if (elapsedMs > 1000) {
				lastAcceleration = sample.getAcceleration();
				lastSampleTime = sample.getTimestamp();
				return;
			}
			sampleCount++;
			// A sample is bad if its accuracy is worse than the configured limit, its accuracy is
			// exactly 0, or its speed category is 0.
			if (sample.getAccuracy() > MyApp.getInstance().accuracyMeters || sample.getAccuracy() == 0 || (sample.getSpeedCategory() == 0)) {
				badSampleCount++;
			}
			// While nothing has accumulated, the segment start keeps following the latest sample's
			// coordinates.
			if (accumulatedZDistance == 0d) {
				latitudeText = sample.getLatitude();
				longitudeText = sample.getLongitude();
				if (firstIteration) {
					startLatitude = latitudeText;
					startLongitude = longitudeText;
					try {
						// Names the trip after the first comma-separated part of the start
						// address, with slashes turned into dashes and quotes removed.
						String address = reverseGeocode(Double.parseDouble(startLatitude), Double.parseDouble(startLongitude));
						String[] arr = address.split(",");
						String str = arr[0];
						String tripName = str.replaceAll("/", "-");
						tripName = tripName.replaceAll("\"", "");
						tripRepository.setTripName(tripId, tripName);
						tripRepository.setStartPoint(tripId, address);
					} catch (IOException e) {
						e.printStackTrace();
					}
					firstIteration = false;
				}
			}
			// Applies the rule that bAccum restarts at 0 after a sample with zero previous
			// acceleration.
			bAccum = ((lastAcceleration != 0) ? bAccum : 0.0);
			goodPercent = ((sampleCount - badSampleCount) / (float) sampleCount) * 100;
			bAccum += lastAcceleration * (speedFactor / 1000d);
			accumulatedZDistance += Math.abs(bAccum) * speedFactor;
			// Metres covered since the previous sample; for example, a 20 ms gap at 36 km/h adds
			// 0.02 × 10 = 0.2 m, so a segment takes about 500 samples.
			segmentDistance = (elapsedMs / 1000.0) * (sample.getSpeedKmh() / 3.6);
			accumulatedDistanceZ += segmentDistance;
			speedSum += sample.getSpeedKmh();
			sampleWindowCount++;
			// Roughness per kilometre so far; if no distance has built up, the double division
			// gives NaN or Infinity rather than throwing.
			zValueText = Double.toString(accumulatedZDistance / (accumulatedDistanceZ / 1000));
			if (accumulatedDistanceZ >= RECORD_EVERY_METER) {
				Log.d(TAG, "CalculateBIForZAxis: accumulatedHDistanceZ ------:" + accumulatedDistanceZ);
				finishSegment();
				// The window sums are cleared only after finishSegment has turned them into the
				// average speed.
				speedSum = 0;
				sampleWindowCount = 0;
			}
			lastSampleTime = sample.getTimestamp();
			lastAcceleration = sample.getAcceleration();
		}

		/**
		 * Closes a 100 m segment: it resets the accumulators, advances the chainage, updates the
		 * trip maximum, saves and broadcasts the segment, and stores its end address.
		 */
		private void finishSegment() {
			segmentCount++;
			setSegmentCount(segmentCount);
			MyApp.getInstance().segmentCount = segmentCount;
			bAccum = 0;
			accumulatedDistanceZ = 0;
			accumulatedZDistance = 0;
			sampleCount = 0;
			badSampleCount = 0;
			// sampleWindowCount is at least 1 here, because calculateBIForZAxis increments it
			// before calling this method.
			speedSum = speedSum / sampleWindowCount;
			sampleWindowCount = 0;
			// For example, going up 0/900 becomes 1/0, and going down 1/0 becomes 0/900.
			if (increasing) {
				if (chainageMt != 900) {
					chainageMt += 100;
				} else {
					chainageMt = 0;
					chainageKm += 1;
				}
			} else {
				if (chainageMt == 0) {
					chainageKm -= 1;
					chainageMt = 900;
				} else {
					chainageMt -= 100;
				}
			}
			String chainage = chainageKm + "/" + chainageMt;
			if (Float.parseFloat(zValueText) > maxZValue) {
				maxZValue = Float.parseFloat(zValueText);
				MyApp.getInstance().maxBiValue = maxZValue;
			}
			Date now = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String segmentDate = formatter.format(now);
			SegmentRecord segmentRecord;
			// After 1000 tilted events in this segment the value is stored as 9999 instead of the
			// computed roughness.
			if(alertFlag){
				 segmentRecord = new SegmentRecord(tripId, "AccelerometerZ", "9999", Float.toString(goodPercent), latitudeText, sample.getLatitude(), longitudeText, sample.getLongitude(), (int) speedSum, segmentCount, chainage, potholeCount, segmentDate);
				saveSample(segmentRecord);
				alertFlag = false;
			} else {
				 segmentRecord = new SegmentRecord(tripId, "AccelerometerZ", String.format("%.2f", Float.parseFloat(zValueText)), Float.toString(goodPercent), latitudeText, sample.getLatitude(), longitudeText, sample.getLongitude(), (int) speedSum, segmentCount, chainage, potholeCount, segmentDate);
				saveSample(segmentRecord);
			}
			// Resetting here means the 1000-event count must build up within a single segment.
			shakeCount = 0;
			broadcastGraphUpdate(zValueText, latitudeText, longitudeText, sample.getLatitude(), sample.getLongitude());
			potholeCount = 0;
			try {
				// The end point is overwritten at every segment, so it ends up as the last
				// segment's address.
				String address = reverseGeocode(Double.parseDouble(sample.getLatitude()), Double.parseDouble(sample.getLongitude()));
				tripRepository.setEndPoint(tripId, address);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Runs on the main thread after each task; the stop completes only when the last
			// queued task has finished.
			tasksFinished++;
			if (stopPending && tasksStarted == tasksFinished) {
				stopRecording(true);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
			super.onPostExecute(aVoid);
		}
	}

	/**
	 * The two counters that let a stop wait for queued tasks; tasksStarted is raised in
	 * processAccelerometer and tasksFinished in onPostExecute.
	 */
	int tasksStarted = 0;
	int tasksFinished = 0;

	/**
	 * Blocking Geocoder lookup, called here only from the background task; it joins up to the
	 * first two address lines with ", " and returns an empty string when nothing is found.
	 */
	private String reverseGeocode(final Double latitude, final Double longitude) throws IOException {
		Geocoder geocoder = new Geocoder(TripService.this, Locale.getDefault());
		List<Address> addressList = geocoder.getFromLocation(
				latitude, longitude, 1);
		String addressText = "";
		int max = 1;
		if(addressList != null && addressList.size() > 0 ){
			// An address with a single line caps the loop at index 0; with no lines the index is
			// -1 and the loop does not run.
			if(addressList.get(0).getMaxAddressLineIndex() < max){
				max = addressList.get(0).getMaxAddressLineIndex();
			}
			for (int i = 0; i <= max; i++) {
				if (addressText.equalsIgnoreCase("")) {
					addressText  = addressList.get(0).getAddressLine(i);
				} else {
					addressText  = addressText + ", " +  addressList.get(0).getAddressLine(i);
				}
			}
		}
		return addressText;
	}
}
