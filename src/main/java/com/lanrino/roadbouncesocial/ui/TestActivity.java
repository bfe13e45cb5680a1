/*
 * Runs the live trip-recording screen: it asks for fine location, starts TripService in the
 * foreground and binds to it, then shows elapsed time, distance, speed, GPS quality and a
 * colour-coded route on a Google map. Two paths drive the screen together: the chronometer's tick
 * polls the bound service for segment count, location and shaking, while a broadcast receiver
 * reacts to service actions that start the timer, add route segments, move the camera or end the
 * trip. tripState, timerRunning and tripService are shared between those paths, and tripService
 * stays null until onServiceConnected, so service use is guarded or waits for a user action. A
 * trip ends either in the rename dialog and then trip analysis, or back at the trip options
 * screen.
 */
package com.lanrino.roadbouncesocial.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.valrobex.db.TripDatabase;
import app.util.AppUtils;
import app.util.CountryUnits;

import com.lanrino.roadbouncesocial.R;
import com.lanrino.roadbouncesocial.service.TripService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TestActivity 
extends AppCompatActivity
implements CountryUnits, Chronometer.OnChronometerTickListener, OnMapReadyCallback {
	
	private static final String TAG = TestActivity.class.getSimpleName();
	public boolean viewReady;
	/**
	 * Segment count read from the service on each tick and shown as tenths of a kilometre, so 123
	 * is displayed as "12.3".
	 */
	int distanceTenths;
	private float speed;
	private TextView vehicleText;
	private TextView speedView;
	private TextView gpsView;
	private TextView distanceView;
	private TextView distanceUnitView;
	private String latitudeText = "";
	private String longitudeText = "";
	private Chronometer tripChrono;
	private float accuracy = 0;
	private boolean hasFix = false;
    private TripService tripService;
    private Context context;
    String distanceUnit = "km";
    Button pauseButton; 
    boolean countryFound;
    private boolean isRestoring;
    private boolean inPictureInPicture;
    /**
     * True while the start dialog is open; the tick then skips the network and country check so
     * the no-internet dialog does not pile up on top of it.
     */
    boolean startDialogShown;
    SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    ArrayList<Circle> endPointCircles = new ArrayList<>();
    private ViewGroup outerLayout;
    private TripDatabase dbHelper;
    /**
     * Only START lets the tick format the time and refresh the figures; the receiver sets it to
     * START on "StartTrip" or the first "UpdateGraph" and to STOP when the trip ends.
     */
    private TripState tripState = TripState.STOP;
    /**
     * Guards against restarting the chronometer: "UpdateGraph" only sets the timer base when this
     * is false.
     */
    private boolean timerRunning;
    AlertDialog networkDialog;
    private AlertDialog locationDialog;
    private LinearLayout infoLayout;
    private RelativeLayout gpsSpeedLayout;
    private RelativeLayout stopLayout;
    private LinearLayout headerLayout;
    private LinearLayout barChartLayout;
    /**
     * Shared click feedback that dims a tapped button to 60% opacity.
     */
    final AlphaAnimation clickAnimation = new AlphaAnimation(1f, 0.6f);
    private String tripName;
    
	@Override
	public void onChronometerTick(Chronometer chronometer) {
		// Outside START the time is pinned at "00:00:00" (the else branch), so a running
		// chronometer shows nothing until a trip starts.
		if (tripState == TripState.START) {
			CharSequence value = chronometer.getText();
			// Pads the chronometer text to HH:MM:SS: "05:12" (length 5) becomes "00:05:12" and
			// "1:05:12" (length 7) becomes "01:05:12".
			if (value.length() == 5)
			{
				value = "00:"+value;
				chronometer.setText(value);
			}
			else if (value.length() == 7)
			{
				value = "0"+value;
				chronometer.setText(value);
			}
			if (tripService != null) {
				distanceTenths = tripService.getSegmentCount();
				// Hands the padded duration text to the service on every tick.
				tripService.setTripDuration(tripChrono.getText().toString());
				String distance = (distanceTenths/10)+"."+(distanceTenths%10);
				// Kilometres are used only when a country was resolved and its unit is "km";
				// before the country is known the figure is converted to miles.
				if (country != null && !country.equals("") && 
						distanceUnit.equalsIgnoreCase("km")) {
					distanceView.setText(distance);
					distanceUnitView.setText("km");
				} else 	{
					distanceView.setText(AppUtils.kmToMiles(distance));
					distanceUnitView.setText("miles");
				}

				Location currentLocation = tripService.getCurrentLocation();
				// Until a country has been found, each tick retries the lookup through
				// checkNetwork; location and shake updates start only after that succeeds.
				if (!countryFound) {
					if (!startDialogShown)
						checkNetwork();
				} else {
					if (currentLocation != null) {
						updateLocationUi(currentLocation);
					}
					// The service's shaking flag opens the pause dialog, and it is dismissed again
					// once shaking stops.
					if (tripService.shaking) {
						if (!pauseDialog.isShowing())
							pauseDialog.show();
					} else if (pauseDialog != null) {
						pauseDialog.dismiss();						
					}
				} 

			}
		} else {
			chronometer.setText("00:00:00");
		}

	}

	/**
	 * Country name resolved from the current location; empty or null means the unit cannot be
	 * chosen from the database yet.
	 */
	String country;


	private void openTripOptions() {
		Intent myIntent = new Intent(TestActivity.this, TripOptionActivity.class);
		startActivity(myIntent);
		finish();
	}

	/**
	 * Splits the "name@code" string from lookupCountry, picks the distance unit for that name from
	 * the database, and stores the country on the current trip. A null lookup leaves countryFound
	 * false, so the next tick tries again.
	 */
	private void resolveCountry() {
		String country = lookupCountry();
		if (country == null)
			return;
		String[] countryParts = country.split("@");
		this.country = countryParts[0];
		distanceUnit = "km";
		if (this.country != null && !this.country.equals(""))
			distanceUnit = dbHelper.getCountryUnit(this.country);
		if (!AppUtils.isBlank(countryParts[0]))
		{
			MyApp.getInstance().logEvent("TripActivity", ""+countryParts[0], "other", "Country");
			countryFound = true;
			dbHelper.setTripCountry(tripService.tripId, countryParts[0]);

		}

	}

	/**
	 * With a network the dialog is closed and the geocoder lookup runs; without one the
	 * no-internet dialog is shown unless one is already visible.
	 */
	private void checkNetwork() {
		if (AppUtils.isNetworkAvailable(TestActivity.this))
    	{
    		if (networkDialog != null && networkDialog.isShowing())
    			networkDialog.dismiss();
    		
    		resolveCountry();
    	}
    	else {
    		 if (networkDialog == null)
    			 showNoInternetDialog();

    		 else if (networkDialog != null && !networkDialog.isShowing()) 
    			 showNoInternetDialog();
    		 
    	}
	}

	private void checkLocationMode()
	{
		if (viewReady)
		{
			// Every location mode but high accuracy prompts the user.
			int locationMode = getLocationMode();
			if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
				// context is this activity, so the cast is valid; no dialog is shown once the
				// activity is finishing.
				if (!((Activity) context).isFinishing()) {
					showLocationDialog(context.getResources().getString(R.string.gps_network_not_enabled));
				}
			} else if(locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY || locationMode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
				if (!((Activity) context).isFinishing()) {
					if (locationDialog == null)
						showLocationDialog(context.getResources().getString(R.string.location_mode_change_msg));
					else if (locationDialog != null && !locationDialog.isShowing()) {
						locationDialog.dismiss();
						showLocationDialog(context.getResources().getString(R.string.location_mode_change_msg));
					}

				}
			}
		}
	}

	private void openAppSettings() 
	{
		Intent i = new Intent();
		i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		i.setData(Uri.fromParts("package", getPackageName(), null));
		startActivity(i);
		finish();
	}

	/**
	 * Request code 1 matches the case in onRequestPermissionsResult. When the activity is restored
	 * from the notification or a running service, the start dialog is skipped and the service is
	 * only started again.
	 */
	private void checkLocationPermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			if (!isRestoring)
				showStartDialog();
			startTripService();
		}
		else {
			ActivityCompat.requestPermissions((Activity) context,
					new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
		}
	}

	private int locationRequestCode = 1234;
	/**
	 * Starts TripService as a foreground service so it keeps tracking after the screen leaves;
	 * binding to it is done separately in onStart.
	 */
	private void startTripService() {
		Intent locationServiceIntent = new Intent(TestActivity.this, TripService.class);
		ContextCompat.startForegroundService(this, locationServiceIntent);
	}
	/**
	 * Reads the secure LOCATION_MODE setting, and returns LOCATION_MODE_OFF when the setting is
	 * missing.
	 */
	public int getLocationMode() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
		}
		else {
			try {
				return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
		}
		return Settings.Secure.LOCATION_MODE_OFF;
	}

	/**
	 * Reverse-geocodes the service's current location to "CountryName@CountryCode" using the first
	 * result. Returns null when the service is unbound, no location is known, nothing is found or
	 * the geocoder throws IOException.
	 */
	public String lookupCountry() {
		if (tripService != null) {
			Location location = tripService.getCurrentLocation();
			if(location != null) {
				double lat = location.getLatitude();
				double lng= location.getLongitude();
				Geocoder geocoder = new Geocoder(context, Locale.getDefault());
				try {
					List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
					if (addresses != null && !addresses.isEmpty()) {
						return addresses.get(0).getCountryName() +"@"+addresses.get(0).getCountryCode(); 
					}
				}
				catch (IOException ignored) {
				}
			}
		}
		return null;
	}

	/**
	 * Shows a non-cancelable dialog that either cancels the trip or starts it. Closing clears the
	 * running flag, stops tracking and goes to trip options.
	 */
	public void showStartDialog()
	{
		startDialogShown = true;
		AlertDialog.Builder startBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
		View startView = getLayoutInflater().inflate(R.layout.dialog_start_trip_v2, null);
		startBuilder.setView(startView);
		startBuilder.setCancelable(false);
		final AlertDialog startDialog = startBuilder.show();
		ImageView close = (ImageView) startDialog.findViewById(R.id.ivCloseView);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startDialog.dismiss();
				AppUtils.saveToPrefs(MyApp.getAppContext(), false, "IsTripServiceRunning");
				tripService.stopTracking();
				openTripOptions();
			}
		});
		Button startBtn = (Button) startDialog.findViewById(R.id.btnStartRide);
		startBtn.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("MissingPermission")
			@Override
			public void onClick(View v) {
				if (v != null)
					v.setAnimation(clickAnimation);
				MyApp.getInstance().logEvent("TripActivity", "Start trip", "start trip recording", "Start_Trip_Click");
				// Persists that a trip is running so a later onCreate or onResume treats the
				// activity as restored.
				AppUtils.saveToPrefs(MyApp.getAppContext(), true, "IsTripServiceRunning");
				tripService.allowAutoStart = true;
				startDialogShown = false;
				// The timer counts from the moment of the tap, using the same clock that
				// Chronometer uses.
				tripChrono.setBase(SystemClock.elapsedRealtime());
				tripChrono.start();
				timerRunning = true;
				startDialog.dismiss();
			}
		});
		startDialog.show();

	}

	@Override
	public void onBackPressed() {
		// While the service is bound, back never finishes the activity; it only switches to
		// picture-in-picture when auto start is allowed. Back works normally only before the
		// service connects.
		if (tripService != null) {
			if (tripService.allowAutoStart)
			{
				if (!inPictureInPicture)
					enterPictureInPicture();
			}
		} else {
			super.onBackPressed();
		}
	}

