/*
 * Robolectric tests that save a trip with Fixtures.saveTrip and open TripAnalysisActivity on it.
 * They then check the polylines and markers on the map, the summary texts, the notificationRefId
 * column written back to the database, and the shared JPEG. AsyncTasks run inline and each open
 * idles the main looper, so posted results are applied before any assertion. Each reading is a
 * 0.001° northward segment, and its bi value alone picks the segment's colour band.
 */
package com.lanrino.roadbouncesocial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import app.util.AppUtils;
import app.valrobex.db.TripDatabase;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.lanrino.roadbouncesocial.ui.HomeActivity;
import com.lanrino.roadbouncesocial.ui.TripAnalysisActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;


/** The ride quality report: map segments, summary, notification rows, the shared image. */
@RunWith(RobolectricTestRunner.class)
public class TripReportTest {
    /**
     * RED marks poor segments and AMBER marks the middle band; Color.GREEN and Color.BLACK come
     * from Color.
     */
    private static final int RED = Color.rgb(255, 0, 0);
    private static final int AMBER = Color.parseColor("#FFC300");
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final ExternalResource server = Fixtures.campaignServer();

    @Before
    public void setUp() {
        // background work runs at once, its results reach the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Location and storage permissions are granted up front, so permission checks in the code
        // under test pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }


    /** Readings (bi values) along a line from 40.70, -74.00 (no campaign there); ranges 300/600. */
    private String trip(String country, double... bis) {
        // Each row is start latitude, start longitude, end latitude, end longitude and bi. Six
        // readings span 40.700 to 40.706, which are the marker positions checked later.
        double[][] rows = new double[bis.length][];
        for (int i = 0; i < bis.length; i++) {
            rows[i] = new double[]{40.70 + i * 0.001, -74.00, 40.70 + (i + 1) * 0.001, -74.00, bis[i]};
        }
        // The trip is named after its reading count, so six readings give "Ride 6", the name of
        // the shared image file.
        return Fixtures.saveTrip(context, "Ride " + bis.length, "2024-03-05 08:15:00", country, rows);
    }

    private static Activity open(String tripId, boolean isNewTrip) {
        Activity activity = Robolectric.buildActivity(TripAnalysisActivity.class,
                new Intent().putExtra("tripId", tripId).putExtra("isNewTrip", isNewTrip)).setup().get();
        // Idling runs the results that loading posts to the main looper.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static GoogleMap map(Activity activity) {
        // A one-element array holds the map, because the anonymous callback can only capture
        // effectively final locals. It stays null if the map never becomes ready.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((TripAnalysisActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // The callback is delivered only once the looper runs.
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    private static List<Integer> colours(Activity activity) {
        List<Integer> colours = new ArrayList<>();
        for (Polyline line : map(activity).getPolylines()) {
            colours.add(line.getColor());
        }
        return colours;
    }

    /** One column of the trip's readings, in their order. */
    private List<String> column(String tripId, String name) {
        List<String> values = new ArrayList<>();
        // The cursor is read to its end and then closed. getString returns null for SQL NULL,
        // which is what the null assertions below rely on.
        Cursor rows = new TripDatabase(context).getBiResults(tripId);
        while (rows.moveToNext()) {
            values.add(rows.getString(rows.getColumnIndex(name)));
        }
        rows.close();
        return values;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void reportDrawsSumsUpRecordsAlertsAndSharesImage() throws Exception {
        String tripId = trip("United States", 100, 700, 400, 200, 900, 800);
        Activity report = open(tripId, true);

        GoogleMap map = map(report);
        // Bands use 300 and 600: 100 and 200 are green, 400 amber, and 700, 900 and 800 red.
        assertEquals(Arrays.asList(Color.GREEN, RED, AMBER, Color.GREEN, RED, RED), colours(report));
        LatLng start = map.getMarkers().get(0).getPosition();
        LatLng end = map.getMarkers().get(1).getPosition();
        assertEquals("40.700,-74.000 40.706,-74.000", String.format(Locale.ROOT, "%.3f,%.3f %.3f,%.3f",
                start.latitude, start.longitude, end.latitude, end.longitude));
        assertEquals("0.37 Miles surveyed", text(report, R.id.tvRideShortSummery));
        assertEquals("24.85 Mph", text(report, R.id.txtSpeedText));
        assertEquals("0.19 Mi Poor", text(report, R.id.tvPoorPercent));

        // a bad reading from the 4th on marks the reading three back with its own id
        List<String> ids = column(tripId, "id");
        List<String> refs = column(tripId, "notificationRefId");
        // Reading 4 (900) flags reading 1 and reading 5 (800) flags reading 2. Reading 3 (200) is
        // not bad, so reading 0 stays null.
        assertEquals(Arrays.asList(ids.get(4), ids.get(5)), refs.subList(1, 3));
        assertEquals(Arrays.asList(null, null, null, null), Arrays.asList(refs.get(0), refs.get(3), refs.get(4), refs.get(5)));

        // With country India, distances are reported in Km instead of Miles.
        Activity kmReport = open(trip("India", 100, 400, 900), false);
        assertEquals("0.3 Km surveyed", text(kmReport, R.id.tvRideShortSummery));
        // Only one of the three readings (100) is good, giving 0.1 Km.
        assertEquals("0.1 Km Good", text(kmReport, R.id.tvGoodPercent));

        report.findViewById(R.id.frgShare).performClick();
        // The image is built by posted work, so the looper is idled before the share intent is
        // read.
        ShadowLooper.idleMainLooper();
        Intent share = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.lanrino.roadbouncesocial.fileProvider/external/ValroBex/Ride%206.jpg",
                image.toString());
        // header, map snapshot and summary stacked in one JPEG, read back through the provider
        Bitmap shared = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(image));
        assertEquals(report.findViewById(R.id.rideSummeryHeader).getHeight() + report.findViewById(R.id.map).getHeight()
                + report.findViewById(R.id.rideSummery).getHeight(), shared.getHeight());

        // back after a finished recording goes home
        AppUtils.saveToPrefs(context, true, "IsTripStopped");
        // Back goes home here because IsTripStopped is true.
        report.onBackPressed();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(report).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rangeBoundsBelongToTheBandAboveAndNoGpsReadingsDrawBlack() {
        Activity report = open(trip(null, 299, 300, 599, 600, 9999, 900), false);
        // 300 and 600 fall in the band above them. The 9999 reading draws black and counts under
        // NO GPS, while 600 and 900 make 0.2 Km Poor.
        assertEquals(Arrays.asList(Color.GREEN, AMBER, AMBER, RED, Color.BLACK, RED), colours(report));
        assertEquals("0.1 Km NO GPS", text(report, R.id.tvNoGPSPercent));
        assertEquals("0.2 Km Poor", text(report, R.id.tvPoorPercent));
    }

    @Test
    public void refreshRedrawsTheSameSummaryAndFlagsOnlyFromItsOwnPass() {
        String tripId = trip("India", 900, 100, 900, 100, 100);
        Activity report = open(tripId, false);
        // The refresh runs the whole pass again and must give the same summary: three readings of
        // 100 make 0.3 Km Good.
        shadowOf(report).clickMenuItem(R.id.refresh);
        assertEquals("0.3 Km Good", text(report, R.id.tvGoodPercent));
        // the first reading has no readings before it to flag
        assertEquals(Arrays.asList(null, null, null, null, null), column(tripId, "notificationRefId"));
    }

    @Test
    @Config(shadows = RecordRideTest.RoadGeocoder.class)
    public void tripWithNoDistanceOrPlacesGetsThemFromItsReadings() {
        // Ten segments of 100 with the stored distance cleared, so the activity recomputes 1 Km
        // from the readings.
        String tripId = trip(null, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100);
        new TripDatabase(context).setTripDistance(tripId, "");
        Activity report = open(tripId, false);
        assertEquals("1 Km surveyed", text(report, R.id.tvRideShortSummery));
        // west of Greenwich
        assertEquals("MG Road/40.7, Bengaluru", text(report, R.id.txtFromText));
    }

    @Test
    public void tripWithoutReadingsDrawsNothing() {
        Activity report = open(trip(null), false);
        // With no readings the map gets neither polylines nor markers, and a toast reports the
        // missing data.
        assertEquals(0, map(report).getPolylines().size() + map(report).getMarkers().size());
        assertEquals("Did we miss anything?\nNo data available for selected ride", ShadowToast.getTextOfLatestToast());
    }
}
