/*
 * Main drawing screen. Its toolbar, sub-menu and dialog buttons all route to one onClick, which
 * forwards each press to TouchView and records analytics events. Saving and sharing write into a
 * folder on external storage. They first check the storage permission and, if it is granted later,
 * resume through saveMode in onRequestPermissionsResult. Delayed runnables read shareLoadLayout,
 * saveFailed and backPressed to undo the busy state or reset the exit prompt. onCreate adds the
 * layout before bindViews, and bindViews must run before any click or hideSubMenu.
 */
package ellenix.apps.arkaleidoo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements View.OnClickListener {

    public static String folderName = "CreativePics";
    /**
     * Built once when the class loads. ensureSaveDirectory and saveShareImage re-read folderName
     * instead, so changing folderName later would split them.
     */
    public static final String saveDirectory = Environment.getExternalStorageDirectory().getPath() + "/" + folderName;

    public static String lastSavedPath = "";

    public static String shareText = "";

    public boolean saving = false;

    /**
     * Set by saveShareImage and read by shareImage, so the two must run in that order.
     */
    public String shareDirPath;
    public File shareFile;

    public static int brushSize = 5;
    public ImageButton shareButton;
    /**
     * Null until saveDrawing or saveShareImage looks it up. Both delayed runnables hide it.
     */
    public RelativeLayout shareLoadLayout;
    /**
     * Replaced on each clear press. The yes and no cases in onClick dismiss whichever dialog was
     * shown last.
     */
    Dialog newDialog;
    Animation buttonAnimation;
    private ImageButton rateButton;
    private DisplayMetrics displayMetrics;
    /**
     * Static so hideSubMenu can reach it without an instance. Each bindViews call reassigns it.
     */
    private static HorizontalScrollView subMenu = null;
    private static boolean magicMode = false;
    /**
     * 1 means save and 0 means share. It is set before the permission check so that a later grant
     * repeats the right action.
     */
    int saveMode = 0;
    /**
     * Set to 1 when writing the share image throws, and back to 0 before each write. shareImage and
     * ShareLoadHideRunnable check it.
     */
    int saveFailed = 0;
    /**
     * True for 2000 ms after a first back press, during which a second press exits.
     */
    Boolean backPressed = false;
    Bitmap drawingBitmap;
    private ImageButton saveButton = null;
    private ImageButton brushButton = null;
    private ImageButton clearButton = null;
    private ImageButton kaleidoNumButton = null;
    private ImageButton redoButton = null;
    private ImageButton eraserButton = null;
    private ImageButton playButton = null;
    private ImageButton undoButton = null;
    private TouchView touchView = null;
    private final float[] matrix = new float[16];
    private ImageButton kaleido1Button = null;
    private ImageButton kaleido2Button = null;
    private ImageButton kaleido2bButton = null;
    private ImageButton kaleido4Button = null;
    private ImageButton kaleido5Button = null;
    private ImageButton kaleido6Button = null;
    private ImageButton kaleido8Button = null;
    private ImageButton kaleido8bButton = null;
    private ImageButton kaleido9Button = null;
    final float[] defaultScale = {2.0f, 2.5f, 0.5f};
    float[] scaleBuffer = new float[3];

    /**
     * Order matters: the view must be added before bindViews can find its children, and
     * applyCompactLayout needs touchView bound.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        matrix[0] = 1f;
        matrix[4] = 1f;
        matrix[8] = 1f;
        matrix[12] = 1f;
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.main_activity, null);
        // Full width, content height, pinned to the bottom.
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layout.bottomMargin = 0;
        layout.gravity = Gravity.BOTTOM;
        // The inflated layout is added with the bottom-pinned params above rather than set as the
        // whole content.
        addContentView(view, layout);
        bindViews();
        // widthPixels is in physical pixels, not dp, so the 600 cut-off depends on screen density.
        if (screenWidth < 600) {
            applyCompactLayout();
        }
        loadAds();
        trackScreen();
        // Counts this launch and may show the rate dialog.
        AppRater.checkRateDialog(MainActivity.this);

    }

    public static boolean isMagicMode() {
        return MainActivity.magicMode;
    }

    /**
     * subMenu is null until bindViews has run, so this must not be called earlier.
     */
    public static void hideSubMenu() {
        subMenu.setVisibility(View.INVISIBLE);
    }

    /**
     * Used on narrow screens: hides the clear button, sets brushSize back to 5 and starts the
     * TouchView animation.
     */
    public void applyCompactLayout() {
        clearButton.setVisibility(View.GONE);
        brushSize = 5;
        touchView.startAnimation(true);
    }

    /**
     * Looks up views in the current content and sends every click to this activity, so onClick
     * tells them apart by id. onActivityResult calls it again after setContentView, because that
     * creates new view objects. main_magic gets a listener without being kept in a field.
     */
    public void bindViews() {
        buttonAnimation = AnimationUtils.loadAnimation(this, R.anim.anbutton);
        shareButton = (ImageButton) findViewById(R.id.main_share);
        touchView = (TouchView) findViewById(R.id.touch);
        undoButton = (ImageButton) findViewById(R.id.main_undo);
        saveButton = (ImageButton) findViewById(R.id.main_save);
        brushButton = (ImageButton) findViewById(R.id.main_brush);
        clearButton = (ImageButton) findViewById(R.id.main_clear);
        rateButton = (ImageButton) findViewById(R.id.ib_rate);
        kaleidoNumButton = (ImageButton) findViewById(R.id.main_kaleidoNum);
        redoButton = (ImageButton) findViewById(R.id.main_redo);
        eraserButton = (ImageButton) findViewById(R.id.main_eraser);
        playButton = (ImageButton) findViewById(R.id.main_play);
        subMenu = (HorizontalScrollView) findViewById(R.id.sub_menu_tab);
        kaleido1Button = (ImageButton) findViewById(R.id.sub_kaleido_1);
        kaleido2Button = (ImageButton) findViewById(R.id.sub_kaleido_2_1);
        kaleido2bButton = (ImageButton) findViewById(R.id.sub_kaleido_2_2);
        kaleido4Button = (ImageButton) findViewById(R.id.sub_kaleido_4);
        kaleido5Button = (ImageButton) findViewById(R.id.sub_kaleido_5);
        kaleido6Button = (ImageButton) findViewById(R.id.sub_kaleido_6);
        kaleido8Button = (ImageButton) findViewById(R.id.sub_kaleido_8);
        kaleido8bButton = (ImageButton) findViewById(R.id.sub_kaleido_8_2);
        kaleido9Button = (ImageButton) findViewById(R.id.sub_kaleido_9);
        rateButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        brushButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        kaleidoNumButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
        eraserButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        findViewById(R.id.main_magic).setOnClickListener(this);
        undoButton.setOnClickListener(this);
        kaleido1Button.setOnClickListener(this);
        kaleido2Button.setOnClickListener(this);
        kaleido2bButton.setOnClickListener(this);
        kaleido4Button.setOnClickListener(this);
        kaleido5Button.setOnClickListener(this);
        kaleido6Button.setOnClickListener(this);
        kaleido8Button.setOnClickListener(this);
        kaleido8bButton.setOnClickListener(this);
        kaleido9Button.setOnClickListener(this);
    }

    /**
     * Reads the file path of the returned image from the DATA column and saves it under "value" in
     * the "save" preferences. When that file exists, the layout is rebuilt. A null Intent or
     * cursor throws NullPointerException and lands in the catch, which falls back to the saved
     * path. Example: with data null, data.getData() throws, and the saved path is used if it is
     * not empty.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Uri targetUri = data.getData();
            Cursor cursor = getContentResolver().query(targetUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            // The DATA column of the first row is the file path. With no row the path stays as it
            // was.
            if (cursor.moveToFirst()) {
                AppState.imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
            // Only a non-null, non-empty path other than "0" is saved.
            if (AppState.imagePath != null && !AppState.imagePath.equals("0") && AppState.imagePath.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("save", MODE_PRIVATE);
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("value", AppState.imagePath);
                edit.commit();
            }
            if (new File(AppState.imagePath).exists()) {
                // setContentView replaces everything, including the view added in onCreate, so the
                // views must be bound again.
                setContentView(R.layout.main_activity);
                bindViews();
            }
            super.onActivityResult(requestCode, resultCode, data);
        } catch (NullPointerException e) {
            String storedPath = getSharedPreferences("save", MODE_PRIVATE).getString("value", "");
            // An empty saved path resets imagePath to "".
            if (!storedPath.equals("") && storedPath != null) {
                AppState.imagePath = storedPath;
                if (new File(AppState.imagePath).exists()) {
                    setContentView(R.layout.main_activity);
                    bindViews();
                }
            } else {
                AppState.imagePath = "";
            }
        }
    }

    /**
     * Handles toolbar, sub-menu and dialog buttons. Each press plays the button animation first.
     * Most tools turn eraser mode off and hide the sub-menu before acting.
     */
    public void onClick(View v) {
        // Every press, whatever its id, plays the button animation before acting.
        v.startAnimation(buttonAnimation);
        switch (v.getId()) {
            case R.id.main_magic:
                touchView.setEraserMode(false);
                subMenu.setVisibility(View.INVISIBLE);
                touchView.startAnimation(true);
                touchView.randomizeParams();
                break;
            case R.id.main_brush:
                // nextEffect runs only when setEraserMode returns false. Otherwise the current
                // effect is kept.
                if (!touchView.setEraserMode(false)) {
                    touchView.nextEffect();
                }
                subMenu.setVisibility(View.INVISIBLE);
                touchView.randomizeParams();
                break;
            case R.id.main_kaleidoNum:
                touchView.setEraserMode(false);
                // Toggles between INVISIBLE and VISIBLE. A GONE sub-menu is left as it is.
                if (subMenu.getVisibility() == View.INVISIBLE) {
                    subMenu.setVisibility(View.VISIBLE);
                } else if (subMenu.getVisibility() == View.VISIBLE) {
                    subMenu.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.main_clear:
                // Only opens the confirmation dialog. Clearing happens in the ib_new_dialog_yes
                // case, which arrives here because showNewDialog registers this listener.
                showNewDialog();
                subMenu.setVisibility(View.INVISIBLE);
                break;
            case R.id.ib_new_dialog_yes:
                touchView.clearStrokes();
                newDialog.dismiss();
                trackEvent("Tools", "New, Yes");
                break;
            case R.id.ib_new_dialog_no:
                newDialog.dismiss();
                trackEvent("Tools", "New, No");
                break;
            case R.id.main_redo:
                touchView.setEraserMode(false);
                subMenu.setVisibility(View.INVISIBLE);
                touchView.redo();
                touchView.randomizeParams();
                break;
            case R.id.main_eraser:
                subMenu.setVisibility(View.INVISIBLE);
                // Turns the eraser on through enableEraser instead of switching it off like the
                // other tools.
                touchView.enableEraser();
                touchView.randomizeParams();
                break;
            case R.id.main_play:
                trackEvent("Menu", "Play");
                touchView.setEraserMode(false);
                subMenu.setVisibility(View.INVISIBLE);
                touchView.startReplay();
                touchView.randomizeParams();
                break;
            case R.id.main_undo:
                touchView.setEraserMode(false);
                subMenu.setVisibility(View.INVISIBLE);
                touchView.undo();
                touchView.randomizeParams();
                break;
            case R.id.main_save:
                saveMode = 1;
                // When this returns false a permission request is pending, and saving resumes in
                // onRequestPermissionsResult.
                if (checkStoragePermission()) {
                    saveDrawing();
                }
                break;
            case R.id.main_share:
                saveMode = 0;
                if (checkStoragePermission()) {
                    trackEvent("Menu", "Share");
                    // Must come before shareImage, which reads the shareFile and saveFailed this
                    // call sets.
                    saveShareImage();
                    shareImage();
                }
                break;
            // Each symmetry button changes the background, clears the strokes and then sets the
            // symmetry. The event label always matches the two arguments, for example "4,1" with
            // setSymmetry(4, 1) for sub_kaleido_8_2.
            case R.id.sub_kaleido_1:
                trackEvent("Kaleidoo", "3,0");
                touchView.changeBackgroundColor();
                touchView.clearStrokes();
                touchView.setSymmetry(3, 0);
                break;
            case R.id.sub_kaleido_2_1:
                trackEvent("Kaleidoo", "2,0");
                touchView.changeBackgroundColor();
                touchView.clearStrokes();
                touchView.setSymmetry(2, 0);
                break;
            case R.id.sub_kaleido_2_2:
                trackEvent("Kaleidoo", "2,1");
                touchView.changeBackgroundColor();
                touchView.clearStrokes();
                touchView.setSymmetry(2, 1);
                break;
            case R.id.sub_kaleido_4:
                trackEvent("Kaleidoo", "4,0");
                touchView.changeBackgroundColor();
                touchView.clearStrokes();
                touchView.setSymmetry(4, 0);
                break;
            case R.id.sub_kaleido_5:
                trackEvent("Kaleidoo", "5,0");
                touchView.changeBackgroundColor();
                touchView.clearStrokes();
                touchView.setSymmetry(5, 0);
                break;
            case R.id.sub_kaleido_6:
                trackEvent("Kaleidoo", "6,0");
                touchView.changeBackgroundColor();
                touchView.clearStrokes();
                touchView.setSymmetry(6, 0);
                break;
            case R.id.sub_kaleido_8:
                trackEvent("Kaleidoo", "8,0");
                touchView.changeBackgroundColor();
                touchView.clearStrokes();
                touchView.setSymmetry(8, 0);
                break;
            case R.id.sub_kaleido_8_2:
                trackEvent("Kaleidoo", "4,1");
                touchView.changeBackgroundColor();
                touchView.clearStrokes();
                touchView.setSymmetry(4, 1);
                break;
            case R.id.sub_kaleido_9:
                trackEvent("Kaleidoo", "9,0");
                touchView.changeBackgroundColor();
                touchView.clearStrokes();
                touchView.setSymmetry(9, 0);
                break;
            case R.id.ib_rate:
                trackEvent("tools", "rate");
                rateApp();
                break;
        }
    }

    /**
     * Builds a new dialog for each request and keeps it in newDialog so onClick can dismiss it.
     * Its yes and no buttons are handled by onClick.
     */
    private void showNewDialog() {
        trackEvent("Tools", "New");
        newDialog = new Dialog(this);
        newDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        newDialog.setContentView(R.layout.dialog_draw_new);
        ImageButton yesButton = (ImageButton) newDialog.findViewById(R.id.ib_new_dialog_yes);
        yesButton.setOnClickListener(this);
        ImageButton noButton = (ImageButton) newDialog.findViewById(R.id.ib_new_dialog_no);
        noButton.setOnClickListener(this);
        newDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        newDialog.show();
    }

    @SuppressLint("NewApi")
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("Permission", "Permission is granted");
                return true;
            } else {
                Log.v("Permission", "Permission is revoked");
                try {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.error_permission), Toast.LENGTH_SHORT).show();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                android.support.v4.app.ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            Log.v("Permission", "Permission is granted");
            return true;
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (Build.VERSION.SDK_INT >= 23) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.v("Permission", "Permission: " + permissions[0] + "was " + grantResults[0]);
                if (saveMode == 0) {
                    saveShareImage();
                    shareImage();
                } else if (saveMode == 1) {
                    saveDrawing();
                    trackEvent("Tools", "Save,Yes");
                }
            }
        }
    }

    /**
     * Shows the loading overlay and disables the save button, then schedules ShareLoadHideRunnable
     * 2000 ms later to hide the overlay, show the saved toast and re-enable the button. The image
     * itself is written by touchView.saveImage.
     */
    private void saveDrawing() {
        shareLoadLayout = (RelativeLayout) findViewById(R.id.ShareLoad);
        shareLoadLayout.setVisibility(View.VISIBLE);
        ((ImageButton) findViewById(R.id.main_save)).setEnabled(false);
        Handler handler = new Handler();
        handler.postDelayed(new ShareLoadHideRunnable(MainActivity.this), 2000);
        touchView.setEraserMode(false);
        subMenu.setVisibility(View.INVISIBLE);
        touchView.saveImage();
        saving = true;
        // Scans the save folder path; ScanCompletedListener does nothing when the scan ends.
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{saveDirectory}, null, new ScanCompletedListener(MainActivity.this));
    }

    /**
     * TouchView's bitmaps are released before the activity is torn down.
     */
    public void onDestroy() {
        touchView.releaseBitmaps();
        super.onDestroy();
    }

    /**
     * mkdir creates only the last folder level, and its result is not checked.
     */
    public void ensureSaveDirectory() {
        File file = new File(Environment.getExternalStorageDirectory() + "/" + folderName);
        if (!file.exists())
            file.mkdir();
    }

    /**
     * Writes the current TouchView drawing cache as ShareImage.PNG in the save folder, overwriting
     * the last one. saveFailed records the outcome for shareImage and ShareLoadHideRunnable.
     */
    public void saveShareImage() {
        touchView.buildDrawingCache();
        shareLoadLayout = (RelativeLayout) findViewById(R.id.ShareLoad);
        shareLoadLayout.setVisibility(View.VISIBLE);
        ensureSaveDirectory();
        shareDirPath = Environment.getExternalStorageDirectory().toString() + "/" + folderName;
        shareFile = new File(shareDirPath, "ShareImage.PNG");
        // Drops the earlier cache bitmap before taking the new one.
        if (drawingBitmap != null) {
            drawingBitmap = null;
        }
        drawingBitmap = touchView.getDrawingCache();
        // Reset before each write, so only this attempt's failure counts.
        saveFailed = 0;
        FileOutputStream out = null;
        try {
            // If opening fails, out stays null and compress throws below. That is caught there,
            // which sets saveFailed to 1.
            out = new FileOutputStream(shareFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            // PNG is lossless, so the quality value 95 has no effect.
            drawingBitmap.compress(Bitmap.CompressFormat.PNG, 95, out);
            out.close();
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, getResources().getString(R.string.error_permission), Toast.LENGTH_SHORT).show();
            checkStoragePermission();
            e.printStackTrace();
            saveFailed = 1;
        }
        // The cache is destroyed only after the write, because drawingBitmap comes from it.
        touchView.destroyDrawingCache();
    }

    /**
     * Disables the share button and schedules ShareButtonResetRunnable 1200 ms later to hide the
     * overlay and re-enable it. The ACTION_SEND chooser opens only when the last write did not
     * fail.
     */
    public void shareImage() {
        ((ImageButton) findViewById(R.id.main_share)).setEnabled(false);

        Handler handler = new Handler();
        handler.postDelayed(new ShareButtonResetRunnable(MainActivity.this), 1200);

        if (saveFailed != 1) {
            // Concatenating the File gives its path string.
            String imagePath = "" + shareFile;
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/png");
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.ShareTo)));
        }
    }

    private void loadAds() {
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Only gets the global tracker, creating it on first use; no hit is sent.
     */
    private void trackScreen() {
        ((AnalyticsApplication) getApplication()).getTracker(TrackerName.GLOBAL_TRACKER);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts and stops of the activity are reported to GoogleAnalytics.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Sends the event through APP_TRACKER and then asks GoogleAnalytics to dispatch queued hits at
     * once. The global tracker is fetched first, so it is created if it does not exist yet.
     */
    private void trackEvent(String category, String action) {
        ((AnalyticsApplication) getApplication()).getTracker(TrackerName.GLOBAL_TRACKER);
        Tracker t = ((AnalyticsApplication) getApplication()).getTracker(
                TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .build());
        GoogleAnalytics.getInstance(AnalyticsApplication.getAppContext()).dispatchLocalHits();
    }

    public void onBackPressed() {
        handleBack();
    }

    /**
     * Two presses within 2000 ms exit. Example: a press at 0 s warns, a press at 1.5 s exits, but
     * a press at 2.5 s finds the flag reset and warns again.
     */
    private void handleBack() {
        if (backPressed) {
            super.onBackPressed();
            finish();
        } else {
            backPressed = true;
            Toast.makeText(MainActivity.this, getResources().getString(R.string.exit), Toast.LENGTH_SHORT).show();
            Handler handler = new Handler();
            handler.postDelayed(new BackPressResetRunnable(MainActivity.this), 2000);
        }
    }

    /**
     * Opens the store page for this package. The toast shows before the attempt, and a device with
     * no handler gets a second toast instead.
     */
    private void rateApp() {
        Uri uri = Uri.parse("market://details?id=" + AnalyticsApplication.getAppContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        Toast.makeText(MainActivity.this, getResources().getString(R.string.rate), Toast.LENGTH_SHORT).show();
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(MainActivity.this, "Couldn't launch the market", Toast.LENGTH_SHORT).show();
        }
    }
}