@SuppressLint("MissingPermission")
@Override
protected void onCreate(Bundle bundle) {
	super.onCreate(bundle);
	setContentView(R.layout.activity_main);
	dbHelper = new TripDatabase(this);
	context = this;
	outerLayout = (ViewGroup) findViewById(R.id.outerLayout);
	// A running trip saved in preferences, or a launch from the notification, marks this as a
	// restore so no start dialog is shown again.
	boolean isServiceRunning = (boolean) AppUtils.loadFromPrefs(MyApp.getAppContext(), "IsTripServiceRunning", ValueKind.BOOLEAN, false);
	Log.d(TAG, "onCreate: ");
	if ("Notification"
			.equalsIgnoreCase(getIntent().getAction()) || isServiceRunning) {
		Log.d(TAG, "onCreate: isRestoreActivity");
		isRestoring = true;
	}
	mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapTrip));
	// onMapReady keeps the map only if location permission is already granted; otherwise the map
	// is requested again after the grant.
	mapFragment.getMapAsync(this);
	// Runs before the views below are looked up; only the dialog's click handlers use tripChrono,
	// and they run later.
	checkLocationPermission();
	RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.outerLayout);
	barChartLayout = (LinearLayout) findViewById(R.id.rideStatusBarChart);
	headerLayout = (LinearLayout) findViewById(R.id.rideStatusHeader);
	infoLayout = (LinearLayout) findViewById(R.id.rideStatusInfo);
	gpsSpeedLayout = (RelativeLayout) findViewById(R.id.gpsSpeedLayout);
	stopLayout = (RelativeLayout) findViewById(R.id.rideStatusStop);
	tripChrono = (Chronometer) findViewById(R.id.tripTimer);
	vehicleText = (TextView) findViewById(R.id.textViewVehicle);
	distanceView = (TextView) findViewById(R.id.txtRSDistance);
	distanceUnitView = (TextView) findViewById(R.id.distUnit);
	speedView = (TextView) findViewById(R.id.textViewVehicleSpeed);
	gpsView = (TextView) findViewById(R.id.tvGpsValue);
	TextView durationView = (TextView) findViewById(R.id.txtRSDuration);

	pauseButton = (Button) findViewById(R.id.pauseRide);
	// Stops tracking and the timer; the trip's end then comes from the service's "TripWithBI" or
	// "NoBi" broadcast.
	pauseButton.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v != null)
				v.setAnimation(clickAnimation);
			MyApp.getInstance().logEvent("TripActivity", "Stop trip", "stop trip recording", "Stop_Trip_Click");
			tripService.stopTracking();
			tripChrono.stop();
			timerRunning = false;

		}
	});
		// checkLocationMode does nothing until this is set, so views exist before any location
		// dialog can appear.
		viewReady = true;
		tripChrono.setOnChronometerTickListener(TestActivity.this);

	// Keeps the display on for the whole recording.
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	// One receiver object is registered for six actions, none exported to other apps; the single
	// unregisterReceiver in onDestroy removes all of them.
	registerReceiver(tripReceiver, new IntentFilter("TripWithBI"), Context.RECEIVER_NOT_EXPORTED);
	registerReceiver(tripReceiver, new IntentFilter("UpdateGraph"), Context.RECEIVER_NOT_EXPORTED);
	registerReceiver(tripReceiver, new IntentFilter("NoBi"), Context.RECEIVER_NOT_EXPORTED);
	registerReceiver(tripReceiver, new IntentFilter("LocationMode"), Context.RECEIVER_NOT_EXPORTED);
	registerReceiver(tripReceiver, new IntentFilter("StartTrip"), Context.RECEIVER_NOT_EXPORTED);
	registerReceiver(tripReceiver, new IntentFilter("CurrentLocation"), Context.RECEIVER_NOT_EXPORTED);

	// The pause dialog must exist before the first tick, because the tick calls isShowing on it.
	createPauseDialog();

	 MyApp.getInstance().logEvent("TripActivity", "Trip Activity", "Trip recording activity", "Trip_Recording_Screen");
	 // Resets a counter kept on the application object each time this screen is created.
	 MyApp.getInstance().tripScreenCounter = 0;

}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy: TestActivity Activity");
		if (networkDialog != null && networkDialog.isShowing())
			networkDialog.dismiss();
		unregisterReceiver(tripReceiver);
		super.onDestroy();
	}

	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration configuration) {
		// In picture-in-picture only the map and the bar chart layout stay visible; all four
		// panels are restored when the window leaves that mode.
		inPictureInPicture = isInPictureInPictureMode;
		if (isInPictureInPictureMode) {
			headerLayout.setVisibility(View.GONE);
			infoLayout.setVisibility(View.GONE);
			gpsSpeedLayout.setVisibility(View.GONE);
			stopLayout.setVisibility(View.GONE);
		} else {
			inPictureInPicture = false;
			mapFragment.getView().setVisibility(View.GONE);
			headerLayout.setVisibility(View.VISIBLE);
			infoLayout.setVisibility(View.VISIBLE);
			gpsSpeedLayout.setVisibility(View.VISIBLE);
			stopLayout.setVisibility(View.VISIBLE);
			mapFragment.getView().setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// On a grant it does the same as checkLocationPermission and asks for the map again,
			// because onMapReady ignored the map while permission was missing.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				MyApp.getInstance().logEvent("TripActivity", "Location", "allow location", "Allow_Location_Click");
				if (!isRestoring)
					showStartDialog();
				startTripService();
				mapFragment.getMapAsync(this);

			} else {
				MyApp.getInstance().logEvent("TripActivity", "Location", "deny location", "Deny_Location_Click");
				// Denial leads to an alert whose button opens the app's settings page and finishes
				// this activity.
				showAlert("ValroBex needs permission to access Location data. This access is mandatory for proper functioning. ", TestActivity.this);
			}
			break;

		// Code 2 is not requested anywhere in this activity; only its denial is reported, with a
		// toast.
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			} else {
				Toast.makeText(context, "Csv file not created.", Toast.LENGTH_SHORT).show();
			}
			return;
		}

		}
	}

