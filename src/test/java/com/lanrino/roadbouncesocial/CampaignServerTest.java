/*
 * Runs the screens that call the campaign server against the server set up by
 * Fixtures.campaignServer. These are trip reports that sync and share trips, the campaign map, and
 * the share-location list. AsyncTask work runs inline and its results, like Volley's, are posted
 * to the main looper, so helpers idle it after each action. Where the answer comes from Volley's
 * own threads, await polls instead. Assertions check both the screens (dialogs, toasts, map
 * polylines) and the trips the server kept in CampaignServer.trips().
 */
package com.lanrino.roadbouncesocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.util.RestClient;
import app.valrobex.db.TripDatabase;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.lanrino.roadbouncesocial.ui.AllTripMapsActivity;
import com.lanrino.roadbouncesocial.ui.MyApp;
import com.lanrino.roadbouncesocial.ui.Share2Campaign;
import com.lanrino.roadbouncesocial.ui.TripAnalysisActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.CampaignServer;

/** The jobs that talk to the campaign server stand-in: trip sync, campaign share, campaign map, location share. */
@RunWith(RobolectricTestRunner.class)
public class CampaignServerTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Rule
    public final ExternalResource server = Fixtures.campaignServer();

    @Before
    public void setUp() {
        // AsyncTask work runs at once; its results (and Volley's) reach the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granted up front for the screens under test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }


    /** A trip starting in Amman (only the "Amman Roads" campaign is near). */
    private String trip() {
        // Two segments with bi 100 and 500, so saveTrip derives the ranges from 500.
        return Fixtures.saveTrip(app, "Ride", "2024-03-05 08:15:00", null,
                new double[]{31.95, 35.91, 31.951, 35.91, 100}, new double[]{31.951, 35.91, 31.952, 35.91, 500});
    }

    private static TripAnalysisActivity open(String tripId) {
        // The report reads its trip from the tripId extra; idling lets its startup sync finish
        // before the test looks.
        TripAnalysisActivity report = Robolectric.buildActivity(TripAnalysisActivity.class,
                new Intent().putExtra("tripId", tripId)).setup().get();
        idle();
        return report;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (Volley answers from its own threads). */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s, idling each round so posted callbacks run. The
        // final assert fails the test if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private int uploaded(String tripId) {
        Cursor cursor = new TripDatabase(app).getTrip(tripId);
        cursor.moveToFirst();
        // The tests expect 1 once the server accepted the trip and 0 otherwise.
        int uploaded = cursor.getInt(cursor.getColumnIndex("isuploaded"));
        cursor.close();
        return uploaded;
    }

    private static List<String> texts(View view, List<String> found) {
        // Empty texts are kept too, so blank list rows still count.
        if (view instanceof TextView && view.isShown()) {
            found.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static AlertDialog dialog() {
        // Callers rely on each step opening a new dialog, so the latest one is the one just shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Dialog buttons answer through a handler. */
    private static void click(AlertDialog dialog, int button) {
        // The click only posts the answer; idling delivers it.
        dialog.getButton(button).performClick();
        idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Share, pick the campaign row named name, confirm; returns the answer's dialog. */
    private static AlertDialog shareTo(Activity report, String name) {
        // The picker list must hold exactly name, the only campaign near the trip.
        report.findViewById(R.id.frgShare).performClick();
        idle();
        View list = dialog().findViewById(R.id.rvAlertCampaignList);
        assertEquals(Arrays.asList(name), texts(list, new ArrayList<String>()));
        list.findViewById(R.id.tvCampaignName).performClick();
        idle();
        assertEquals("Are you sure?", message(dialog()));
        // Confirming posts the share; the returned dialog is the server's answer, whose buttons
        // the callers press.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        return dialog();
    }

    private static GoogleMap map(FragmentActivity activity) {
        // A one-element array carries the map out of the anonymous callback; idling runs it.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        idle();
        return map[0];
    }

    private Share2Campaign shareLocation(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // The fix is simulated before Share2Campaign is built, so a location exists from the
        // screen's start.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        Share2Campaign share = Robolectric.buildActivity(Share2Campaign.class).setup().get();
        idle();
        return share;
    }

    @Test
    public void openingAnUnsentTripSyncsItOnce() {
        String tripId = trip();
        // The first open syncs the unsent trip, and the server's first trip carries its id as
        // tripMobileId.
        open(tripId);
        assertEquals(1, uploaded(tripId));
        assertEquals(1, CampaignServer.trips().size());
        assertEquals(tripId, CampaignServer.trips().get(0).optString("tripMobileId"));

        // Reopening posts nothing more because the trip is now marked uploaded.
        open(tripId);
        assertEquals(1, CampaignServer.trips().size());
    }

    @Test
    public void shareToCampaignPostsUnderItRecordsItAndRefusesItTwice() {
        String tripId = trip();
        TripAnalysisActivity report = open(tripId);

        AlertDialog shared = shareTo(report, "Amman Roads");
        assertEquals("Your trip has been shared successfully. Thank you for your valuable contribution.",
                message(shared));
        // Index 1 is the share post, after the sync from open(); it carries the campaign's buId.
        assertEquals("bu-amman-001", CampaignServer.trips().get(1).optString("buId"));
        // Closing the answer with the negative button still records the share locally under that
        // buId.
        click(shared, DialogInterface.BUTTON_NEGATIVE);
        Cursor row = new TripDatabase(app).getSharedCampaign("bu-amman-001");
        assertTrue(row.moveToFirst());
        assertEquals(tripId, row.getString(row.getColumnIndex("tripId")));
        row.close();

        // A second share of the same trip is refused on the device: no third post reaches the
        // server.
        AlertDialog again = shareTo(report, "Amman Roads");
        assertEquals("This trip is already shared with this campaign.", message(again));
        assertEquals(2, CampaignServer.trips().size());
        // The positive button on the refusal opens the campaign map for that buId.
        click(again, DialogInterface.BUTTON_POSITIVE);
        Intent map = shadowOf(report).getNextStartedActivity();
        assertEquals(AllTripMapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("bu-amman-001", map.getStringExtra("BUID"));
    }

    @Test
    public void showOnMapAfterAShareRecordsItToo() {
        TripAnalysisActivity report = open(trip());
        // The positive button right after a share opens the map and also records the share, as the
        // refusal that follows shows.
        click(shareTo(report, "Amman Roads"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(AllTripMapsActivity.class.getName(),
                shadowOf(report).getNextStartedActivity().getComponent().getClassName());
        assertEquals("This trip is already shared with this campaign.", message(shareTo(report, "Amman Roads")));
    }

    @Test
    public void campaignMapDrawsReadingsInTheirColoursButNoneWithoutCategory() throws Exception {
        // goodRange 300, averageRange 600: G, A, P, and an index that is no number (no category)
        JSONArray readings = new JSONArray();
        // With goodRange 300 and averageRange 600, 100 falls in G, 400 in A and 900 in P, while
        // "NaN" gets no category. That gives three polylines in reading order.
        String[] indexes = {"100", "400", "900", "NaN"};
        for (int i = 0; i < indexes.length; i++) {
            readings.put(new JSONObject().put("roughnessIndex", indexes[i])
                    .put("startLatitude", 32.55 + i * 0.001).put("endLatitude", 32.551 + i * 0.001)
                    .put("startLongitude", 35.85).put("endLongitude", 35.85));
        }
        JSONObject trip = new JSONObject().put("buId", "bu-irbid-003").put("recordedDate", "2024-03-05 08:15:00")
                .put("goodRange", 300).put("averageRange", 600).put("roughnessReadings", readings);
        // Posts the trip to the server first, so the campaign map for bu-irbid-003 finds it.
        new RestClient(app).postJson(new JSONObject().put("roughnessTrips", new JSONArray().put(trip)));

        AllTripMapsActivity campaignMap = Robolectric.buildActivity(AllTripMapsActivity.class,
                new Intent().putExtra("BUID", "bu-irbid-003")).setup().get();
        idle();
        GoogleMap map = map(campaignMap);
        List<Integer> colours = new ArrayList<>();
        for (Polyline line : map.getPolylines()) {
            colours.add(line.getColor());
        }
        assertEquals(Arrays.asList(Color.parseColor("#33FF57"), Color.parseColor("#FFC300"),
                Color.parseColor("#FF5733")), colours);
        // The camera is centred on the first reading's start point.
        LatLng target = map.getCameraPosition().target;
        assertEquals(32.55, target.latitude, 1e-9);
        assertEquals(35.85, target.longitude, 1e-9);
    }

    @Test
    public void shareLocationListsTheCampaignsNearIt() throws Exception {
        // Two campaigns lie near this point; the list fills only when Volley's answer is posted,
        // hence await.
        Share2Campaign share = shareLocation(32.07, 36.08);
        final View list = share.findViewById(R.id.rvCampaign);
        await(() -> ((ViewGroup) list).getChildCount() == 2);
        assertEquals(Arrays.asList("Amman Roads", "Zarqa Streets"), texts(list, new ArrayList<String>()));
    }

    @Test
    public void shareLocationBeforeAnyFixKeepsTheScreen() {
        // No fix was simulated, so the screen starts without a location and must still stay open.
        Share2Campaign share = Robolectric.buildActivity(Share2Campaign.class).setup().get();
        idle();
        assertFalse(share.isFinishing());
    }

    @Test
    public void aServerErrorOrNoServerLeavesTripUnsentAndIsReported() throws Exception {
        String base = MyApp.getInstance().serverUrl;
        // The rule sets serverUrl again before each test, so this change affects no other test.
        MyApp.getInstance().serverUrl = base + "/nowhere";
        String tripId = trip();
        // The sync fails, so the trip stays unsent and the server records nothing.
        open(tripId);
        assertEquals(0, uploaded(tripId));
        assertEquals(0, CampaignServer.trips().size());

        shareLocation(32.07, 36.08);
        // A server that answers with an error gives this toast.
        await(() -> "Connection server error, please try again later.".equals(ShadowToast.getTextOfLatestToast()));

        // A URL nothing answers at gives the other toast.
        MyApp.getInstance().serverUrl = "https://127.0.0.1:1";
        shareLocation(32.07, 36.08);
        await(() -> "Unable to reach server, please check server url and retry.".equals(
                ShadowToast.getTextOfLatestToast()));
    }
}
