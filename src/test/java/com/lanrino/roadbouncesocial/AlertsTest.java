/*
 * Checks rough-road alerts end to end. Each test saves 100 m segments through Fixtures, flags some
 * with a notification reference, then feeds simulated GPS fixes so that AlertService or the main
 * menu reacts on the main looper. Fixes are placed a given number of metres before the shared
 * start point LAT,LNG along a heading, 2 s apart, so distance and direction to a segment follow
 * from the arguments alone. The service's static fix counter is reset before each test because the
 * every-eighth-fix reload of flagged segments counts from it. Notification 101 carries both the
 * warning and the alert, told apart by channel.
 */
package com.lanrino.roadbouncesocial;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.TextView;

import app.util.AppUtils;
import app.util.CountryUnits;
import app.valrobex.db.TripDatabase;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.lanrino.roadbouncesocial.service.AlertService;
import com.lanrino.roadbouncesocial.ui.TripOptionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rough-road alerts: flagged segments (notificationRefId set) drive AlertService's warnings as the
 * host's GPS fixes come in, and the main menu draws them and switches the service.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * Channel ids of notification 101: the tests expect WARNING on a fix 250 m before a flagged
     * segment's start and ALERT on one 30 m before it.
     */
    private static final String WARNING = "com.lanrino.roadbouncesocial.POTHOLEWARNING";
    private static final String ALERT = "com.lanrino.roadbouncesocial.POTHOLEALERT";
    /**
     * DEG_PER_M turns metres into degrees of latitude at 111195 m per degree. Longitude offsets
     * are also divided by cos(LAT), so an east-west step of 100 m covers 100 m on the ground at
     * 18.5 degrees.
     */
    private static final double LAT = 18.5, LNG = 73.8, DEG_PER_M = 1 / 111195.0;
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Elapsed-realtime of the last simulated fix. Each fix adds 2 s, so two fixes 150 m apart
     * imply 75 m/s.
     */
    private long fixNanos;
    /**
     * Set by startService and kept so tests can read its foreground notification or destroy it.
     */
    private ServiceController<AlertService> service;

    @Before
    public void setUp() throws Exception {
        // Granted up front so the service and the main menu may register for GPS fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A fresh process: the service's fix counter is static.
        Field counter = AlertService.class.getDeclaredField("updateCounter");
        counter.setAccessible(true);
        // setInt on null works because the field is static.
        counter.setInt(null, 0);
    }

    /** Saves one trip of 100 m segments starting at LAT,LNG, one per bearing; returns their ids. */
    private List<String> trip(double... bearings) {
        double[][] rows = new double[bearings.length][];
        for (int i = 0; i < bearings.length; i++) {
            double b = Math.toRadians(bearings[i]);
            // A row is {startLat, startLng, endLat, endLng, bi}: every segment starts at LAT,LNG
            // and ends 100 m along its bearing, with bi 3000. For example, bearing 0 gives end
            // latitude LAT + 100/111195, about 18.500899, with longitude unchanged.
            rows[i] = new double[]{LAT, LNG, LAT + 100 * DEG_PER_M * Math.cos(b),
                    LNG + 100 * DEG_PER_M * Math.sin(b) / Math.cos(Math.toRadians(LAT)), 3000};
        }
        // Reads the rows back to get the ids the database assigned; the tests take their order as
        // the order of the bearings passed in.
        Cursor cursor = new TripDatabase(app).getBiResults(
                Fixtures.saveTrip(app, "Ride", "2024-03-05 10:00:00", null, rows));
        List<String> ids = new ArrayList<>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(cursor.getColumnIndex("id")));
        }
        cursor.close();
        return ids;
    }

    private void flag(String id) {
        // Requiring "SUCCESS" stops a failed flag here rather than letting it surface later as a
        // missing warning.
        assertEquals("SUCCESS", new TripDatabase(app).setNotificationRefId("ref-" + id, id));
    }

    /** A GPS fix metres before LAT,LNG on the way there at heading, 2 s after the previous one. */
    private void fix(double metres, double heading) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        double h = Math.toRadians(heading);
        // Subtracting puts the fix behind LAT,LNG, so driving on along heading reaches the start.
        // For example, fix(250, 0) is 250 m due south.
        location.setLatitude(LAT - metres * DEG_PER_M * Math.cos(h));
        location.setLongitude(LNG - metres * DEG_PER_M * Math.sin(h) / Math.cos(Math.toRadians(LAT)));
        // Strictly increasing elapsed time, 2 s per fix, gives the service a time base between
        // fixes.
        location.setElapsedRealtimeNanos(fixNanos += 2000000000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs the location callbacks posted to the main looper before the caller inspects
        // notifications.
        shadowOf(getMainLooper()).idle();
    }

    private void startService() {
        service = Robolectric.buildService(AlertService.class).create();
        // Lets work posted during onCreate run before onStartCommand with startId 1.
        shadowOf(getMainLooper()).idle();
        service.startCommand(0, 1);
    }

    /** Drives at heading from 1200 m (the last known fix) to 250 m before LAT,LNG; returns the warning. */
    private Notification driveTo250(double heading) {
        // This fix arrives before the service exists, so it can only serve as the last known
        // location. The 400 m fix must raise nothing, and the 250 m fix must raise notification
        // 101; null is returned if it does not.
        fix(1200, heading);
        startService();
        fix(400, heading);
        assertNull(shadowOf(notifications).getNotification(101));
        fix(250, heading);
        return shadowOf(notifications).getNotification(101);
    }

    private boolean runningFlag() {
        // The service's running state is the boolean preference IsAlertServiceRunning, read as
        // false when absent.
        return (Boolean) AppUtils.loadFromPrefs(app, "IsAlertServiceRunning", CountryUnits.ValueKind.BOOLEAN, false);
    }

    @Test
    public void warnsWithin300mThenAlertsWithin50m() {
        // One northbound segment, flagged. Driving north toward it gives a warning at 250 m under
        // the service's foreground notification, then an alert at 30 m. Destroying the service
        // clears the running flag.
        flag(trip(0).get(0));
        assertEquals(WARNING, driveTo250(0).getChannelId());
        assertTrue(runningFlag());
        assertEquals("com.lanrino.roadbouncesocial.POTHOLESERVICE",
                shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        fix(30, 0);
        assertEquals(ALERT, shadowOf(notifications).getNotification(101).getChannelId());
        service.destroy();
        assertFalse(runningFlag());
    }

    @Test
    public void mainMenuDrawsFlaggedSegmentsAndTogglesAlerts() {
        // Two segments from LAT,LNG, one north and one east. Only the east one is flagged, so the
        // map must hold exactly one red polyline ending 100 m east.
        List<String> ids = trip(0, 90);
        flag(ids.get(1));
        ActivityController<TripOptionActivity> controller = Robolectric.buildActivity(TripOptionActivity.class).setup();
        TripOptionActivity menu = controller.get();
        shadowOf(getMainLooper()).idle();
        // Gives the menu a fix 200 m south of the segments before its map is read.
        fix(200, 0);
        // A one-element array lets the anonymous callback hand the map out; idling runs the
        // callback.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) menu.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        shadowOf(getMainLooper()).idle();
        List<Polyline> lines = map[0].getPolylines();
        assertEquals(1, lines.size());
        assertEquals(Color.RED, lines.get(0).getColor());
        LatLng end = lines.get(0).getPoints().get(1);
        assertEquals(LAT, end.latitude, 1e-6);
        assertEquals(LNG + 100 * DEG_PER_M / Math.cos(Math.toRadians(LAT)), end.longitude, 1e-6);
        assertEquals(menu.getString(R.string.alert_notification),
                ((TextView) menu.findViewById(R.id.txtServiceStatus)).getText().toString());

        Button button = menu.findViewById(R.id.btnAlert);
        assertEquals(menu.getString(R.string.alert_start), button.getText().toString());
        // Each click flips the label and starts or stops AlertService, read back from the
        // application's started and stopped service queues.
        button.performClick();
        assertEquals(menu.getString(R.string.alert_stop), button.getText().toString());
        assertEquals(AlertService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        button.performClick();
        assertEquals(menu.getString(R.string.alert_start), button.getText().toString());
        assertEquals(AlertService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // On resume the label follows the running services.
        RunningServiceInfo running = new RunningServiceInfo();
        running.service = new ComponentName(app, AlertService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        // ActivityManager now reports AlertService as running, so pausing and resuming alone must
        // switch the label to alert_stop.
        controller.pause().resume();
        assertEquals(menu.getString(R.string.alert_stop), button.getText().toString());
    }

    @Test
    public void segmentWarnedOfIsNotWarnedOfAgainWhenTheSegmentsReload() {
        flag(trip(0).get(0));
        assertEquals(WARNING, driveTo250(0).getChannelId());
        // Clearing 101 makes any later warning show up as a new notification.
        notifications.cancel(101);
        // to and fro, 110 m apart, until fix 8 reloads the segments on the way there at 140 m
        for (int k = 2; k <= 8; k++) {
            // Fixes 2 to 8 alternate 140, 250, 140 m and so on, all within warning range of the
            // segment already warned of. Fix 8 at 140 m reloads the segments, and the null check
            // shows the reload did not warn again.
            fix(k % 2 == 0 ? 140 : 250, 0);
        }
        assertNull(shadowOf(notifications).getNotification(101));
    }

    @Test
    public void mainMenuEndsItsLocationUpdatesWhenClosed() {
        ActivityController<TripOptionActivity> controller = Robolectric.buildActivity(TripOptionActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
    }

    @Test
    public void bearingWindowSpansNorth() {
        // Heading 355 takes in 335..360 and 0..15.
        flag(trip(5).get(0));
        // Segment bearing 5 and heading 355 are 10 degrees apart across north.
        assertEquals(WARNING, driveTo250(355).getChannelId());
    }

    @Test
    public void segmentRecordedTheOtherWayGetsNoWarning() {
        // The segment runs south while the drive heads north, 180 degrees apart, so neither the
        // 250 m nor the 30 m fix raises anything.
        flag(trip(180).get(0));
        assertNull(driveTo250(0));
        fix(30, 0);
        assertNull(shadowOf(notifications).getNotification(101));
    }

    @Test
    public void flaggedSegmentsReloadOnEveryEighthFix() {
        String id = trip(0).get(0);
        fix(1200, 0);
        startService();
        fix(1050, 0); // fix 0 loads the flagged segments: none yet
        flag(id);
        for (int k = 1; k <= 7; k++) {
            // For k = 1 to 7 this gives 940, 830, 720, 610, 500, 390 and 280 m. The 280 m fix is
            // in range, but the segments loaded at fix 0 predate the flag, so nothing is raised
            // until the reload.
            fix(1050 - 110 * k, 0); // the last at 280 m
        }
        assertNull(shadowOf(notifications).getNotification(101));
        fix(170, 0); // fix 8 loads it again
        assertEquals(WARNING, shadowOf(notifications).getNotification(101).getChannelId());
    }
}
