/*
 * Main trip screen: a navigation drawer, a map that follows the device location, and a button that
 * starts or stops the alert service. Startup builds a Google API client and a location request;
 * once the client connects and fine location permission is granted, setupMap requests the map and
 * location updates. Each location update recenters the map, loads nearby segments from the trip
 * database, and draws each one as a red line. The running state of the alert and trip services is
 * checked in onCreate and onResume, saved to preferences, and reflected in the status text and
 * button label.
 */
package com.lanrino.roadbouncesocial.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.valrobex.db.TripDatabase;
import app.shared.core.listener.RouteSelectionListener;
import app.model.SegmentRecord;
import app.util.AppUtils;

import com.android.volley.toolbox.Volley;
import com.lanrino.roadbouncesocial.R;
import com.lanrino.roadbouncesocial.service.AlertService;
import com.lanrino.roadbouncesocial.service.TripService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

public class TripOptionActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
        , RouteSelectionListener, OnMapReadyCallback
        , GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
        , LocationListener {

    private static final String logTag = TripOptionActivity.class.getName();
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private View pendingView;
    /**
     * Request code for the system location settings screen; onActivityResult matches it to know
     * the user is returning from that screen.
     */
    private int locationSettingsRequestCode = 1234;
    /**
     * Set only in onLocationChanged, and only once the map is ready, so a non-null value also
     * means the polylines list exists.
     */
    private Location lastLocation;
    private GoogleMap googleMap;
    /**
     * Every route line on the map, kept so clearPolylines can remove them before the next redraw.
     */
    private ArrayList<Polyline> polylines;
    private TripDatabase tripDatabase;
    private Polyline currentPolyline;
    private Button alertButton;
    private Context context;
    View mapView;
    private TextView statusText;
    private TextView versionText;
    /**
     * Short fade from full to 60% opacity, played on buttons as tap feedback.
     */
    final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.6F);
    private Animation blinkAnimation;
    private boolean tripServiceRunning = false;
    private boolean alertServiceRunning = false;
    private ServiceChecker serviceChecker;
    /**
     * Search radius handed to the nearby-segment query after AppUtils.parseNumber; it stays at "0"
     * unless changed elsewhere.
     */
    private String searchDistance = "0";

    int routeColor = Color.RED;

    /**
     * Returns true only when both the GPS and the network providers are off. If a provider check
     * throws, that provider counts as off.
     */
    private boolean isLocationDisabled() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        return !gps_enabled && !network_enabled;
    }

    /**
     * Removes each line from the map and then empties the list. It does nothing if no list has
     * been created yet.
     */
    private void clearPolylines() {
        if (polylines != null) {
            for (Polyline polyline : polylines) {
                polyline.remove();
            }
            polylines.clear();
        }
    }

    /**
     * Needs a connected apiClient, because it registers for fused location updates. It is called
     * from onConnected and after permission is granted. Request code 300 must match the case in
     * onRequestPermissionsResult.
     */
    private void setupMap() {
        int status = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        Log.d(logTag, "onCreate: Permission Status : " + status);
        if (status == PackageManager.PERMISSION_GRANTED) {
            Log.d(logTag, "onCreate: Granted");
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // Map setup finishes in onMapReady, which stores googleMap; location updates are
            // ignored until then.
            mapFragment.getMapAsync(this);
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            // Kept for onMapReady, which moves a child view inside the map fragment's view.
            mapView = mapFragment.getView();

        } else {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 300);
        }
    }

    public void getAbout(View view) {
        MyApp.getInstance().logEvent("TripOptionActivity", "Main Menu", "open about screen", "Open_About_Screen");
        Intent intent = new Intent(this, AboutUsActivity.class);
        startActivity(intent);
    }

    public void getHelp(View view) {
        MyApp.getInstance().logEvent("TripOptionActivity", "Main Menu", "open Help screen", "Open_Help_Screen");
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    /**
     * The tapped view is saved so onActivityResult can continue to the recording screen after the
     * user comes back from location settings.
     */
    public void getNewRide(View view) {
        pendingView = view;
        view.startAnimation(buttonClick);

        MyApp.getInstance().logEvent("TripOptionActivity", "Main Menu", "open new ride screen", "Open_Trip_Recording_Screen");

        // With both providers off, the user is sent to settings first, and the screen opens only
        // once location is on.
        if (isLocationDisabled()) {
            showLocationSettingsDialog();
        } else {
            openTestScreen(view);
        }

    }

    /**
     * The view may be null when called from the navigation drawer, so the tap animation is skipped
     * then.
     */
    public void getSavedRides(View view) {
        if (view != null) {
            view.startAnimation(buttonClick);
        }
        MyApp.getInstance().logEvent("TripOptionActivity", "Main Menu", "Open trip list screen", "Open_Trip_List_Screen");
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
    }

    /**
     * The positive button opens the system location settings for a result, and the reply comes
     * back to onActivityResult. The negative button only closes the dialog.
     */
    public void showLocationSettingsDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(context.getResources().getString(R.string.gps_network_not_enabled));
        dialog.setPositiveButton(context.getResources().getString(R.string.Ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        Intent myIntent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(myIntent, locationSettingsRequestCode);
                    }
                });
        dialog.setNegativeButton(context.getString((R.string.Cancel)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                return;
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Location is checked again after returning from settings, because the user may have left
        // it off.
        if (requestCode == locationSettingsRequestCode) {
            if (isLocationDisabled()) {
                Toast.makeText(this, "Please go to settings and enable location.", Toast.LENGTH_LONG).show();
            } else {
                openTestScreen(pendingView);
            }
        }

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, and leaves the screen only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_trip_option);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //*** Version label in the drawer header ***//
        View header = navigationView.getHeaderView(0);
        versionText = header.findViewById(R.id.drawer_version);

        // Set before any use of context: isLocationDisabled, the dialog builder and setupMap all
        // read it.
        context = this;
        tripDatabase = new TripDatabase(this);
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        final Animation blinkVisibility = AnimationUtils.loadAnimation(this, R.anim.anim_alpha);
        Volley.newRequestQueue(this);

        //*** Finding services status *** //***
        serviceChecker = new ServiceChecker();
        // These flags are saved to shared preferences under fixed keys so other code can read
        // them; onResume recomputes them whenever the screen returns.
        alertServiceRunning = serviceChecker.isServiceRunning(AlertService.class.getName());
        AppUtils.saveToPrefs(MyApp.getAppContext(), alertServiceRunning, "IsAlertServiceRunning");
        tripServiceRunning = serviceChecker.isServiceRunning(TripService.class.getName());
        AppUtils.saveToPrefs(MyApp.getAppContext(), tripServiceRunning, "IsTripServiceRunning");

        blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.binking);
        statusText = findViewById(R.id.txtServiceStatus);
        alertButton = findViewById(R.id.btnAlert);
        if (alertServiceRunning) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.alert_notification);
            statusText.setAnimation(blinkAnimation);
            alertButton.setText(R.string.alert_stop);
        } else {
            statusText.setVisibility(View.GONE);
            alertButton.setText(R.string.alert_start);
            // lastLocation is still null at this point in onCreate, so the map is not moved here.
            if (lastLocation != null) {
                moveCamera(lastLocation);
            }
        }

        // The button label holds the state. If it reads the start text, the service is started and
        // the label changes to stop; otherwise the service is stopped. The comparison ignores
        // case.
        alertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TripOptionActivity.this, AlertService.class);
                String alertText = String.valueOf(((Button) view).getText());

                if (getString(R.string.alert_start).equalsIgnoreCase(alertText)) {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.alert_notification);
                    statusText.setBackgroundColor(getResources().getColor(R.color.green));
                    statusText.setAnimation(blinkAnimation);
                    // Started as a foreground service, which newer Android versions require when a
                    // service starts from the app and keeps running.
                    ContextCompat.startForegroundService(TripOptionActivity.this, intent);

                    // Draws nearby segments right away instead of waiting for the next location
                    // update. The polylines list exists, because lastLocation is only set after it
                    // is created.
                    if (lastLocation != null) {
                        List<SegmentRecord> segments= findNearbyLocations(lastLocation);
                        if (segments!=null) {
                            if (segments.size() > 0) {
                                drawRoutes(segments);
                                statusText.setText(R.string.alert_notification);
                                statusText.setBackgroundColor(getResources().getColor(R.color.green));
                            } else {
                                statusText.setText(R.string.no_record_for_location);
                                statusText.setBackgroundColor(getResources().getColor(R.color.color_red));
                            }
                        }
                    }

                    alertButton.setText(R.string.alert_stop);
                } else {
                    statusText.setVisibility(View.GONE);
                   stopService(intent);
                    alertButton.setText(R.string.alert_start);
                    if (lastLocation != null) {
                        moveCamera(lastLocation);
                    }
                }
            }
        });

        // The client is built only once, with this activity registered for both connection
        // callbacks, and uses the fused location API.
        if (apiClient == null) {
            GoogleApiClient.Builder apiBuilder = new GoogleApiClient.Builder(this);
            apiBuilder.addConnectionCallbacks(this);
            apiBuilder.addOnConnectionFailedListener(this);
            apiBuilder.addApi(LocationServices.API);
            apiClient = apiBuilder.build();
        }

        //*** Creating Location Request ***//
        locationRequest = new LocationRequest();
        // Updates are requested every 10 s and accepted as often as every 1 s, batched for at most
        // 2 s. An update is delivered only after the device moves at least 100 m, so a device
        // moving 50 m gets no new update.
        locationRequest.setInterval(1000 * 10);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setMaxWaitTime(2000);
        locationRequest.setSmallestDisplacement(100F);

        // connect() returns before the connection completes, so isConnected is normally still
        // false here and setupMap runs later from onConnected.
        apiClient.connect();
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                setupMap();
            }
        }

        // Get version name
        try {
            // Reads this app's own package version for the drawer label, for example "Version
            // 1.2".
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            versionText.setText("Version " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(logTag, "onLocationChanged: Changed");
        // Updates before onMapReady has stored the map are dropped completely, and lastLocation is
        // not set for them.
        if (location != null) {
            if (googleMap != null) {
                lastLocation = location;
                moveCamera(lastLocation);
                clearPolylines();
                // A fresh list after clearing, so drawLine always has a list to add to.
                polylines = new ArrayList<>();
                // invoke method to get records from DB
                List<SegmentRecord> segments= findNearbyLocations(location);
                // An empty result turns the status strip red with the no-records message. A
                // non-empty result draws the segments and turns it green.
                if (segments!=null) {
                    if (segments.size() > 0) {
                        drawRoutes(segments);
                        statusText.setText(R.string.alert_notification);
                        statusText.setBackgroundColor(getResources().getColor(R.color.green));
                    } else {
                        statusText.setText(R.string.no_record_for_location);
                        statusText.setBackgroundColor(getResources().getColor(R.color.color_red));
                    }
                }


            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.privacy_policy:
                // Opens the privacy policy page in an external browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.mobility-app.example/privacy-policy.html"));
                startActivity(browserIntent);
                return true;
            case R.id.help_item:
                // getHelp ignores its view argument, so null is fine here.
                getHelp(null);
                return true;
            case R.id.testPage:
                Intent intent = new Intent(TripOptionActivity.this, TempActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 300: {
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setupMap();
                } else {
                    Toast.makeText(TripOptionActivity.this,"TrailPulse needs permission to access Location data. This access is mandatory for proper functioning. ",Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guards against a null checker so this method never depends on onCreate having created
        // it.
        if (serviceChecker == null) {
            serviceChecker = new ServiceChecker();
        }
        alertServiceRunning = serviceChecker.isServiceRunning(AlertService.class.getName());
        AppUtils.saveToPrefs(MyApp.getAppContext(), alertServiceRunning, "IsAlertServiceRunning");
        tripServiceRunning = serviceChecker.isServiceRunning(TripService.class.getName());
        Log.d(logTag, "onStart: tripServiceStatus :" + tripServiceRunning);
        AppUtils.saveToPrefs(MyApp.getAppContext(), tripServiceRunning, "IsTripServiceRunning");

        // Unlike onCreate, this branch also colors the status strip green.
        if (alertServiceRunning) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.alert_notification);
            statusText.setBackgroundColor(getResources().getColor(R.color.green));
            statusText.setAnimation(blinkAnimation);
            alertButton.setText(R.string.alert_stop);
        } else {
            statusText.setVisibility(View.GONE);
            alertButton.setText(R.string.alert_start);
        }
    }

    @Override
    protected void onDestroy() {
        // The location updates and the client started in onCreate end with the screen.
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            apiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }


    @Override
    public void onConnected(Bundle bundle) {
        int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (locationPermission == PackageManager.PERMISSION_GRANTED) {
            // Permission is checked before the fused API is used. The location returned here is
            // not kept.
            LocationServices.FusedLocationApi.getLastLocation(apiClient);
        }
        // locationRequest is always set in onCreate before connect(), so this runs setupMap on
        // each connection. setupMap asks for permission again if it is still missing.
        if (locationRequest != null) {
            setupMap();
         }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * The second moveCamera replaces the first. The camera ends on the location at zoom 14 with
     * bearing 0, which is north up.
     */
    private void moveCamera(Location location) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 13.0f));
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(new LatLng(location.getLatitude(), location.getLongitude()));

        builder.zoom(14);
        builder.bearing(0);

        CameraPosition cameraPosition = builder.build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * The view argument is not used; the recording screen always opens the same way.
     */
    private void openTestScreen(View v) {
        Intent intent = new Intent(TripOptionActivity.this, TestActivity.class);
        startActivity(intent);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Returns only when neither fine nor coarse location is granted. googleMap then stays
        // null, and location updates are ignored.
        if (locationPermission != PackageManager.PERMISSION_GRANTED && coarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        this.googleMap = googleMap;
        // Turns on the map's own location dot and button. The checks above cover the permission
        // this call needs.
        this.googleMap.setMyLocationEnabled(true);

        if (mapView != null &&
                mapView.findViewById(Integer.parseInt("1")) != null) {
            // Sibling view with id 2 of the map's view with id 1
            View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            // The layout change below moves that view to the bottom of its parent, with a right
            // margin of 55 and a bottom margin of 250 pixels.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                    locationButton.getLayoutParams();
            // align it to the bottom of its parent
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutParams.setMargins(0, 0, 55, 250);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // The drawer closes after any item, including ids not handled here.
        if (id == R.id.nav_saved_rides) {
            getSavedRides(null);
        } else if (id == R.id.nav_about) {
            getAbout(null);
        } else if (id == R.id.nav_active_campaign) {
            Intent intent = new Intent(context, MyCampaigns.class);
            startActivity(intent);
        }


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Inner class, so it can use the activity's getSystemService.
     */
    public class ServiceChecker {
        boolean isServiceRunning(String serviceClassName) {
            final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for every running service. A service counts as running if the class name of any
            // entry equals the given fully qualified name exactly.
            final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

            for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
                if (runningServiceInfo.service.getClassName().equals(serviceClassName)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Coordinates are stored as strings and parsed here. A value that is not a number throws
     * NumberFormatException and stops drawing at that segment.
     */
    private void drawRoutes(List<SegmentRecord> segments) {

        for (SegmentRecord segment : segments) {
            drawLine(new LatLng(Double.parseDouble(segment.getStartLat()), Double.parseDouble(segment.getStartLong())),
                    new LatLng(Double.parseDouble(segment.getEndLat()), Double.parseDouble(segment.getEndLong())),
                    routeColor);
        }
    }

    /**
     * Turns the location into radian strings and queries the database with the parsed search
     * distance. For example, latitude 45.0 becomes "0.7853981633974483". It returns an empty list
     * when the cursor is null and null when a coordinate string is empty.
     */
    private List<SegmentRecord> findNearbyLocations(Location location) {
        List<SegmentRecord> segments = new ArrayList<>();
        Cursor cursor = null;
        String currentRecordFirstLat = Double.toString(Math.toRadians(location.getLatitude()));
        String currentRecordFirstLong = Double.toString(Math.toRadians(location.getLongitude()));
        if (AppUtils.isNullOrEmpty(currentRecordFirstLat) || AppUtils.isNullOrEmpty(currentRecordFirstLong)) {
            return null;
        }
        cursor = tripDatabase.getNearbyBiResults(currentRecordFirstLat, currentRecordFirstLong, AppUtils.parseNumber(searchDistance));
        if (cursor != null) {

            // The loop below runs zero times on an empty result, because moveToFirst leaves the
            // cursor past the last row.
            cursor.moveToFirst();
            Log.d(logTag, "getNearbyLocation:****************************START******************************");
            Log.d(logTag, "getNearbyLocation: Pull Count (Distance " + AppUtils.parseNumber(searchDistance) + ") : " + cursor.getCount());
            while (cursor.isAfterLast() == false) {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String notificationRefId = cursor.getString(cursor.getColumnIndex("notificationRefId"));
                double distance = Double.parseDouble(cursor.getString(cursor.getColumnIndex("distance")));
                String bearing = cursor.getString(cursor.getColumnIndex("bearing"));
                String str_latitude = cursor.getString(cursor.getColumnIndex("startLat"));
                String str_longitude = cursor.getString(cursor.getColumnIndex("startLong"));
                String str_latitudeEnd = cursor.getString(cursor.getColumnIndex("endLat"));
                String str_longitudeEnd = cursor.getString(cursor.getColumnIndex("endLong"));

                // Only the start and end coordinates go into the record, and they stay in the
                // strings the database returned.
                SegmentRecord segment = new SegmentRecord();
                segment.setStartLat(str_latitude);
                segment.setStartLong(str_longitude);
                segment.setEndLat(str_latitudeEnd);
                segment.setEndLong(str_longitudeEnd);
                segments.add((segment));

                cursor.moveToNext();

            }
            Log.d(logTag, "getNearbyLocation:****************************END******************************");
            // The cursor is closed here, so the list built above is the only thing that outlives
            // this call.
            if (!cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }
        return segments;
    }

    private void drawLine(LatLng start, LatLng end, int color) {

        final int ROUTE_THICKNESS = 10;
        PolylineOptions rectOptions = new PolylineOptions();
        List<LatLng> points = new ArrayList<LatLng>();
        points.add(start);
        points.add(end);
        rectOptions.addAll(points);

        rectOptions.width(ROUTE_THICKNESS);
        rectOptions.color(color);
        /**
         * Add polyline to map
         */
        currentPolyline = googleMap.addPolyline(rectOptions);
        // Recorded so clearPolylines can remove the line on the next location update.
        polylines.add(currentPolyline);
    }

}
