/*
 * Runs a ride through the newer recording path: the main menu's New Ride opens TestActivity, which
 * asks for fine location, then binds and starts TripService, and the service records from GPS
 * fixes and accelerometer events that the test feeds one second at a time. openRide registers a
 * service the test built as the one the bind returns, so the service field is the instance the
 * screen works with. drive advances latitude and the bump flag, which carry over between calls
 * within a test. Later tests drive the service alone through recording, and the last two open the
 * database file directly to check its upgrade from version 1 and a failed one from version 3.
 */
package com.lanrino.roadbouncesocial;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.util.AppUtils;
import app.valrobex.db.TripDatabase;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Polyline;
import com.lanrino.roadbouncesocial.service.TripService;
import com.lanrino.roadbouncesocial.ui.TestActivity;
import com.lanrino.roadbouncesocial.ui.TripAnalysisActivity;
import com.lanrino.roadbouncesocial.ui.TripOptionActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Recording a ride: TestActivity with TripService, the location and accelerometer coming from the
 * host's shadows; then the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
// TripService times its readings with System.currentTimeMillis: instrumented, it reads the host's clock
@Config(instrumentedPackages = "com.lanrino.roadbouncesocial.service", shadows = RecordRideTest.RoadGeocoder.class)
public class RecordRideTest {
    /** The device's geocoder: every place is on a road in India. */
    @Implements(Geocoder.class)
    public static class RoadGeocoder {
        /**
         * Called in place of Geocoder's lookup; the latitude in the first line makes every address
         * distinct, so start and end can be told apart.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "MG Road/" + latitude);
            address.setAddressLine(1, "Bengaluru");
            address.setCountryName("India");
            return Collections.singletonList(address);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * Raised by 0.0001 before each GPS fix, so a test's first fix is at 12.9701.
     */
    private double latitude = 12.97;
    /**
     * Flipped before each reading, so the vertical value alternates between 11 and 8.5.
     */
    private boolean bump;
    /**
     * Built by openRide and bound to the screen, or built alone by recording.
     */
    private TripService service;