@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

@Override
protected void onResume() {
	super.onResume();
	Log.d(TAG, "onResume: ");
	// Re-checks the location mode every time the activity returns, including after the location
	// settings opened by the location dialog.
	checkLocationMode();
	boolean isServiceRunning = (boolean) AppUtils.loadFromPrefs(MyApp.getAppContext(), "IsTripServiceRunning", ValueKind.BOOLEAN, false);
	if ("Notification"
			.equalsIgnoreCase(getIntent().getAction()) || isServiceRunning) {
		Log.d(TAG, "onResume: isRestoreActivity");
		isRestoring = true;
	}

}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
	}

	@Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, TripService.class);
        // BIND_AUTO_CREATE binds even when startTripService has not run yet; tripService is filled
        // in by serviceConnection.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds only after a successful connection, so onStop never unbinds a service that was
        // never bound.
        if (isBound && serviceConnection != null) {
            unbindService(serviceConnection);
            isBound = false;
        }
    }
	@Override
	protected void onUserLeaveHint() {
		if (tripService != null) {
			if (tripService.allowAutoStart)
			{
				if (!inPictureInPicture)
					enterPictureInPicture();
			}

		} else {
			super.onUserLeaveHint();
		}
	}
	/**
	 * Picture-in-picture needs API 26; the window takes the bar chart layout's aspect ratio, and
	 * an IllegalStateException from the platform is only logged.
	 */
	public void enterPictureInPicture() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
	        	Rational aspectRatio = new Rational(barChartLayout.getWidth(), barChartLayout.getHeight());
	        	PictureInPictureParams mPictureInPictureParams = new PictureInPictureParams.Builder()
	        	        .setAspectRatio(aspectRatio)
	        	        .build();
	        	enterPictureInPictureMode(mPictureInPictureParams);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

		}
	}
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            TripService.LocalBinder binder = (TripService.LocalBinder) service;
            // From here on the tick, back handling and buttons can reach the service directly.
            tripService = binder.getService();
            Log.d(TAG, "onServiceConnected: :");
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBound = false;
            Log.d(TAG, "onServiceDisconnected: ");
        }
    };
    private boolean isBound;
    private final BroadcastReceiver tripReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if ("TripWithBI".equalsIgnoreCase(intent.getAction()))
			{
				// Trip finished with data: the timer stops updating and the stored trip's name is
				// offered for renaming before analysis opens.
				tripState = TripState.STOP;
				Cursor cursor = null;
				String tripId = intent.getStringExtra("tripId");

				cursor  = dbHelper.getTrip(intent.getStringExtra("tripId"));
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					String tripName = cursor.getString(cursor.getColumnIndex("name"));
					showRenameDialog(tripId, tripName);
				}
				if (cursor != null && !cursor.isClosed())
					cursor.close();

			}

			else if ("UpdateGraph".equalsIgnoreCase(intent.getAction()))
			{
				// Coordinates and the value arrive as strings and are parsed here; a missing or
				// malformed extra throws from parseDouble.
				double slat = Double.parseDouble(intent.getStringExtra("startLat"));
				double slng = Double.parseDouble(intent.getStringExtra("startLong"));
				LatLng startLatlng = new LatLng(slat, slng);
				double elat = Double.parseDouble(intent.getStringExtra("endLat"));
				double elng = Double.parseDouble(intent.getStringExtra("endLong"));
				LatLng endLatLng = new LatLng(elat, elng);
				double biValue = Double.parseDouble(intent.getStringExtra("biValue"));
				colorRouteByRange(startLatlng, biValue, endLatLng);
				// The service's start time becomes the timer base, so a reopened activity shows
				// the full elapsed time instead of starting at zero. Without the extra the current
				// time is used.
				long timerBase = intent.getLongExtra("tripStartTime", SystemClock.elapsedRealtime());
				if (tripChrono != null && !timerRunning) {
					tripState = TripState.START;
					tripChrono.setBase(timerBase);
					tripChrono.start();
					timerRunning = true;
				}

			}

			else if ("NoBi".equalsIgnoreCase(intent.getAction())) 
			{
				// Trip ended with no usable data: the user is sent back to trip options.
				Toast.makeText(context, "Oops ! You may not have driven your vehicle so no data saved", Toast.LENGTH_SHORT).show();
                tripState = TripState.STOP;
                openTripOptions();
			}

			else if ("LocationMode".equalsIgnoreCase(intent.getAction())) 
			{
				checkLocationMode();

			}

			else if ("StartTrip".equalsIgnoreCase(intent.getAction())) 
			{
				Log.d(TAG, "onReceive: StartTrip Received");
				// A start from the service restarts the chronometer at zero even if it was already
				// running.
				tripState = TripState.START;
				tripChrono.stop();
				timerRunning = false;
				tripChrono.setBase(SystemClock.elapsedRealtime());
				tripChrono.start();
				timerRunning = true;
			}
			else if ("CurrentLocation".equalsIgnoreCase(intent.getAction()))
			{
				// Missing extras default to 0, giving a camera target at latitude 0, longitude 0.
				double lat = intent.getDoubleExtra("Latitude", 0);
				double lng = intent.getDoubleExtra("Longitude", 0);
		        LatLng latLng = new LatLng(lat, lng);
		        CameraPosition.Builder cameraBuilder = new CameraPosition.Builder();
		        cameraBuilder.target(latLng);
		        // Zoom 16 with bearing 0 keeps the view close in and north-up; the move is skipped
		        // until onMapReady has stored the map.
		        cameraBuilder.zoom(16f);
		        cameraBuilder.bearing(0f);
		        CameraPosition cameraPosition = cameraBuilder.build();
		        if(googleMap != null){
		            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		        }
			}

		}
	};
	AlertDialog pauseDialog = null;
	
	/**
	 * Replaces any visible no-internet dialog with a new non-cancelable one. Retry runs the
	 * network check again; Close finishes the activity.
	 */
	public void showNoInternetDialog()
	{
		if (networkDialog != null && networkDialog.isShowing())
			networkDialog.dismiss();
		networkDialog = new AlertDialog.Builder(context)
		.create();
		networkDialog.setTitle("No Internet");
		networkDialog.setMessage("Please connect your device to internet.");
		networkDialog.setCancelable(false);
		networkDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Retry", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				MyApp.getInstance().logEvent("TripActivity", "Internet", "retry to connect", "Retry_Internet_Connection");
				checkNetwork();
				networkDialog.dismiss();
			}
		});
		networkDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		if (!isFinishing()) {
			networkDialog.show();
		}
	}
		
	
	 /**
	  * show() is what builds the dialog's views, so stopRide can only be found after it; the
	  * dialog is dismissed at once and stays hidden until the tick sees shaking.
	  */
	 public void createPauseDialog() {

		AlertDialog.Builder pauseBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
		View view = getLayoutInflater().inflate(R.layout.trip_pause_dialog, null);
		pauseBuilder.setView(view);

		pauseBuilder.setMessage("Please keep the phone on dashboard to get better result.");
		pauseBuilder.setCancelable(false);

		pauseDialog = pauseBuilder.show();
		Button stopTripButton = (Button) pauseDialog.findViewById(R.id.stopRide);
		stopTripButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v != null)
					v.setAnimation(clickAnimation);
				MyApp.getInstance().logEvent("TripActivity", "Stop trip", "stop trip recording", "Stop_Trip_Click");
				// Same stop sequence as the main stop button, and it also closes this dialog.
				tripService.stopTracking();
				tripChrono.stop();
				timerRunning = false;
				pauseDialog.dismiss();

			}
		});
		pauseDialog.dismiss();
	}
	/**
	 * Opens analysis for a completed new trip and closes this screen. FLAG_ACTIVITY_NEW_TASK is
	 * set because the intent is started from the application context.
	 */
	private void openTripAnalysis(String tripId) {
		Intent tripAnalysis = new Intent(getApplicationContext(), TripAnalysisActivity.class)
				.putExtra("tripId", tripId)
				.putExtra("isCompleted", 1)
				.putExtra("isNewTrip", true);
		tripAnalysis.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(tripAnalysis);
		finish();
	}
	
	private long lastUpdateTime = 0l;
	/**
	 * Chooses the status banner from fix quality, speed and whether the service is recording.
	 * Example: 2.5 m/s becomes 9 km/h, which is within 5 to 120, so the banner reads that
	 * recording is in progress.
	 */
	private void updateLocationUi(Location currentLocation) {
		float newAccuracy;
		latitudeText = Double.toString(currentLocation.getLatitude());
		longitudeText = Double.toString(currentLocation.getLongitude());
		newAccuracy = currentLocation.getAccuracy();
		this.accuracy = newAccuracy;
		// GPS speed is in m/s, shown in km/h
		this.speed = (float) (currentLocation.getSpeed() * 3.6);

		final Animation myFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
			R.anim.binking);
		Animation myAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
			R.anim.marquee);
		// Until the first reading with accuracy of at most 20 m, the banner only says GPS is being
		// acquired; after that hasFix stays true, so later poor readings no longer bring this
		// message back.
		if ((latitudeText.isEmpty() || longitudeText.isEmpty() || newAccuracy > 20) && !hasFix)
			{
			vehicleText.setText("Please wait. Acquiring GPS...");
			vehicleText.clearAnimation();
			vehicleText.startAnimation(myFadeInAnimation);
			vehicleText.setTextColor(Color.parseColor("#ffffff"));
			vehicleText.setBackgroundColor(Color.parseColor("#61E83E"));

		} 
		else {
			hasFix = true;
			// Below 1 km/h the text depends on the service's tripRecording flag: a trip in
			// progress shows "not moving", otherwise the user is told to place the phone and start
			// driving.
			if (speed < 1) {
				if (tripService.tripRecording == true) 
				{
					vehicleText.clearAnimation();
					vehicleText.startAnimation(myFadeInAnimation);

                    if (country != null && !country.equals("") && distanceUnit.equalsIgnoreCase("km")) {
                        speedView.setText("Speed: " + ((int) speed) + " kmph");
                    } else {
                        // Speed goes through the same string-based km-to-miles conversion as
                        // distance, then is truncated to a whole number.
                        int speedMph = (int) Float.parseFloat(AppUtils.kmToMiles(String.valueOf(speed)));
                        speedView.setText("Speed: " + speedMph + " mph");

                    }


					vehicleText.setText("Car not moving.");
					vehicleText.setTextColor(Color.parseColor("#ffffff"));
					vehicleText.setBackgroundColor(Color.parseColor("#EE6130"));

				} 
				else {
					
					vehicleText.clearAnimation();
					vehicleText.startAnimation(myFadeInAnimation);
					vehicleText.setText("Please place your phone on dashboard of the car and start driving.");
					vehicleText.setTextColor(Color.parseColor("#ffffff"));
					vehicleText.setBackgroundColor(Color.parseColor("#61E83E"));

				}
			} 

			else {
                if (country != null && !country.equals("") && distanceUnit.equalsIgnoreCase("km")) {
                    speedView.setText("Speed: " + ((int) speed) + " kmph");
                } else {

                    int speedMph = (int) Float.parseFloat(AppUtils.kmToMiles(String.valueOf(speed)));
                    speedView.setText("Speed: " + speedMph + " mph");

                }

				// Speeds of 5 km/h or less, or 120 km/h or more, show a warning instead of the
				// in-progress message.
				if (speed <= 5 || speed >= 120) {

					vehicleText.clearAnimation();
					vehicleText.startAnimation(myFadeInAnimation);
					vehicleText.setText("Drive between 5 - 120 kmph.");
					vehicleText.setBackgroundColor(Color.parseColor("#FFC300"));
					vehicleText.setTextColor(Color.parseColor("#ffffff"));

				} 
				else {
					vehicleText.clearAnimation();

					vehicleText.setTextColor(Color.parseColor("#ffffff"));
					vehicleText.setText("Reading in progress, please donot move your phone");
					vehicleText.setBackgroundColor(Color.parseColor("#61E83E"));

					
				}
			}
			// accuracyMeters on the application object is the limit between "Good" and "Bad" GPS.
			if (this.accuracy <= MyApp.getInstance().accuracyMeters)
			{
				gpsView.setText("GPS: Good");
				gpsView.setTextColor(Color.parseColor("#3b6630"));

			}
			else {
				gpsView.setText("GPS: Bad");
				gpsView.setTextColor(Color.RED);	
			}
			
			
			// Poor accuracy while moving faster than 5 km/h overrides the banner text set above.
			if (this.accuracy > MyApp.getInstance().accuracyMeters && speed > 5) {
				vehicleText.setText("GPS data may not be accurate");
				vehicleText	.clearAnimation();
				vehicleText	.startAnimation(myFadeInAnimation);
				vehicleText.setBackgroundColor(Color.parseColor("#FFC300"));
			}
			
		}

	}
	/**
	 * BUTTON3 is the neutral button; OK also closes any location dialog, then opens app settings,
	 * which finishes this activity.
	 */
	public void showAlert(String alert, Context context)
	{

		AlertDialog alertDialog = new AlertDialog.Builder(context)
		.create();
		alertDialog.setTitle("Alert");
		alertDialog.setMessage(alert);

		alertDialog.setButton(DialogInterface.BUTTON3, "OK", new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialogInterface, int i) 
            {
            	dialogInterface.dismiss();
				if (locationDialog != null && locationDialog.isShowing())
					locationDialog.dismiss();
				openAppSettings();
            }

        });
		alertDialog.show();

	}
	private void showLocationDialog(String message) {
		if (locationDialog != null && locationDialog.isShowing())
			locationDialog.dismiss();

		locationDialog = new AlertDialog.Builder(context)
		.create();
		locationDialog = new AlertDialog.Builder(context)
		.create();
		locationDialog.setMessage(message);
		locationDialog.setCancelable(false);
		locationDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// The settings screen's result is not handled; onResume repeats checkLocationMode
				// when the user comes back.
				startActivityForResult(intent, locationRequestCode);
				locationDialog.dismiss();
			}
		});
				
		locationDialog.show();
	}
	@SuppressLint("MissingPermission")
	@Override
	public void onMapReady(GoogleMap googleMap) {

		// Without fine or coarse location permission the map is not stored. Route drawing and
		// camera moves then do nothing until the grant asks for the map again.
		if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
		 {
			return;
		}
		// Shows the blue my-location dot; permission was checked just above.
		googleMap.setMyLocationEnabled(true);
		this.googleMap = googleMap;
	}
	/**
	 * Upper limit of the lowest band: any value below 10000 is drawn in colorLevel1.
	 */
	int rangeBase = 10000;
	 int rangeStep1, rangeStep2, rangeStep3;
	 int colorLevel1 = Color.GREEN, colorLevel2 = Color.parseColor("#33FF57"), colorLevel3 = Color.parseColor("#FFC300"), colorLevel4 = Color.parseColor("#FF5733"), colorLevel5 = Color.RED;
	 /**
	  * Picks a colour band for one segment from its value, using exclusive limits. Example: 9500
	  * is below rangeBase, so it is green. A value that fits none of the ranges, including one
	  * exactly equal to a limit, gets colorLevel5.
	  */
	 private void colorRouteByRange(LatLng srcLatLng, double biValue, LatLng destLatLng) {
		 	Log.d(TAG, "checkBiRange: ");

			if (biValue < rangeBase) {
				    //LEVEL - 1
					drawRouteLine(srcLatLng, destLatLng, colorLevel1);
			} 
			else if (biValue > rangeBase && biValue < rangeStep1) {
				    //LEVEL - 2
					drawRouteLine(srcLatLng, destLatLng, colorLevel2);
			} 
			else if (biValue > rangeStep1 && biValue < rangeStep2) {
				    //LEVEL - 3
					drawRouteLine(srcLatLng, destLatLng, colorLevel3);
			} 
			else if (biValue > rangeStep2 && biValue < rangeStep3) {
				    //LEVEL - 4 
				   drawRouteLine(srcLatLng, destLatLng, colorLevel4);
			}
			else {
				   //LEVEL - 5
				   drawRouteLine(srcLatLng, destLatLng, colorLevel5);
			}
		}

	 /**
	  * Marks the segment's end point and draws the segment in the given colour.
	  */
	 private void drawRouteLine(LatLng latLng, LatLng endLatLng, int color) {
		 Log.d(TAG, "drawRedLineOnMap: ");
		 // Segments that arrive before the map is stored are dropped, not queued.
		 if (googleMap == null)
			 return;
		 // The end-point marker is an invisible 1 m circle, kept in endPointCircles.
		 endPointCircles.add(googleMap.addCircle((new CircleOptions()).center(new LatLng(endLatLng.latitude, endLatLng.longitude)).radius(1d)
					.strokeColor(Color.TRANSPARENT).fillColor(Color.TRANSPARENT)));
		 PolylineOptions polylineOpt = new PolylineOptions();
		 ArrayList<LatLng> locationPoints = new ArrayList<>();
		 locationPoints.add(latLng);
		 locationPoints.add(endLatLng);
		 polylineOpt.addAll(locationPoints);
		 polylineOpt.width(10f);
		 polylineOpt.color(color);
		 googleMap.addPolyline(polylineOpt);
	 }
	 /**
	  * Builder listeners are left empty and replaced after show(), because getButton returns the
	  * buttons only then. This way Ok can keep the dialog open when the name is not valid.
	  */
	 public void showRenameDialog(final String tripId, String tripName) {

			final AlertDialog.Builder alert = new AlertDialog.Builder(this);

			View view = getLayoutInflater().inflate(R.layout.alert_trip_name, outerLayout, false);
			alert.setView(view);
			final EditText tripNameTxt = (EditText) view.findViewById(R.id.editTxtTripName);
			tripNameTxt.setText(tripName);
			alert.setTitle("Do you want to change name of ride?");
			alert.setCancelable(false);
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}

			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}

			});
			 final AlertDialog dialog = alert.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.show();

			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// A valid name is saved on the trip before analysis opens; an invalid one only
					// shows a toast, and the dialog stays open.
					TestActivity.this.tripName = tripNameTxt.getText().toString();
					if (AppUtils.isValidName(TestActivity.this.tripName)) {
						dbHelper.setTripName(tripId, TestActivity.this.tripName);
						openTripAnalysis(tripId);
						dialog.dismiss();
					} else {
						Toast.makeText(getApplicationContext(), "You need to provide a valid name to save this Ride", Toast.LENGTH_SHORT).show();
					}

				}
			});
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel keeps the existing name and still opens the analysis.
					openTripAnalysis(tripId);
					dialog.dismiss();
				}
			});
		}
}
