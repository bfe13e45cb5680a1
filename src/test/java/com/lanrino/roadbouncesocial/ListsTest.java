/*
 * Exercises three list screens against the database the app itself writes: saved rides
 * (HomeActivity), my campaigns (MyCampaigns) and one campaign's shared trips
 * (SharedTripsToCampaigns). Each test seeds trips with Fixtures.saveTrip and shares with
 * insertSharedCampaign. It then opens a screen, either directly or through the main menu's drawer,
 * and reads bound rows, dialogs, toasts and started intents. The helpers rely on one order:
 * anything that posts work is followed by an idle of the main looper, and rows are read only after
 * the RecyclerView has been measured and laid out.
 */
package com.lanrino.roadbouncesocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Trip;
import app.valrobex.db.TripDatabase;

import com.bumptech.glide.request.Request;
import com.google.android.material.navigation.NavigationView;
import com.lanrino.roadbouncesocial.ui.HomeActivity;
import com.lanrino.roadbouncesocial.ui.MyCampaigns;
import com.lanrino.roadbouncesocial.ui.SharedTripsToCampaigns;
import com.lanrino.roadbouncesocial.ui.TripAnalysisActivity;
import com.lanrino.roadbouncesocial.ui.TripOptionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Saved rides, my campaigns and a campaign's shared trips, on trips and shares saved through the
 * app's database code.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * RIDES is the saved-rides RecyclerView; LIST is the RecyclerView id that both campaign
     * screens use, for campaigns and for a campaign's shared trips.
     */
    private static final int RIDES = R.id.my_recycler_view, LIST = R.id.rvMyCampaign;
    /**
     * One segment handed to Fixtures.saveTrip, which adds one per argument passed; the expected
     * distances grow by 0.1 km per segment: two show "0.2 Km", three "0.3 Km", five "0.5 Km".
     */
    private static final double[] SEG = {12.97, 77.59, 12.971, 77.59, 150};
    private Context context;
    /**
     * A fresh helper each test, used to seed rows and to read back what the screens changed.
     */
    private TripDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = new TripDatabase(context);
        // The lists' AsyncTasks run their background work inline; onPostExecute waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    /**
     * Runs everything queued on the main looper, including AsyncTask results and dialog callbacks;
     * call it after each action whose effect the next assertion reads.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup takes the activity through create, start, resume and visible; the idle that follows
     * lets its list's load deliver before the caller looks.
     */
    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the screen the main menu's drawer item starts. */
    private static <T extends Activity> T fromDrawer(int item, Class<T> cls) {
        // The menu is opened only so that its drawer item starts the screen; the started intent
        // then builds the target, so any extras the item adds reach it.
        TripOptionActivity menu = open(TripOptionActivity.class, null);
        ((NavigationView) menu.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return open(cls, shadowOf(menu).getNextStartedActivity());
    }

    private static View row(Activity activity, int list, int position) {
        // The list is measured and laid out at 2000 px square right here, so that its view holders
        // exist before one is looked up.
        RecyclerView rv = activity.findViewById(list);
        int size = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY);
        rv.measure(size, size);
        rv.layout(0, 0, 2000, 2000);
        // A position with no laid-out holder yields null, and reading its itemView then throws.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Counts adapter items, independent of layout, so rows beyond the laid-out area are included
     * too.
     */
    private static int rows(Activity activity, int list) {
        return ((RecyclerView) activity.findViewById(list)).getAdapter().getItemCount();
    }

    /** The intent activity started, checked to be for cls. */
    private static Intent started(Activity activity, Class<?> cls) {
        // Each call takes one intent from the activity's queue of started activities; if nothing
        // was started, next is null and the component check throws.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * The latest dialog must be an AlertDialog; the idle lets whatever the click posts run before
     * the caller asserts.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void savedRidesListTheTripsFromTheDrawer() {
        // A trip dated 2024-03-05 14:05:00 with two segments is expected as "05 Mar 24", "02:05
        // PM" and "0.2 Km".
        Fixtures.saveTrip(context, "Ring road", "2024-03-05 14:05:00", "India", SEG, SEG);
        // Reached through the drawer's saved-rides item rather than opened directly.
        HomeActivity home = fromDrawer(R.id.nav_saved_rides, HomeActivity.class);
        View first = row(home, RIDES, 0);
        assertEquals("Ring road", text(first, R.id.graph_name));
        assertEquals("05 Mar 24", text(first, R.id.graph_date));
        assertEquals("02:05 PM", text(first, R.id.graph_time));
        assertEquals("0.2 Km", text(first, R.id.graph_distance));
        assertEquals(View.GONE, home.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void savedRidesShowTheEmptyViewWithNoTrips() {
        // With an empty database the empty view shows and the list is hidden.
        HomeActivity home = open(HomeActivity.class, null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, home.findViewById(RIDES).getVisibility());
    }

    @Test
    public void savedRidesShowARideSavedWhileInTheBackStack() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Stopping and later restarting plays leaving the screen in the back stack; a trip saved
        // meanwhile must appear after the restart, so the list reloads on return, not only on
        // create.
        home.pause().stop();
        Fixtures.saveTrip(context, "Ring road", "2024-03-05 14:05:00", null, SEG);
        home.restart().start().resume();
        // The reload's result is delivered on the main looper.
        idle();
        assertEquals(View.VISIBLE, home.get().findViewById(RIDES).getVisibility());
        assertEquals(View.GONE, home.get().findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void binDeletesTheTripAndItsReadingsAfterConfirming() {
        String id = Fixtures.saveTrip(context, "Gone", "2024-03-05 14:05:00", null, SEG);
        HomeActivity home = open(HomeActivity.class, null);
        row(home, RIDES, 0).findViewById(R.id.imageViewRubbish).performClick();
        // The bin only asks first: until the positive button is pressed the trip is still stored.
        assertEquals(1, db.getTrip(id).getCount());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, db.getTrip(id).getCount());
        // Its readings go with it, and the row leaves the adapter at once, bringing back the empty
        // view.
        assertEquals(0, db.getBiResults(id).getCount());
        assertEquals(0, rows(home, RIDES));
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void pencilRejectsABlankNameThenSavesAValidOneAndReloads() {
        String id = Fixtures.saveTrip(context, "Old name", "2024-03-05 14:05:00", null, SEG);
        HomeActivity home = open(HomeActivity.class, null);
        // The blank name is tried first: three spaces trim to empty, which is refused with a toast
        // and leaves the stored name; the second pass saves, and the row rebinds from the
        // database.
        for (String name : new String[]{"   ", "New name"}) {
            row(home, RIDES, 0).findViewById(R.id.imageViewEdit).performClick();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTxtTripName)).setText(name);
            press(DialogInterface.BUTTON_POSITIVE);
            // Only the refused attempt is checked inside the loop; the accepted one is checked
            // after it.
            if (name.trim().isEmpty()) {
                assertEquals("You need to provide a valid name to save this Ride", ShadowToast.getTextOfLatestToast());
                assertEquals("Old name", name(id));
            }
        }
        assertEquals("New name", name(id));
        assertEquals("New name", text(row(home, RIDES, 0), R.id.graph_name));
    }

    /**
     * Reads the stored name straight from the trip row, independent of what the list shows.
     */
    private String name(String id) {
        android.database.Cursor c = db.getTrip(id);
        c.moveToFirst();
        return c.getString(c.getColumnIndex("name"));
    }

    @Test
    public void rowOpensTheTripAnalysis() {
        String id = Fixtures.saveTrip(context, "Open me", "2024-03-05 14:05:00", null, SEG);
        HomeActivity home = open(HomeActivity.class, null);
        // Clicking the row itself, not one of its icons, opens the analysis of that trip as
        // completed, not new, with SavedMaps as its parent.
        row(home, RIDES, 0).performClick();
        Intent next = started(home, TripAnalysisActivity.class);
        assertEquals(id, next.getStringExtra("tripId"));
        assertEquals(1, next.getIntExtra("isCompleted", 0));
        assertFalse(next.getBooleanExtra("isNewTrip", true));
        assertEquals("SavedMaps", next.getStringExtra("parentActivity"));
    }

    @Test
    public void newRideWarnsUncalibratedOrOffersLocationSettingsWhenLocationIsOff() {
        // No calibration is saved in this test, so the first click warns about it.
        HomeActivity home = open(HomeActivity.class, null);
        home.findViewById(R.id.btnNewRide).performClick();
        assertEquals("Please before go ahead calibrate your device.",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network providers off, the next click's dialog has a positive button
        // that opens the system location settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        home.findViewById(R.id.btnNewRide).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void upGoesToTheMainMenu() {
        HomeActivity home = open(HomeActivity.class, null);
        // The toolbar's Up item both starts the main menu and finishes this screen.
        shadowOf(home).clickMenuItem(android.R.id.home);
        started(home, TripOptionActivity.class);
        assertTrue(home.isFinishing());
    }

    @Test
    public void myCampaignsListTheSharesFromTheDrawer() throws InterruptedException {
        String trip = Fixtures.saveTrip(context, "Shared", "2024-03-05 14:05:00", null, SEG);
        // Shares that trip once to campaign c1, with a logo path that cannot load.
        db.insertSharedCampaign(trip, "Shared", "c1", "Clean Roads", "logo.png");
        MyCampaigns campaigns = fromDrawer(R.id.nav_active_campaign, MyCampaigns.class);
        View first = row(campaigns, LIST, 0);
        assertEquals("Clean Roads", text(first, R.id.tvCampaignName_MC));
        assertEquals("1", text(first, R.id.tvTripCount_MC));
        ImageView logo = first.findViewById(R.id.ivMyCampaign);
        // Glide keeps the request it started as the ImageView's tag; the loop polls it up to 1000
        // times 10 ms, about 10 s, idling each time so the failure callback can run, after which
        // the logo shows the launcher icon.
        Request request = (Request) logo.getTag();
        for (int i = 0; i < 1000 && !request.isFailed(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(request.isFailed());
        assertEquals(R.mipmap.ic_launcher, shadowOf(logo.getDrawable()).getCreatedFromResId());
        // A campaign row passes its id and name on to the shared-trips screen.
        first.performClick();
        Intent next = started(campaigns, SharedTripsToCampaigns.class);
        assertEquals("c1", next.getStringExtra("campaign_id"));
        assertEquals("Clean Roads", next.getStringExtra("campaign_name"));
    }

    @Test
    public void myCampaignsSayNoCampaignsYetWithNone() {
        MyCampaigns campaigns = open(MyCampaigns.class, null);
        assertEquals("No Campaigns Yet", text(campaigns.getWindow().getDecorView(), R.id.tvEmpty_view));
    }

    /**
     * The extras SharedTripsToCampaigns reads to know which campaign to list and what to title it.
     */
    private static Intent campaign(String id, String name) {
        return new Intent().putExtra("campaign_id", id).putExtra("campaign_name", name);
    }

    @Test
    public void sharedTripsListTheCampaignsTripsAndOpenOne() {
        // Three segments, so the row should read "0.3 Km".
        String trip = Fixtures.saveTrip(context, "Shared", "2024-03-05 14:05:00", null, SEG, SEG, SEG);
        db.insertSharedCampaign(trip, "Shared", "c1", "Clean Roads", "logo.png");
        SharedTripsToCampaigns shared = open(SharedTripsToCampaigns.class, campaign("c1", "Clean Roads"));
        // The campaign name from the intent becomes the action bar title.
        assertEquals("Clean Roads", shared.getSupportActionBar().getTitle());
        View first = row(shared, LIST, 0);
        assertEquals("Shared", text(first, R.id.graph_name));
        assertEquals("05 Mar 24", text(first, R.id.graph_date));
        assertEquals("02:05 PM", text(first, R.id.graph_time));
        assertEquals("0.3 Km", text(first, R.id.graph_distance));
        first.performClick();
        Intent next = started(shared, TripAnalysisActivity.class);
        assertEquals(trip, next.getStringExtra("tripId"));
        // Opened from here, the analysis is told its parent is Campaigns instead of SavedMaps.
        assertEquals("Campaigns", next.getStringExtra("parentActivity"));
    }

    @Test
    public void sharedTripsSayNoTripsFoundWithNone() {
        // c9 has no shares, so nothing matches and the empty message shows.
        SharedTripsToCampaigns shared = open(SharedTripsToCampaigns.class, campaign("c9", "Empty"));
        assertEquals("No Trips Found", text(shared.getWindow().getDecorView(), R.id.tvEmpty_view));
    }

    // Rules

    @Test
    public void savedRidesAreNewestFirstInKmOrMilesByCountry() {
        Fixtures.saveTrip(context, "Delhi", "2024-03-05 14:05:00", "India", SEG, SEG, SEG, SEG, SEG);
        Fixtures.saveTrip(context, "Boston", "2024-03-06 09:00:00", "United States", SEG, SEG, SEG, SEG, SEG);
        // A trip inserted directly, with no segments and the latest date of the three, lists first
        // and reads "0 Km"; the others follow newest first.
        db.insertTrip(new Trip("", "Unfinished", "0", "00:00:00", "2024-03-07 10:00:00"));
        HomeActivity home = open(HomeActivity.class, null);
        assertEquals(3, rows(home, RIDES));
        assertEquals("Unfinished", text(row(home, RIDES, 0), R.id.graph_name));
        assertEquals("0 Km", text(row(home, RIDES, 0), R.id.graph_distance));
        // Boston's country is United States, so its five segments, 0.5 km, show in miles, 0.5 ×
        // 0.621 ≈ 0.31, while Delhi's same distance stays "0.5 Km".
        assertEquals("0.31 Miles", text(row(home, RIDES, 1), R.id.graph_distance));
        assertEquals("0.5 Km", text(row(home, RIDES, 2), R.id.graph_distance));
    }

    @Test
    public void myCampaignsCountTheTripsSharedToEach() {
        String a = Fixtures.saveTrip(context, "A", "2024-03-05 14:05:00", null, SEG);
        String b = Fixtures.saveTrip(context, "B", "2024-03-06 14:05:00", null, SEG);
        // Trip a is shared to both campaigns and b only to c1, so three shares make two rows: c1
        // counts 2 and c2 counts 1.
        db.insertSharedCampaign(a, "A", "c1", "Clean Roads", "one.png");
        db.insertSharedCampaign(a, "A", "c2", "Safe Streets", "two.png");
        db.insertSharedCampaign(b, "B", "c1", "Clean Roads", "one.png");
        MyCampaigns campaigns = open(MyCampaigns.class, null);
        assertEquals(2, rows(campaigns, LIST));
        assertEquals("2", text(row(campaigns, LIST, 0), R.id.tvTripCount_MC));
        assertEquals("Safe Streets", text(row(campaigns, LIST, 1), R.id.tvCampaignName_MC));
        assertEquals("1", text(row(campaigns, LIST, 1), R.id.tvTripCount_MC));
    }
}
