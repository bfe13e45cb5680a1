/*
 * Robolectric tests that build each first-run and info screen, drive it with clicks, touches, fake
 * accelerometer events and a paused main looper, and check what it shows, saves to preferences or
 * starts next. The calibration tests add a fake accelerometer before the activity is set up, then
 * pace events with the looper clock. The shared helpers pop the next started intent, find a view
 * by its text, and tap an answer row in the help list. Each test builds its own activity, so tests
 * share only the application preferences and Robolectric's latest dialog and toast.
 */
package com.lanrino.roadbouncesocial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.util.AppUtils;
import app.util.CountryUnits;

import com.lanrino.roadbouncesocial.service.ScanService;
import com.lanrino.roadbouncesocial.ui.AboutUsActivity;
import com.lanrino.roadbouncesocial.ui.AppIntroActivity;
import com.lanrino.roadbouncesocial.ui.CalculateDeltaActivity;
import com.lanrino.roadbouncesocial.ui.HelpActivity;
import com.lanrino.roadbouncesocial.ui.TempActivity;
import com.lanrino.roadbouncesocial.ui.TripOptionActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/** The first run's calibration and intro, the about, help and test pages, and ScanService. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Pops one intent from the shadow's queue of started activities, so a second call returns the
     * start after it. It throws NullPointerException if nothing was started or if the intent has
     * no component.
     */
    private static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Runs a calibration, sending `counted` events 3 s after the first one; returns the activity. */
    private static Activity calibrate(int counted) {
        ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(SensorManager.class));
        // The sensor is added before the activity is built, so the activity can find an
        // accelerometer when it is set up.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        Activity activity = Robolectric.buildActivity(CalculateDeltaActivity.class).setup().get();
        // One event is reused for every send; its values never change, so only the timing of sends
        // affects the result.
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0f, 0f, 9.8f}).build();
        sensors.sendSensorEventToListeners(event); // starts the 7 s window
        // Advancing the looper also moves Robolectric's clock, which the instrumented activity
        // reads as System.currentTimeMillis(): the second event lands at 1 s.
        ShadowLooper.idleMainLooper(1, SECONDS);
        sensors.sendSensorEventToListeners(event); // in the first 2 s: not counted
        // The counted events are all sent at 3 s, inside the window and after its first 2 s.
        ShadowLooper.idleMainLooper(2, SECONDS);
        for (int i = 0; i < counted; i++) {
            sensors.sendSensorEventToListeners(event);
        }
        // The clock reaches 8 s, past the 7 s window that started with the first event.
        ShadowLooper.idleMainLooper(5, SECONDS);
        sensors.sendSensorEventToListeners(event); // past 7 s: ends the calibration
        return activity;
    }

    /**
     * Reads the float stored under "variationOnDevice". The default is 0.0f, so a 0 here means
     * nothing was saved.
     */
    private static float savedVariation() {
        return (float) AppUtils.loadFromPrefs(RuntimeEnvironment.getApplication(), "variationOnDevice",
                CountryUnits.ValueKind.FLOAT, 0.0f);
    }

    // CalculateDeltaActivity reads System.currentTimeMillis(): Robolectric hands that call to its
    // clock only in classes it instruments, so the calibration tests instrument the ui package.
    @Test
    @Config(instrumentedPackages = "com.lanrino.roadbouncesocial.ui")
    public void calibrationSavesVariationAndOpensIntro() {
        Activity activity = calibrate(4);
        // Four counted samples are pinned to store exactly 1250.
        assertEquals(1250f, savedVariation(), 0f);
        // The dialog shown during calibration must be dismissed once the result is saved.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(AppIntroActivity.class.getName(), nextStarted(activity));
        // The activity finishes after starting the intro, so back from the intro does not return
        // to calibration.
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(instrumentedPackages = "com.lanrino.roadbouncesocial.ui")
    public void calibrationWithNoSamplesSavesInfinity() {
        calibrate(0);
        // With no counted samples the stored value is positive infinity rather than 0 or a crash.
        assertEquals(Float.POSITIVE_INFINITY, savedVariation(), 0f);
    }

    @Test
    public void introStepsThroughFiveSlidesToMainMenu() {
        Activity activity = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        LinearLayout dots = activity.findViewById(R.id.layoutDots);
        TextView next = activity.findViewById(R.id.btn_next);
        // Each slide has its own inactive colour: on slide n, every dot except dot n takes
        // inactive[n] and dot n is white.
        int[] inactive = {R.color.dot_inactive_1, R.color.dot_inactive_2, R.color.dot_inactive_3,
                R.color.dot_inactive_4, R.color.dot_inactive_5};
        for (int slide = 0; slide < 5; slide++) {
            assertEquals(5, dots.getChildCount());
            for (int i = 0; i < 5; i++) {
                int colour = ((TextView) dots.getChildAt(i)).getCurrentTextColor();
                assertEquals(i == slide ? Color.WHITE : activity.getColor(inactive[slide]), colour);
            }
            // Only the last slide (index 4) relabels the button and hides Skip.
            assertEquals(slide == 4 ? "Start" : "Next", next.getText().toString());
            assertEquals(slide == 4 ? View.GONE : View.VISIBLE,
                    activity.findViewById(R.id.btn_skip).getVisibility());
            // Clicking on slide 4 leaves the intro instead of paging further.
            next.performClick();
        }
        assertEquals(TripOptionActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingLastSlideBringsSkipBackAndSkipOpensMainMenu() {
        Activity activity = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Going to the last slide and back checks that Next and Skip are restored on leaving it,
        // not only set when a slide is first shown.
        pager.setCurrentItem(4);
        pager.setCurrentItem(3);
        assertEquals("Next", ((TextView) activity.findViewById(R.id.btn_next)).getText().toString());
        View skip = activity.findViewById(R.id.btn_skip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertEquals(TripOptionActivity.class.getName(), nextStarted(activity));
    }

    /**
     * Returns the first view in the window whose text contains the given text, ignoring case. It
     * throws IndexOutOfBoundsException if nothing matches.
     */
    private static View button(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static Dialog openContactDialog(Activity activity) {
        button(activity, "Contact us").performClick();
        // This relies on the click showing a new dialog; if none appears, the previous latest
        // dialog comes back.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Sends only ACTION_DOWN at 0,0, with no ACTION_UP. The dialog buttons must act on the touch
     * itself, because an OnClickListener would not fire from this event alone.
     */
    private static void touch(Dialog dialog, int id) {
        dialog.findViewById(id).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0));
    }

    @Test
    public void aboutShowsVersionContactAndLinks() {
        Activity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());

        Dialog dialog = openContactDialog(activity);
        assertTrue(dialog.isShowing());
        touch(dialog, R.id.btnCancel);
        assertFalse(dialog.isShowing());
        // Cancel closes the dialog without any toast.
        assertNull(ShadowToast.getLatestToast());
        // The first dialog is dismissed, so the dialog is opened again before testing OK.
        dialog = openContactDialog(activity);
        touch(dialog, R.id.btnOk);
        assertFalse(dialog.isShowing());
        assertEquals("Thanks, Team Survey will get back soon...", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.contactUsLink).performClick();
        // The started intent wraps the mail intent under EXTRA_INTENT, as a chooser does, so the
        // mail intent is read from that extra.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The @ in the address arrives percent-encoded as %40 in the mailto data.
        assertEquals("mailto:contact%40survey.example?subject=Enquiry&body=", mail.getDataString());
        activity.findViewById(R.id.knowMoreLinkUri).performClick();
        assertEquals("http://www.survey.example", shadowOf(activity).getNextStartedActivity().getDataString());
        button(activity, "Business enquiry").performClick();
        // The business enquiry starts the same mailto data directly, not wrapped in a chooser.
        assertEquals(mail.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // A fresh activity is needed because the first one is already finishing.
        Activity up = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        up.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(up.isFinishing());
    }

    /** Expands the first question and taps its answer at childPosition; returns the list. */
    private static ExpandableListView tapAnswer(Activity activity, int childPosition) {
        ExpandableListView list = activity.findViewById(R.id.expandableListView1);
        list.expandGroup(0);
        ShadowLooper.idleMainLooper();
        // Converts group 0, child childPosition into the row index of the flat list. getChildAt
        // with that index holds only while the list is unscrolled and row 0 is the group header.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, childPosition));
        // The child position is passed as the row id.
        list.performItemClick(list.getChildAt(flat), flat, childPosition);
        return list;
    }

    @Test
    public void helpListsSevenQuestionsAndOpensVideoLink() {
        Activity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ExpandableListView list = tapAnswer(activity, 1);
        assertEquals(7, list.getExpandableListAdapter().getGroupCount());
        for (int g = 0; g < 7; g++) {
            assertTrue(list.getExpandableListAdapter().getChildrenCount(g) > 0); // each has answers
        }
        // Row 0 is the first question's header.
        assertEquals("How do I use ValroBex for Automatic Pothole Tracking?",
                ((TextView) list.getChildAt(0)).getText().toString());
        // Row 2 is answer 1, after the header at row 0 and answer 0 at row 1.
        TextView link = (TextView) list.getChildAt(2);
        assertTrue(link.getText().toString().endsWith("http://intro.roadservice.example"));
        assertEquals("http://intro.roadservice.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void helpOtherAnswersOpenNothing() {
        Activity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        tapAnswer(activity, 0);
        // Answer 0 starts no activity, so the shadow's queue stays empty.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void testPageRowsToggleTheirBell() {
        Activity activity = Robolectric.buildActivity(TempActivity.class).setup().get();
        // The content view's first child is the bare ListView the activity shows.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The looper is idled so the adapter's rows are laid out before they are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(3, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Ride saved", ((TextView) row.findViewById(R.id.txt1)).getText().toString());
        assertEquals("Remind to share a finished ride", ((TextView) row.findViewById(R.id.txt2)).getText().toString());
        ImageButton bell = row.findViewById(R.id.iv1);
        // The bell's drawable is recorded before each of three clicks. The expected on, off, on
        // sequence shows each click flips the state and a second click restores it.
        int[] shown = new int[3];
        for (int i = 0; i < 3; i++) {
            shown[i] = shadowOf(bell.getDrawable()).getCreatedFromResId();
            bell.performClick();
        }
        int on = R.drawable.ic_baseline_notifications_24px;
        assertArrayEquals(new int[]{on, R.drawable.ic_baseline_notifications_off_24px, on}, shown);
    }

    @Test
    public void scanServiceRunsInForegroundAndBindsItself() {
        // The service is created, then started with flags 0 and start id 1, which puts it in the
        // foreground.
        ScanService service = Robolectric.buildService(ScanService.class).create().startCommand(0, 1).get();
        assertEquals(21, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("SCAN_SERVICE_NOTIFICATION", notification.getChannelId());
        assertEquals("Road Scanning is in progress",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The start also created the notification channel named by the notification's channel id.
        assertEquals("Scan Service Notification", service.getSystemService(NotificationManager.class)
                .getNotificationChannel("SCAN_SERVICE_NOTIFICATION").getName().toString());
        // The binder hands back the same service instance, not a copy.
        assertSame(service, ((ScanService.ScanBinder) service.onBind(new Intent(service, ScanService.class))).getService());
    }
}
