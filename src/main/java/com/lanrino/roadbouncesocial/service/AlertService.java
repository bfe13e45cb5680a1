/*
 * Watches the device's location and warns the driver about nearby road segments stored in
 * TripDatabase. onCreate connects a GoogleApiClient, and its onConnected callback starts fused
 * location updates. Each update in onLocationChanged computes a bearing from the previous fix,
 * refreshes the in-memory potholeMap on every eighth update, and runs checkPotholes on the
 * segments held there. A segment moves from NEW to USED when a before-spot warning is posted, then
 * to DELETE when an on-spot alert is posted, and DELETE entries are dropped on the next update.
 * onStartCommand puts the service in the foreground and records in preferences that it is running,
 * and onDestroy clears that flag.
 */
package com.lanrino.roadbouncesocial.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import app.valrobex.db.TripDatabase;
import app.model.RoadSegment;
import app.util.AppUtils;
import app.util.CountryUnits;

import com.lanrino.roadbouncesocial.R;
import com.lanrino.roadbouncesocial.ui.MyApp;
import com.lanrino.roadbouncesocial.ui.TripOptionActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AlertService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient
        .OnConnectionFailedListener, LocationListener, com.google.android.gms.location.LocationListener, CountryUnits {
    private final String TAG = AlertService.class.getSimpleName();
    /**
     * Opened in onCreate; both the nearby query and the per-segment query go through it.
     */
    private TripDatabase potholeDatabase;
    /**
     * Distances are kept as strings because they pass through AppUtils.squareRatio before
     * querying. checkPotholes also compares them by value with equalsIgnoreCase to tell which
     * stage a check belongs to.
     */
    private String searchDistance = "1000";
    private String beforeSpotDistance = "300";
    /**
     * Added to and subtracted from the travel bearing to form the window passed to the segment
     * query, wrapping around 0 and 360.
     */
    private double bearingOffset = 20;// Bearing Offset should be half. So its 40
    private double lowerBearing = 0;
    private double upperBearing = 360;
    /**
     * Seeded by getLastLocation in onConnected, replaced on every update, and read by both
     * queries.
     */
    private Location lastLocation;
    private LocationRequest locationRequest;
    private GoogleApiClient apiClient;
    /**
     * Shown as the notification timestamp through setWhen.
     */
    private long lastAlertTime;
    /**
     * Degrees from the previous fix to the latest one. It stays null until an update arrives while
     * lastLocation is already set.
     */
    private String bearing;
    private RoadSegment currentEntry = null;
    private NotificationManager notificationManager;
    /**
     * Keyed by segment id. The ConcurrentHashMap created in onCreate lets onLocationChanged remove
     * DELETE entries while iterating over entrySet.
     */
    Map<String, RoadSegment> potholeMap = null;
    private String onSpotDistance = "50";

    /**
     * Static, so it is shared by every instance in the process and is not reset when the service
     * is recreated; it decides which updates trigger refreshNearbyPotholes.
     */
    private static int updateCounter = 0;

    /**
     * Sends lastLocation in radians, the squared-ratio distance, the bearing window and the id
     * list to getBadPatchBiResults, then acts only on the first returned row.
     */
    private void checkPotholes(ArrayList<String> list, String distance) {
        // Radians as strings, the same form refreshNearbyPotholes sends.
        String latitude = Double.toString(Math.toRadians(lastLocation.getLatitude()));
        String longitude = Double.toString(Math.toRadians(lastLocation.getLongitude()));
        if (!AppUtils.isBlank(latitude) && !AppUtils.isBlank(longitude) && !AppUtils.isBlank(bearing)) {

            double dBearing = Double.parseDouble(bearing);
            // Example with bearingOffset 20: a bearing of 350 gives upper 10 and lower 330, so the
            // window wraps past north.
            upperBearing = getUpperBearing(dBearing);
            lowerBearing = getLowerBearing(dBearing);
            Log.d(TAG, "onLocationChanged: dBearing : " + dBearing);
            Cursor cursor = potholeDatabase.getBadPatchBiResults(latitude, longitude, AppUtils.squareRatio(distance),
                    dBearing, upperBearing, lowerBearing,list);
            if (cursor != null) {
                Log.d(TAG, "onLocationChanged: getBadPatch : " + cursor.getCount());
                if (cursor.getCount() > 0) {
                    // Only the first row is used, so at most one segment changes status and one
                    // notification is posted per call.
                    cursor.moveToFirst();
                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    String chainage = cursor.getString(cursor.getColumnIndex("chainage"));
                    RoadSegment segment = potholeMap.get(id);
                    // The distance argument tells the stage. An on-spot match marks the segment
                    // DELETE, and it is removed on the next update. Any other match marks it USED,
                    // so it is next checked at the on-spot distance.
                    if (distance.equalsIgnoreCase(onSpotDistance)) {
                        segment.setStatus(PotholeStatus.DELETE);
                    } else {
                        segment.setStatus(PotholeStatus.USED);
                    }
                    potholeMap.put(id, segment);
                    // Cancels the earlier warning under id 101, so the new one is posted fresh
                    // rather than updating it.
                    getNotificationManager().cancel(101);
                    lastAlertTime = System.currentTimeMillis();
                    // The warning sound and channel are the defaults. Only the on-spot branch on
                    // Android O and above switches to the alert sound and channel, so below O both
                    // stages use the warning sound.
                    Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ss);
                    NotificationChannel channel = MyApp.getPotholeWarningChannel();
                    String CHANNEL_ID="com.lanrino.roadbouncesocial.POTHOLEWARNING";
                    String message = "";
                    if (distance.equalsIgnoreCase(beforeSpotDistance)) {
                        message = getString(R.string.before_spot_notification);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ss);
                            channel = MyApp.getPotholeWarningChannel();
                            CHANNEL_ID="com.lanrino.roadbouncesocial.POTHOLEWARNING";
                        }

                    } else if (distance.equalsIgnoreCase(onSpotDistance)) {
                        message =getString(R.string.on_spot_notification);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.s_target);
                            channel = MyApp.getPotholeAlertChannel();
                            CHANNEL_ID="com.lanrino.roadbouncesocial.POTHOLEALERT";
                        }
                    }
                    // Android O and above need a channel id; older versions take the
                    // NotificationCompat path without one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        showNotification(message, 101, alarmSound, channel, CHANNEL_ID);
                    } else {
                        showLegacyNotification(message, 101, alarmSound);
                    }
                }
                // Closed whether or not a row matched.
                if (!cursor.isClosed())
                    cursor.close();
            }
        }
    }
    /**
     * Subtracts bearingOffset and wraps negatives into 0 to 360: with offset 20, a bearing of 10
     * gives 350 and 45 gives 25.
     */
    private double getLowerBearing(double dBearing) {
        if ((dBearing - bearingOffset) < 0) {
            return 360 - Math.abs(dBearing - bearingOffset);
        } else {
            return dBearing - bearingOffset;
        }
    }
    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }
    /**
     * Requests updates with this service as the listener only when fine location permission is
     * granted; otherwise no updates are requested.
     */
    protected void requestLocationUpdates() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            //Do nothing
        } else {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
    }
    /**
     * Seeds lastLocation so the first update can already compute a bearing, then starts updates.
     */
    @Override
    public void onConnected(Bundle bundle) {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            //Do nothing
        } else {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        }
        // onCreate sets locationRequest before calling apiClient.connect().
        if (locationRequest != null) {
            requestLocationUpdates();
        }
    }
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Creates the database, map and client, configures the location request and starts connecting.
     * Updates begin in onConnected once the connection completes.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        potholeDatabase = new TripDatabase(this);
        potholeMap = new ConcurrentHashMap<>();
        if (apiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            builder.addApi(LocationServices.API);
            apiClient = builder.build();
        }
        // Must be set before apiClient.connect() below, because onConnected requests updates only when
        // locationRequest is non-null.
        locationRequest = new LocationRequest();
        // At most one update per second, batched for up to three seconds, and only after the
        // device has moved at least 100 m.
        locationRequest.setInterval(1000L);
        locationRequest.setFastestInterval(1000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setMaxWaitTime(3000L);
        locationRequest.setSmallestDisplacement(100.0F);
        apiClient.connect();
        // connect() is asynchronous, so this check normally fails right after it, and the request
        // is made in onConnected instead.
        if (apiClient != null && apiClient.isConnected()) {
            requestLocationUpdates();
        }
        double haversineDistance = AppUtils.haversineDistance(18.562616, 73.779455, 18.564245, 73.776811);
        Log.d(TAG, "onCreate: Distance direct : " + haversineDistance);
    }
    @Override
    public void onDestroy() {
        // Clears the running flag set in onStartCommand and releases the location client.
        super.onDestroy();
        AppUtils.saveToPrefs(MyApp.getAppContext(), false, "IsAlertServiceRunning");
        Log.d(TAG, "Destroy Service");
        apiClient.disconnect();
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Updates the bearing and lastLocation, splits potholeMap by status, and checks each group at
     * its stage distance.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            return;
        }
        if (lastLocation != null) {
            // Uses the previous fix before it is overwritten below, so the bearing follows the
            // direction of travel.
            bearing = AppUtils.bearingDegrees(lastLocation.getLatitude(), lastLocation.getLongitude(), location
                    .getLatitude(), location.getLongitude());
            Log.d(TAG, "onLocationChanged: Bearing of current location : " + bearing);
        }
        lastLocation = location;
        Log.d(TAG, "Location : " + lastLocation.getLatitude() + " : " + lastLocation.getLongitude());

        // Refreshes on updates 0, 8, 16 and so on. With the 100 m minimum displacement, that is at
        // least about 800 m of travel between refreshes.
        if (updateCounter % 8 == 0) {
            refreshNearbyPotholes();
        }
        updateCounter++;
        ArrayList<String> allPotholePoints2Fill = new ArrayList<>();
        ArrayList<String> tmpDetectedPotholePoints2Fill = new ArrayList<>();
        for (Map.Entry<String, RoadSegment> entry : potholeMap.entrySet()) {
            if (entry.getValue().getStatus() == PotholeStatus.NEW) {
                allPotholePoints2Fill.add(entry.getValue().getId());
            } else if (entry.getValue().getStatus() == PotholeStatus.USED) {
                tmpDetectedPotholePoints2Fill.add(entry.getValue().getId());
            } else if (entry.getValue().getStatus() == PotholeStatus.DELETE) {
                Log.d(TAG, "onLocationChanged: delete : ");
                // A removed segment can be added again as NEW by a later refresh.
                potholeMap.remove(entry.getKey());
            }
        }

        // NEW segments are checked at the before-spot distance and USED ones at the on-spot
        // distance, so each segment gets a warning and then an alert.
        if (lastLocation != null) {
            if (allPotholePoints2Fill.size() > 0) {
                checkPotholes(allPotholePoints2Fill, beforeSpotDistance);
            }
            if (tmpDetectedPotholePoints2Fill.size() > 0) {
                checkPotholes(tmpDetectedPotholePoints2Fill, onSpotDistance);
            }
        }
    }
    @Override
    public void onProviderDisabled(String provider) {

    }
    @Override
    public void onProviderEnabled(String provider) {

    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
    /**
     * Adds bearingOffset and wraps values above 360: with offset 20, 350 gives 10. 340 gives
     * exactly 360, which is kept because only values above 360 wrap.
     */
    private double getUpperBearing(double dBearing) {
        if ((dBearing + bearingOffset) > 360) {
            return (dBearing + bearingOffset) % 360;
        } else {
            return dBearing + bearingOffset;
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marks the service as running and moves it to the foreground with notification id 7.
        // START_NOT_STICKY means the system does not restart it after killing it.
        AppUtils.saveToPrefs(MyApp.getAppContext(), true, "IsAlertServiceRunning");
        lastAlertTime = System.currentTimeMillis();
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showNotification(getString(R.string.alert_notification), 7, alarmSound, MyApp.getPotholeServiceChannel(),"com.lanrino.roadbouncesocial.POTHOLESERVICE");
        } else {
            showLegacyNotification(getString(R.string.alert_notification), 7, alarmSound);
        }
        return START_NOT_STICKY;
    }
    /**
     * Builds a channel notification that opens TripOptionActivity when tapped. Id 7 makes it the
     * foreground notification; any other id is posted normally.
     */
    void showNotification(String body, int id, Uri alarmSound, NotificationChannel channel, String CHANNEL_ID) {
        Intent intent = new Intent(this, TripOptionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                0);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(TripOptionActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent mainActivity = stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager mNotificationManager = getNotificationManager();
        // Recreating an existing channel leaves its importance and sound unchanged, so those come
        // from the channel as first created.
        mNotificationManager.createNotificationChannel(channel);
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("ValroBex")
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setSmallIcon(R.drawable.ic_notification_launcher).setWhen(lastAlertTime)
                .setShowWhen(true)
                .setContentIntent(pendingIntent)
                .setSound(alarmSound)
                .setAutoCancel(true).build();

        if (id == 7) {
            startForeground(id, notification);
        } else {
            mNotificationManager.notify(id, notification);
        }
    }
    /**
     * Pre-O variant using NotificationCompat with high priority and the vibration and lights
     * defaults. Ids 7 and 8 start the foreground state; other ids are posted normally.
     */
    private void showLegacyNotification(String body, int id, Uri alarmSound) {
        Intent intent = new Intent(this, TripOptionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                0);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(TripOptionActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent mainActivity =
                stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder
                builder =
                new NotificationCompat.Builder(getApplicationContext());

        builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(body);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(body);
        builder.setStyle(bigTextStyle);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setSmallIcon(R.drawable.ic_notification_launcher);
        builder.setContentIntent(pendingIntent);
        builder.setWhen(lastAlertTime);
        builder.setShowWhen(true);
        builder.setSound(alarmSound);
        builder.setAutoCancel(true);
        Notification notification = builder.build();
        if (id == 7 || id == 8) {
            startForeground(id, notification);
        } else {
            NotificationManager mNotificationManager = getNotificationManager();
            mNotificationManager.notify(id, notification);
        }
    }
    /**
     * Reloads every segment within searchDistance of lastLocation and stores each one not yet held
     * as NEW.
     */
    public void refreshNearbyPotholes() {
        if (lastLocation != null) {
            String latitude = Double.toString(Math.toRadians(lastLocation.getLatitude()));
            String longitude = Double.toString(Math.toRadians(lastLocation.getLongitude()));
            if (!AppUtils.isBlank(latitude) && !AppUtils.isBlank(longitude)) {
                Cursor cursor = potholeDatabase.getNearbyBiResults(latitude, longitude, AppUtils.squareRatio(searchDistance));
                if (cursor != null) {
                    // On an empty cursor moveToFirst leaves it after the last row, so the loop
                    // body never runs.
                    cursor.moveToFirst();
                    Log.d(TAG, "getNearbyLocation:****************************START******************************");
                    Log.d(TAG, "getNearbyLocation: Pull Count (Distance " + AppUtils.squareRatio(searchDistance) + ") : " + cursor
                            .getCount());
                    while (!cursor.isAfterLast()) {
                        String id = cursor.getString(cursor.getColumnIndex("id"));
                        String notificationRefId = cursor.getString(cursor.getColumnIndex("notificationRefId"));
                        // The log below takes the square root of this value times 6371000, the
                        // Earth radius in metres, to show it as a distance.
                        double sqlRadiusDistance = Double.parseDouble(cursor.getString(cursor.getColumnIndex("distance")));
                        String bearingString = cursor.getString(cursor.getColumnIndex("bearing"));
                        String startLat = cursor.getString(cursor.getColumnIndex("startLat"));
                        String startLong = cursor.getString(cursor.getColumnIndex("startLong"));
                        // Rebuilt for every row, so after the loop the field holds the last row
                        // read.
                        currentEntry = new RoadSegment();
                        currentEntry.setId(id);
                        currentEntry.setBearing(bearingString);
                        currentEntry.setNotificationRefId(notificationRefId);
                        currentEntry.setStartLat(startLat);
                        currentEntry.setStartLong(startLong);
                        currentEntry.setStatus(PotholeStatus.NEW);

                        // A segment already held keeps its status, so one already alerted is not
                        // warned of again.
                        potholeMap.putIfAbsent(id, currentEntry);
                        Log.d(TAG, "getNearbyLocation: SQLite Distance : " + Math.sqrt(sqlRadiusDistance) * 6371000 + " notificationRefId : " + notificationRefId + " bearingString : " + bearingString);
                        cursor.moveToNext();
                    }
                    Log.d(TAG, "getNearbyLocation:****************************END******************************");
                    if (!cursor.isClosed())
                        cursor.close();
                }
            }
        }
    }
}
