/*
 * Callback passed to MediaScannerConnection.scanFile by saveDrawing; it takes no action when the
 * scan of the save folder finishes.
 */
package ellenix.apps.arkaleidoo;

import android.media.MediaScannerConnection;
import android.net.Uri;

class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {

    final MainActivity activity;

    ScanCompletedListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
    }
}
