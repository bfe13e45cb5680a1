/*
 * Launches the app from its splash screen and follows the hand-off. launch() builds
 * FullscreenActivity with a launcher intent and advances the main looper by 6 s so the delayed
 * start fires. It then builds whichever activity the splash asked for and prints its visible texts
 * and those of any showing dialog. Which screen opens depends on the saved calibration preference,
 * and leaving the splash early must cancel the hand-off.
 */
package com.lanrino.roadbouncesocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.AppUtils;

import com.lanrino.roadbouncesocial.ui.CalculateDeltaActivity;
import com.lanrino.roadbouncesocial.ui.FullscreenActivity;
import com.lanrino.roadbouncesocial.ui.TripOptionActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


/**
 * Starts the app as the host does: MyApp from the manifest, then the launcher activity; lets the
 * splash's 6 s pass and prints the screen it hands over to. `mvn test -Dtest=AppStartTest#start` is
 * the README's start command; the others leave the splash early and start a calibrated device.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public final ExternalResource server = Fixtures.campaignServer();


    static Activity launch() {
        Activity splash = Robolectric.buildActivity(FullscreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Until the looper has advanced 6 s, the splash's delayed start has not run and
        // getNextStartedActivity has nothing to return.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                (Class<? extends Activity>) classOf(next), next).setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
        // Dialogs have their own windows, so their texts are walked separately.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            printTexts(dialog.getWindow().getDecorView());
        }
        return screen;
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void printTexts(View view) {
        // Only shown, non-empty TextViews are printed; groups are walked depth-first in child
        // order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() {
        // With no calibration saved, the splash hands over to CalculateDeltaActivity.
        assertEquals(CalculateDeltaActivity.class, launch().getClass());
    }

    @Test
    public void splashLeftBeforeItsDelayOpensNothing() {
        ActivityController<FullscreenActivity> splash = Robolectric.buildActivity(FullscreenActivity.class).setup();
        // The splash is left and torn down before its 6 s pass; the looper is then advanced past
        // the delay to show no activity starts.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(Shadows.shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void calibratedStartOpensMainMenu() {
        // A saved variationOnDevice makes the splash go to the main menu instead.
        AppUtils.saveToPrefs(RuntimeEnvironment.getApplication(), 5.0f, "variationOnDevice");
        assertEquals(TripOptionActivity.class, launch().getClass());
    }
}
