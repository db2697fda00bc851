/*
 * Posted by shareImage 1200 ms after a share starts. It hides the overlay that saveShareImage
 * showed and re-enables the share button, so shareLoadLayout must already be set.
 */
package ellenix.apps.arkaleidoo;

import android.view.View;
import android.widget.ImageButton;

class ShareButtonResetRunnable implements Runnable {
    final MainActivity activity;

    ShareButtonResetRunnable(MainActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.shareLoadLayout.setVisibility(View.GONE);
        ImageButton shareButton = (ImageButton) activity.findViewById(R.id.main_share);
        shareButton.setEnabled(true);
    }
}
