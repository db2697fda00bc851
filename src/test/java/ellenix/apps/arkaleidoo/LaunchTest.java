/*
 * Follows the launcher's path: the package's launch intent must name SplashScreen, whose first
 * content view is a TextView reading "Kaleidoo". The splash then starts MainActivity by itself and
 * finishes. The hand-off is awaited with real sleeps rather than by running the looper.
 * MainActivity is then built from the intent the splash started, and its first state is checked:
 * click listeners, what is hidden, one ad request, the global tracker and a launch count of 1.
 */
package ellenix.apps.arkaleidoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as the launcher does: SplashScreen, then MainActivity (jobs 1 and 2).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Main buttons and the symmetry menu's eight choices, each of which must have a click listener
     * after setup.
     */
    static final int[] CONTROLS = {R.id.main_share, R.id.main_undo, R.id.main_save, R.id.main_brush,
            R.id.main_clear, R.id.ib_rate, R.id.main_kaleidoNum, R.id.main_redo, R.id.main_eraser,
            R.id.main_play, R.id.main_magic, R.id.sub_kaleido_1, R.id.sub_kaleido_2_1,
            R.id.sub_kaleido_2_2, R.id.sub_kaleido_4, R.id.sub_kaleido_5, R.id.sub_kaleido_6,
            R.id.sub_kaleido_8, R.id.sub_kaleido_8_2, R.id.sub_kaleido_9};

    @Test
    public void splashHandsOffToTheDrawingScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ellenix.apps.arkaleidoo");
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        View shown = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Kaleidoo", ((TextView) shown).getText().toString());

        // peekNextStartedActivity leaves the intent in place, so it is polled every 100 ms for at
        // most 50 tries, about five seconds.
        for (int i = 0; i < 50 && shadowOf(splash).peekNextStartedActivity() == null; i++) {
            Thread.sleep(100);
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the intent the splash started, so whatever that intent carries reaches
        // MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        for (int id : CONTROLS) {
            assertTrue(main.findViewById(id).hasOnClickListeners());
        }
        assertEquals(View.GONE, main.findViewById(R.id.main_clear).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.sub_menu_tab).getVisibility());
        // AdView logs once for each loadAd call, so setup made exactly one ad request.
        assertEquals(1, ShadowLog.getLogsForTag("AdView").size());
        assertNotNull(((AnalyticsApplication) main.getApplication()).trackers.get(TrackerName.GLOBAL_TRACKER));
        // This launch is the first one counted in the "apprater" preferences.
        assertEquals(1, main.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
        assertFalse(main.isFinishing());
    }
}