    @Before
    public void setUp() {
        // the calibration the app saves before a first ride
        AppUtils.saveToPrefs(app, 5.0f, "variationOnDevice");
        // a device's clock reads a date, not the host's few milliseconds since start (2024-03-01)
        SystemClock.setCurrentTimeMillis(1709280000000L);
        // The service finds an accelerometer only because it is registered here.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
        // BiCalculationTask's work runs as soon as it is queued; its result still comes from the looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** One second of driving per speed: a fix about 11 m further north, then an accelerometer reading. */
    private void drive(float... kmh) {
        for (float speed : kmh) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude += 0.0001);
            fix.setLongitude(77.59);
            // km/h to m/s, the unit Location speed takes: 36 km/h is 10 m/s.
            fix.setSpeed(speed / 3.6f);
            fix.setAccuracy(5);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
            // The fix is handled before the reading that follows it.
            shadowOf(Looper.getMainLooper()).idle();
            bump = !bump;
            shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer)
                            .setValues(new float[]{0, 0.5f, bump ? 11f : 8.5f})
                            .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
            // Moves the clock a full second and runs what falls due in it, so each pass is one
            // second of driving.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    /**
     * New Ride from the main menu: TestActivity asks for location, the user allows it, at once or
     * only once the screen has bound the service and its client has connected.
     */
    private TestActivity openRide(boolean allowAfterBind) {
        // the device's location mode
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // The New Ride view is found by its text and clicked; TestActivity is then built from the
        // intent the menu started.
        TripOptionActivity menu = Robolectric.buildActivity(TripOptionActivity.class).setup().get();
        ArrayList<View> newRide = new ArrayList<>();
        menu.getWindow().getDecorView().findViewsWithText(newRide, "New Ride", View.FIND_VIEWS_WITH_TEXT);
        newRide.get(0).performClick();
        ActivityController<TestActivity> screen = Robolectric.buildActivity(TestActivity.class,
                shadowOf(menu).getNextStartedActivity()).create();
        // Only create has run, and the screen has already asked for fine location.
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions[0]);
        if (!allowAfterBind) {
            allowLocation(screen.get());
        }
        // The host runs the service TestActivity binds and starts, and hands its binder to the bind
        ServiceController<TripService> started = Robolectric.buildService(TripService.class).create();
        // This object is what the screen gets: its binder is registered for TripService's
        // component before the screen binds.
        service = started.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TripService.class),
                service.onBind(null));
        // The rest of the lifecycle runs now, which is when the screen binds.
        screen.start().postCreate(null).resume().visible();
        // the service's client connects and the map is handed over
        shadowOf(Looper.getMainLooper()).idle();
        if (allowAfterBind) {
            allowLocation(screen.get());
        }
        // Delivers the requested start to the same instance, which posts the notification the
        // tests count.
        started.startCommand(0, 1);
        return screen.get();
    }

    private void allowLocation(TestActivity screen) {
        // The permission is granted, then delivered as the request's result; the screen must
        // answer by starting TripService.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        screen.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(TripService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private static GoogleMap map(TestActivity screen) {
        // A one-slot array carries the map out of the callback, which runs once the looper is
        // idled.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.mapTrip))
                .getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private Cursor readings(String tripId) {
        return new TripDatabase(app).getBiResults(tripId);
    }

    @Test
    public void rideIsRecordedAndSaved() {
        TestActivity screen = openRide(false);
        // Opening the ride already shows exactly one notification, the service's.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        // the service's notification carries its stop action
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("com.lanrino.roadbouncesocial.service.STOP_SERVICE",
                shadowOf(shown.actions[0].actionIntent).getSavedIntent().getAction());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnStartRide).performClick();
        // 21 seconds: the first reading is a baseline, and 20 more at 10 m each make 200 m, two
        // segments and two lines on the map.
        for (int i = 0; i < 21; i++) {
            drive(36);
        }
        Cursor rows = readings(service.tripId);
        assertEquals(2, rows.getCount());
        List<Polyline> lines = map(screen).getPolylines();
        assertEquals(2, lines.size());
        rows.moveToFirst();
        assertEquals(36, rows.getInt(rows.getColumnIndex("avgSpeed")));
        rows.moveToLast();
        // Every reading in the last segment was inside 5 to 120 km/h, so its accuracy is 100.0.
        assertEquals("100.0", rows.getString(rows.getColumnIndex("accuracy")));
        // The second line ends where its segment does.
        assertEquals(rows.getDouble(rows.getColumnIndex("endLat")), lines.get(1).getPoints().get(1).latitude, 0);
        assertEquals(Color.GREEN, lines.get(1).getColor());
        // the host's window never turns visible, so its chronometer doesn't tick by itself; the
        // country the geocoder gives (India) shows the distance in km
        screen.onChronometerTick(screen.findViewById(R.id.tripTimer));
        // Two 100 m segments show as 0.2.
        assertEquals("0.2", ((TextView) screen.findViewById(R.id.txtRSDistance)).getText().toString());
        assertEquals("km", ((TextView) screen.findViewById(R.id.distUnit)).getText().toString());

        screen.findViewById(R.id.pauseRide).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing asks for a name first; nothing is saved until a valid one is given.
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // named after the start address's first part, '/' made '-'
        assertEquals("MG Road-12.9702", ((EditText) rename.findViewById(R.id.editTxtTripName)).getText().toString());
        ((EditText) rename.findViewById(R.id.editTxtTripName)).setText(" ");
        // A single space trims to empty: it is refused with a toast and the dialog stays open.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("You need to provide a valid name to save this Ride", ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());
        ((EditText) rename.findViewById(R.id.editTxtTripName)).setText("School run");
        // A valid name finishes the trip and opens its analysis.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent analysis = shadowOf(app).getNextStartedActivity();
        assertEquals(TripAnalysisActivity.class.getName(), analysis.getComponent().getClassName());
        assertEquals(service.tripId, analysis.getStringExtra("tripId"));
        Cursor trip = new TripDatabase(app).getTrip(service.tripId);
        trip.moveToFirst();
        assertEquals("School run", trip.getString(trip.getColumnIndex("name")));
        assertEquals(1, trip.getInt(trip.getColumnIndex("iscompleted")));
        assertEquals("0.2", trip.getString(trip.getColumnIndex("distance")));
        assertEquals("India", trip.getString(trip.getColumnIndex("country")));
        // The start point joins the geocoder's two lines with ", "; its latitude is the second
        // fix's, 12.9702, as in the default name.
        assertEquals("MG Road/12.9702, Bengaluru", trip.getString(trip.getColumnIndex("startpoint")));
        // 21 fixes end at 12.9721, so the end point begins with 12.972.
        assertTrue(trip.getString(trip.getColumnIndex("endpoint")).startsWith("MG Road/12.972"));
    }

    @Test
    public void rideAllowedOnTheRideScreenIsRecordedAndDrawn() {
        TestActivity screen = openRide(true);
        // 11 seconds give a baseline and then 100 m, exactly one segment, drawn as one line even
        // though the grant came after the bind.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnStartRide).performClick();
        for (int i = 0; i < 11; i++) {
            drive(36);
        }
        assertEquals(1, readings(service.tripId).getCount());
        assertEquals(1, map(screen).getPolylines().size());
    }

    /** TripService as TestActivity leaves it once Start allowed auto start. */
    private void recording() {
        // No screen is built: the service is created directly, with the permission granted and
        // allowAutoStart on.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        service = Robolectric.buildService(TripService.class).create().get();
        service.allowAutoStart = true;
    }

    @Test
    public void serviceRecreatedByTheSystemWithNoIntentKeepsRecording() {
        recording();
        // A null intent, as when the system recreates the service, is still accepted: sticky, with
        // the notification posted.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void segmentClosesAt100Metres() {
        recording();
        // the first reading only sets the baseline; each later one at 36 km/h covers 10 m
        drive(36, 36, 36, 36, 36, 36, 36, 36, 36, 36);
        // Ten readings: a baseline and 90 m, short of a segment.
        assertEquals(0, readings(service.tripId).getCount());
        drive(36);
        // The eleventh reading reaches 100 m and closes it.
        assertEquals(1, readings(service.tripId).getCount());
    }

    @Test
    public void readingsOutside5To120KmhAreBadSamples() {
        recording();
        // 10, 0.8, 36.1, 10, 36.1 and 10 m: the segment closes with three of its six readings outside
        drive(36, 36, 3, 130, 36, 130, 36);
        Cursor rows = readings(service.tripId);
        rows.moveToFirst();
        // 10 + 0.8 + 36.1 + 10 + 36.1 + 10 ≈ 103 m closes one segment, and three good readings out
        // of six give 50.0.
        assertEquals(1, rows.getCount());
        assertEquals("50.0", rows.getString(rows.getColumnIndex("accuracy")));
    }

    @Test
    public void stopWithNoSegmentDeletesTripAndReturnsToMenu() {
        TestActivity screen = openRide(false);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnStartRide).performClick();
        // Three seconds make only 20 m, so no segment exists when the ride is stopped.
        drive(36, 36, 36);
        screen.findViewById(R.id.pauseRide).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The trip is deleted and the notification cancelled; the screen then returns to the menu
        // and finishes.
        assertEquals(0, new TripDatabase(app).getTrip(service.tripId).getCount());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertEquals("Oops ! You may not have driven your vehicle so no data saved", ShadowToast.getTextOfLatestToast());
        assertEquals(TripOptionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void upgradeFromVersion1ReachesVersion4Schema() {
        TripDatabase db = new TripDatabase(app);
        SQLiteDatabase v1 = app.openOrCreateDatabase("roadbouncesocial.db", 0, null);
        // The helper's own table SQL, read by reflection, builds a version 1 file by hand under
        // the name the helper opens.
        for (String table : new String[]{"createTripTableSql", "createBiResultTableSql", "createCountryUnitTableSql"}) {
            v1.execSQL(ReflectionHelpers.getField(db, table));
        }
        // Marked version 1 and closed, so TripDatabase's next open runs its upgrade.
        v1.setVersion(1);
        v1.close();
        // Saving a trip is the first use, which opens the file and upgrades it.
        String tripId = Fixtures.saveTrip(app, "Ring road", "2024-03-01 08:00:00", null,
                new double[]{12.97, 77.59, 12.971, 77.59, 120});
        Cursor row = db.getBiResults(tripId);
        assertTrue(row.moveToFirst());
        // The upgrade appends six columns after the first fifteen of the readings table;
        // subList(15, 21) takes exactly those.
        assertEquals(Arrays.asList("startLatRad", "endLatRad", "startLongRad", "endLongRad", "bearing", "notificationRefId"),
                Arrays.asList(row.getColumnNames()).subList(15, 21));
        // endLatRad holds the end latitude, 12.971 degrees, in radians.
        assertEquals(Math.toRadians(12.971), row.getDouble(row.getColumnIndex("endLatRad")), 1e-12);
        // The shared campaigns table exists after the upgrade, with these columns in this order.
        assertEquals(Arrays.asList("id", "tripId", "tripName", "campId", "campName", "campaign_logo"),
                Arrays.asList(db.getSharedCampaigns().getColumnNames()));
    }

    @Test
    public void failedUpgradeKeepsTheOldVersionToRetry() {
        SQLiteDatabase v3 = app.openOrCreateDatabase("roadbouncesocial.db", 0, null);
        // from_3_to_4.sql creates this table: its statement fails
        v3.execSQL("create table sharedCampaigns (id text)");
        // At version 3 only the step to 4 runs.
        v3.setVersion(3);
        v3.close();
        // The failure surfaces on first use as a RuntimeException.
        assertThrows(RuntimeException.class, () -> new TripDatabase(app).getAllTrips());
        // SQLiteOpenHelper records the new version only after the upgrade succeeds, so the file
        // stays at 3 and the next open tries again.
        assertEquals(3, app.openOrCreateDatabase("roadbouncesocial.db", 0, null).getVersion());
    }
}
