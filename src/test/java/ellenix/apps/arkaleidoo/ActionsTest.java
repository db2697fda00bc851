/*
 * Drives MainActivity with native graphics to check saving, sharing, the storage permission, the
 * rate button and prompt, back-to-exit, picked pictures and analytics events. start() empties
 * AppState.imagePath, reports external storage mounted and launches a fresh activity before each
 * test. The helpers press buttons by id, draw a short stroke right of the canvas centre, and
 * advance the paused main looper's clock so delayed work can run. Some state outlives an activity:
 * static fields on AppState and MainActivity, and the "apprater" and "save" preferences. Tests
 * that read that state reset it first. Permission answers are delivered by hand through
 * onRequestPermissionsResult with request code 1.
 */
package ellenix.apps.arkaleidoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Save, share, permission, rate, back, picked picture and analytics on MainActivity (jobs 11 to 17).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionsTest {

    /**
     * The one permission that save and share need. It is used both to grant or deny on the
     * application shadow and as the permissions array of a faked request result.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * One day in milliseconds (86,400,000), used to back-date the first-launch time in the rate
     * prompt tests.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * launch() replaces this in tests that need a new screen, and press() always acts on whatever
     * it holds at the time.
     */
    MainActivity main;

    @Before
    public void start() {
        // imagePath is static and outlives each activity, so it is emptied before launching;
        // otherwise a picture kept by an earlier test could come back as the background.
        AppState.imagePath = "";
        // Saving and sharing write under external storage, so it is reported mounted before the
        // activity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = launch();
    }

    MainActivity launch() {
        // setup() runs create, start, resume and the first layout, so the returned activity's
        // views are attached and sized.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void grant() {
        // The grant is made on the application shadow, where the activity's permission checks read
        // it; denyPermissions takes it back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    void press(int id) {
        // performClick returns true only when a click listener ran, so this also fails when the
        // button has no listener.
        assertTrue(main.findViewById(id).performClick());
    }

    void drawStroke() {
        View touch = main.findViewById(R.id.touch);
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // x steps by 20 per event, so down lands at 200, move at 220 and up at 240, all on y
            // 190 and with one timestamp.
            touch.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], 200 + 20 * i, 190, 0));
        }
    }

    void idle(long millis) {
        // Moves the paused main looper's clock on by millis and runs every task that falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** True where the picture holds the stroke's copy to the left of the centre, not the background. */
    boolean showsStroke(Bitmap picture) {
        // A stroke from x 200 to 240, turned half a circle about the centre (160, 190), lands at x
        // 80 to 120, so (100, 190) lies on that copy. (20, 300) is far from every copy, so its
        // colour is the background.
        return picture.getPixel(100, 190) != picture.getPixel(20, 300);
    }

    @Test
    public void saveWritesAJpegInCreativePicsAndSaysSo() {
        grant();
        // Only the parent of saveDirectory is made here; the test then expects the saved file to
        // sit inside saveDirectory itself.
        File folder = new File(MainActivity.saveDirectory);
        folder.getParentFile().mkdirs();
        drawStroke();

        // lastSavedPath is static, so it is emptied first; a path left from an earlier save would
        // otherwise pass the folder check.
        MainActivity.lastSavedPath = "";
        press(R.id.main_save);
        // These hold right after the click, before any looper time passes, so the loader and the
        // disabled Save are set at once.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ShareLoad).getVisibility());
        assertFalse(main.findViewById(R.id.main_save).isEnabled());
        File saved = new File(MainActivity.lastSavedPath);
        assertEquals(folder, saved.getParentFile());
        // The name must be "Kaleidoo_", eight digits, an underscore, six digits and ".jpg".
        assertTrue(saved.getName().matches("Kaleidoo_\\d{8}_\\d{6}\\.jpg"));
        // Decoding the file and finding the stroke's copy shows that the drawing was written, not
        // a blank canvas.
        assertTrue(showsStroke(BitmapFactory.decodeFile(saved.getPath())));

        // Two seconds of looper time is enough for the delayed end of the save: the loader is
        // gone, the toast is shown and Save is enabled again.
        idle(2000);
        assertEquals(View.GONE, main.findViewById(R.id.ShareLoad).getVisibility());
        assertEquals("Picture saved", ShadowToast.getTextOfLatestToast());
        assertTrue(main.findViewById(R.id.main_save).isEnabled());
    }

    @Test
    public void withoutPermissionSaveAndShareAskAndAGrantResumesTheActionThatAsked() {
        // No grant was made in this test, so the press only toasts and requests the permission
        // with code 1; the loader stays hidden.
        press(R.id.main_save);
        assertEquals("Storage permission is needed", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(View.GONE, main.findViewById(R.id.ShareLoad).getVisibility());
        grant();
        // The request is not answered on its own, so the result is passed by hand. A grant with
        // code 1 resumes the waiting save, which shows as Save being disabled.
        main.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(main.findViewById(R.id.main_save).isEnabled());

        // A new screen, as a request waits for its answer: Share asks, and the grant shares.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        main = launch();
        press(R.id.main_share);
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        // The request shows up as a started activity with the request-permissions action. Taking
        // it here means the next getNextStartedActivity returns whatever the grant starts.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        grant();
        main.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        // The request code is the same 1 as for Save, yet this grant opens the share chooser, so
        // the activity must know which action asked.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        // Save was never pressed on this new screen, so it stays enabled.
        assertTrue(main.findViewById(R.id.main_save).isEnabled());
    }

    @Test
    public void shareWritesThePngAndOpensAChooser() {
        grant();
        drawStroke();
        press(R.id.main_share);

        // Share writes a PNG under a fixed name in CreativePics on external storage, not under
        // saveDirectory's timestamped name.
        File file = new File(Environment.getExternalStorageDirectory(), "CreativePics/ShareImage.PNG");
        Bitmap picture = BitmapFactory.decodeFile(file.getPath());
        assertTrue(showsStroke(picture));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals("Share to", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser carries the send intent in EXTRA_INTENT, along with the "Share to" title.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The stream is a file Uri built from that same path.
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Share is disabled as soon as the chooser starts; after 1.2 seconds of looper time it is
        // enabled again and the loader is hidden.
        assertFalse(main.findViewById(R.id.main_share).isEnabled());

        idle(1200);
        assertTrue(main.findViewById(R.id.main_share).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.ShareLoad).getVisibility());
    }

    @Test
    public void aFailedShareWriteSaysSoAndOpensNoChooser() throws Exception {
        grant();
        // A plain file named CreativePics takes the place of the folder, so writing the share
        // image into it fails.
        new File(Environment.getExternalStorageDirectory(), "CreativePics").createNewFile();
        press(R.id.main_share);

        // A failed write gives the same toast as a missing permission and starts no chooser, yet
        // Share still stays disabled until its delay runs out.
        assertEquals("Storage permission is needed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.findViewById(R.id.main_share).isEnabled());

        // Once the folder can be written again, the next share opens the chooser.
        new File(Environment.getExternalStorageDirectory(), "CreativePics").delete();
        // Deleting the blocking file and letting the 1.2-second delay pass re-enables Share before
        // the second press.
        idle(1200);
        press(R.id.main_share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void rateButtonOpensTheStorePageOrSaysItCannot() {
        press(R.id.ib_rate);
        // The button first toasts and then starts a VIEW intent aimed at this package's store
        // page.
        assertEquals("Rate this app", ShadowToast.getTextOfLatestToast());
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=ellenix.apps.arkaleidoo", market.getDataString());

        // With checkActivities on, starting an intent that no activity resolves throws. The
        // activity turns that into the "Couldn't launch the market" toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        press(R.id.ib_rate);
        assertEquals("Couldn't launch the market", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ratePromptComesFromTheFifthLaunchTwoDaysOnAndNeverAfterAnAnswer() {
        // The prompt's counters live in the "apprater" preferences: launch_count, date_firstlaunch
        // and dontshowagain.
        SharedPreferences rater = main.getSharedPreferences("apprater", 0);
        // The launch in start() is counted, but it is too early for a prompt.
        assertNull(ShadowDialog.getLatestDialog());
        // Set to 4 so the next launch makes it 5; five launches alone still bring no dialog
        // without a first launch two days back.
        rater.edit().putLong("launch_count", 4).commit();
        launch();
        assertEquals(5, rater.getLong("launch_count", 0));
        assertNull(ShadowDialog.getLatestDialog());

        // Back-dating the first launch by two days lets the next launch, the sixth, show the
        // prompt.
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 2 * DAY).commit();
        MainActivity prompted = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.tv_dialog_rate_text));
        // Yes closes the dialog and opens the store page from the activity that showed it.
        assertTrue(dialog.findViewById(R.id.dialog_rate_yes).performClick());
        assertFalse(dialog.isShowing());
        assertEquals("market://details?id=ellenix.apps.arkaleidoo",
                shadowOf(prompted).getNextStartedActivity().getDataString());

        // After Yes, a further launch shows no new dialog (the latest is still the old one) and
        // leaves launch_count at 6, so counting stops once the prompt is answered.
        launch();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(6, rater.getLong("launch_count", 0));
    }

    @Test
    public void ratePromptWaitsForTheFifthLaunchAndNoClosesItForGood() {
        SharedPreferences rater = main.getSharedPreferences("apprater", 0);
        // Count 3 with a first launch three days back: the next launch makes 4 and shows nothing,
        // and the one after makes 5 and prompts.
        rater.edit().putLong("launch_count", 3).putLong("date_firstlaunch", System.currentTimeMillis() - 3 * DAY).commit();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        MainActivity prompted = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No closes the dialog, starts nothing and stores dontshowagain as true.
        assertTrue(dialog.findViewById(R.id.dialog_rate_no).performClick());
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(prompted).getNextStartedActivity());
        assertTrue(rater.getBoolean("dontshowagain", false));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        // The first back press only toasts; the activity keeps running.
        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // After two full seconds the first press no longer counts, so the next press toasts again
        // (the second toast) instead of exiting.
        idle(2000);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // This press comes within two seconds of the one before, so the activity finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** A picker's answer with every column, as a provider gives it: the file path is not the second. */
    BaseCursor picked(String... row) {
        // The DATA path sits at column index 2, after _id and _display_name.
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "_display_name", MediaStore.Images.Media.DATA});
        // With no values the cursor has no row, so moveToFirst returns false, as when a picker
        // finds nothing.
        if (row.length > 0) {
            rows.addRow(row);
        }
        // Wrapped in a BaseCursor, only the five methods overridden below reach the rows.
        return new BaseCursor() {
            public boolean moveToFirst() {
                return rows.moveToFirst();
            }

            public int getColumnCount() {
                return rows.getColumnCount();
            }

            public int getColumnIndex(String column) {
                return rows.getColumnIndex(column);
            }

            public String getString(int column) {
                return rows.getString(column);
            }

            public void close() {
                rows.close();
            }
        };
    }

    @Test
    public void pickedPictureIsKeptAndLoadedOrTheStoredOneWithNoData() throws Exception {
        // A 40 x 60 all-red PNG is written to the cache dir as the picked file.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        Bitmap red = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        red.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picture));
        Uri uri = Uri.parse("content://picker/images/7");
        // A query on this Uri now returns the row whose DATA column holds the file's path.
        shadowOf(main.getContentResolver()).setCursor(uri, picked("7", "picked.png", picture.getPath()));
        // Kept so the test can show that loading a picture swaps in a new TouchView.
        View before = main.findViewById(R.id.touch);

        // With request code 1, RESULT_OK and the Uri, the path read from the cursor is stored
        // under "value" in the "save" preferences. A new TouchView is then built with the picture
        // as its backgroundBitmap.
        main.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(picture.getPath(), main.getSharedPreferences("save", 0).getString("value", ""));
        View loaded = main.findViewById(R.id.touch);
        assertNotSame(before, loaded);
        Bitmap shown = ReflectionHelpers.getField(loaded, "backgroundBitmap");
        // (10, 10) lies inside the 40 x 60 picture, so it must read red.
        assertEquals(Color.RED, shown.getPixel(10, 10));

        // A picker that finds no row leaves the kept picture as it was.
        Uri gone = Uri.parse("content://picker/images/8");
        shadowOf(main.getContentResolver()).setCursor(gone, picked());
        main.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(gone));
        // The empty cursor leaves AppState.imagePath at the earlier picture's path.
        assertEquals(picture.getPath(), AppState.imagePath);

        AppState.imagePath = "";
        // A null data intent falls back to the path stored in the "save" preferences: imagePath is
        // restored from it and the view is rebuilt again.
        main.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(picture.getPath(), AppState.imagePath);
        assertNotSame(loaded, main.findViewById(R.id.touch));

        main.getSharedPreferences("save", 0).edit().clear().commit();
        AppState.imagePath = "stale";
        // Once those preferences are cleared, the fallback gives an empty path that overwrites
        // "stale".
        main.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals("", AppState.imagePath);
    }

    @Test
    public void eachTrackerNameHasOneCachedTrackerAndEventsReachTheAppTracker() {
        AnalyticsApplication app = (AnalyticsApplication) main.getApplication();
        // getTracker caches by TrackerName: the same name returns the same object and different
        // names return different ones. Asking for all three leaves exactly three entries in
        // trackers.
        assertSame(app.getTracker(TrackerName.APP_TRACKER), app.getTracker(TrackerName.APP_TRACKER));
        assertNotSame(app.getTracker(TrackerName.APP_TRACKER), app.getTracker(TrackerName.GLOBAL_TRACKER));
        assertNotSame(app.getTracker(TrackerName.GLOBAL_TRACKER), app.getTracker(TrackerName.ECOMMERCE_TRACKER));
        assertEquals(3, app.trackers.size());

        // Play sends one event. Its map is logged under the tag "Tracker" and holds action=Play;
        // nothing else was logged under that tag before the press.
        press(R.id.main_play);
        assertEquals(1, ShadowLog.getLogsForTag("Tracker").size());
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("action=Play"));
    }
}
