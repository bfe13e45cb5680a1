/*
 * Drives MainActivity's recording end to end on the host. startRide taps START in the opening
 * dialog; fix sends a GPS fix; drive sends accelerometer readings 125 ms apart on a clock the test
 * moves; pump gives the main looper one frame to deliver results. A fix must come before readings
 * count, since its speed decides whether they are kept and how far they go, and the first reading
 * after a fix is only a baseline. Assertions read the screen's text, the bar chart's first data
 * set and the trip and segment rows in TripDatabase.
 */
package com.lanrino.roadbouncesocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.util.AppUtils;
import app.valrobex.db.TripDatabase;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.lanrino.roadbouncesocial.ui.HomeActivity;
import com.lanrino.roadbouncesocial.ui.MainActivity;
import com.lanrino.roadbouncesocial.ui.TripAnalysisActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The older recording screen: START, GPS fixes and accelerometer readings become 100 m segments,
 * bars on the chart and a trip. MainActivity is instrumented so that its clock
 * (System.currentTimeMillis) is the host's, moved on by the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanrino.roadbouncesocial.ui.MainActivity")
public class MainRideTest {
    /**
     * Set once per test in startRide and read by every helper.
     */
    private SensorManager sensors;
    private Sensor accelerometer;
    private MainActivity activity;
    private TripDatabase db;

    @Before
    public void startRide() {
        Application app = RuntimeEnvironment.getApplication();
        // The location grant and the saved calibration are both in place before the activity is
        // built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppUtils.saveToPrefs(app, 5.0f, "variationOnDevice");
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer");
        // A gyroscope is registered too, though only the accelerometer ever gets readings here.
        addSensor(Sensor.TYPE_GYROSCOPE, "Gyroscope");
        // Each reading's task runs as it is executed; its onPostExecute still waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Frames come as the clock moves on, as on a device, not at once with the clock pushed on.
        ShadowChoreographer.setPaused(true);
        // setup runs create through resume, leaving the START dialog showing.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        db = new TripDatabase(activity);
        ShadowDialog.getLatestDialog().findViewById(R.id.startRide).performClick();
        pump();
    }

    private Sensor addSensor(int type, String name) {
        // The shadow SensorManager lists only sensors added this way.
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensor).setName(name);
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    /** A GPS fix, 5 m accurate, moving at speed m/s. */
    private void fix(float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.95);
        fix.setLongitude(35.91);
        fix.setSpeed(speed);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix reaches the activity through the shadow LocationManager; the pump lets the
        // screen's text updates run.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        pump();
    }

    /** One accelerometer reading every 125 ms, lying flat, with a jolt added upwards (m/s²). */
    private void drive(float... jolts) {
        for (float jolt : jolts) {
            // The clock moves 125 ms before each reading, so n readings span n × 125 ms of
            // driving, and each timestamp is taken after the move.
            ShadowSystemClock.advanceBy(Duration.ofMillis(125));
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0f, 0f, 9.8f + jolt}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        }
    }

    /** 27 readings: at 108 km/h they cover 101.25 m, one segment. */
    private static float[] segment(float... jolts) {
        // Unused slots stay 0, a flat reading; callers pass at most 27 jolts, or the copy throws.
        float[] readings = new float[27];
        System.arraycopy(jolts, 0, readings, 0, jolts.length);
        return readings;
    }

    /**
     * Lets the main looper run for one frame. While recording, the duration display reposts itself
     * at once, but each run waits behind the next frame that its text change asks for.
     */
    private static void pump() {
        // Advances the clock 20 ms while running whatever falls due, which is why every helper
        // that changes state ends with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void clockTo(long uptimeMillis) {
        // Sets an absolute uptime rather than a step, so readings sent in between fall inside the
        // gap; the target must not be earlier than now.
        ShadowSystemClock.advanceBy(Duration.ofMillis(uptimeMillis - SystemClock.uptimeMillis()));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String column(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndexOrThrow(name));
    }

    /**
     * Entry 0 of this data set is a placeholder, so segment n is the bar at index n.
     */
    private IBarDataSet bars() {
        return ((BarChart) activity.findViewById(R.id.chart_view)).getData().getDataSetByIndex(0);
    }

    private Cursor trips() {
        return db.getAllTrips();
    }

    private Cursor segments(Cursor trips, int position) {
        trips.moveToPosition(position);
        // Positions follow getAllTrips' order; in the two-trip test the earlier, closed trip is at
        // 0.
        return db.getBiResults(column(trips, "id"));
    }

    @Test
    public void recordsTripWithSegmentsAndBarsUntilEndButton() {
        // 30 m/s is 108 km/h, inside the 5 to 120 window.
        fix(30f);
        assertEquals("Reading in progress, don't move your phone", text(R.id.textViewVehicle));
        assertEquals("Speed: 108 kmph", text(R.id.textViewVehicleSpeed));
        assertEquals("GPS: Good", text(R.id.tvGpsValue));
        drive(0f); // the first reading is only the baseline
        drive(segment(0f, 5f));
        drive(segment(0f, 30f));
        // Two 101.25 m segments show as 0.2, in km to one decimal.
        assertEquals("0.2", text(R.id.txtRSDistance));

        // The pause button ends the ride here and opens the analysis of the finished trip.
        activity.findViewById(R.id.pauseRide).performClick();
        pump();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TripAnalysisActivity.class.getName(), next.getComponent().getClassName());
        Cursor trip = db.getTrip(next.getStringExtra("tripId"));
        trip.moveToFirst();
        assertEquals("1", column(trip, "iscompleted"));
        assertEquals("0.2", column(trip, "distance"));
        Cursor segments = db.getBiResults(column(trip, "id"));
        assertEquals(2, segments.getCount());
        assertEquals(3, bars().getEntryCount()); // a placeholder, then a bar a segment
        while (segments.moveToNext()) {
            // Segment rows come back in order, so position p pairs with bar p + 1; each bar's
            // height, to two decimals, is the stored bi value, and orderId counts from 1.
            BarEntry bar = bars().getEntryForIndex(segments.getPosition() + 1);
            assertTrue(bar.getY() > 0);
            assertEquals(String.format("%.2f", bar.getY()), column(segments, "bi"));
            assertEquals(segments.getPosition() + 1, segments.getInt(segments.getColumnIndexOrThrow("orderId")));
            assertEquals("108", column(segments, "avgSpeed"));
        }
        trip.close();
        segments.close();
    }

    @Test
    public void startItemWithNoReadingQueuedFinishesTrip() {
        fix(30f);
        drive(0f);
        drive(segment());
        pump(); // every reading's task has finished
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.Start, 0);
        // With no reading still queued, the toolbar's Start item closes the trip and opens its
        // analysis.
        assertEquals(TripAnalysisActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fixOutsideSpeedWindowRecordsNothingAndStartItemDeletesTrip() {
        fix(36f); // 129.6 km/h
        assertEquals("Drive between 5 - 120 kmph.", text(R.id.textViewVehicle));
        // Readings at that speed are dropped, so 54 of them add no distance.
        drive(segment(0f, 5f));
        drive(segment(0f, 5f));
        assertEquals("0.0", text(R.id.txtRSDistance));

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.Start, 0);
        // With no segment saved, the Start item deletes the trip and returns to the saved-rides
        // home instead of the analysis.
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, trips().getCount());
    }

    @Test
    public void bumpsAreCountedPerSegment() {
        fix(30f);
        drive(0f);
        // A jolt of 5 filters to 4.0 and a dip of 5 to -4.1 (bumps); one of 3 to 2.4 (none).
        drive(segment(0f, 5f, 0f, 0f, 0f, 0f, 0f, 0f, 3f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, -5f));
        drive(segment(0f, 5f));
        Cursor segments = segments(trips(), 0);
        segments.moveToFirst();
        // Counts are kept per segment: the first holds two bumps, the second one.
        assertEquals("2", column(segments, "potholecount"));
        segments.moveToNext();
        assertEquals("1", column(segments, "potholecount"));
        segments.close();
    }

    @Test
    public void fixMoreThan10sAfterTheLastClosesTripAndStartsNewOne() {
        // Times count from this fix's uptime; the 28 readings that follow take 3.5 s, which
        // clockTo folds into the 9.9 s.
        long first = SystemClock.uptimeMillis();
        fix(30f);
        drive(0f);
        drive(segment());
        clockTo(first + 9900);
        fix(30f); // 9.9 s after the last fix: the same trip
        assertEquals(1, trips().getCount());

        // 10.1 s after the fix at 9.9 s: the gap runs from the latest fix, not the first, and
        // passes 10 s.
        clockTo(first + 9900 + 10100);
        fix(30f);
        // The closed trip is saved without opening the analysis, while recording goes on.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Cursor trips = trips();
        assertEquals(2, trips.getCount());
        trips.moveToFirst();
        assertEquals("1", column(trips, "iscompleted"));
        // It keeps its one segment, 101.25 m, shown as 0.1.
        assertEquals("0.1", column(trips, "distance"));
        drive(0f);
        drive(segment());
        // Readings after the break land in the new trip, the second row.
        assertEquals(1, segments(trips, 0).getCount());
        assertEquals(1, segments(trips, 1).getCount());
        trips.close();
    }

    @Test
    public void gapBeforeTheFirstSegmentDropsTheEmptyTripAndRecordingGoesOn() {
        long first = SystemClock.uptimeMillis();
        fix(30f);
        drive(0f);
        // The 10.1 s gap comes before any segment, so the first trip is dropped instead of closed,
        // and a single trip remains.
        clockTo(first + 10100);
        fix(30f);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, trips().getCount());
        drive(0f);
        drive(segment());
        // Recording carries on into the new trip.
        assertEquals(1, segments(trips(), 0).getCount());
    }

    @Test
    public void leftAxisGrowsPastTheHighestBar() {
        BarChart chart = activity.findViewById(R.id.chart_view);
        // The axis keeps the chart's starting maximum while every bar stays below 100.
        float initial = chart.getAxisLeft().getAxisMaximum();
        fix(30f);
        drive(0f);
        drive(segment(0f, 50f));
        assertTrue(bars().getEntryForIndex(1).getY() < 100);
        assertEquals(initial, chart.getAxisLeft().getAxisMaximum(), 0f);
        // The 300 jolt makes the highest bar and the 150 jolt a lower one, still above 100; the
        // axis ends at 100 plus the highest, so the later, lower bar does not pull it down.
        drive(segment(0f, 300f));
        drive(segment(0f, 150f));
        float highest = bars().getEntryForIndex(2).getY();
        float lower = bars().getEntryForIndex(3).getY();
        assertTrue(lower > 100 && lower < highest);
        assertEquals(100 + highest, chart.getAxisLeft().getAxisMaximum(), 0f);
    }
}
