/*
 * Posted by saveDrawing 2000 ms after a save starts. It hides the overlay, shows the saved toast
 * only when saveFailed is 0, and re-enables the save button.
 */
package ellenix.apps.arkaleidoo;

import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

class ShareLoadHideRunnable implements Runnable {
    final MainActivity activity;

    ShareLoadHideRunnable(MainActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.shareLoadLayout.setVisibility(View.GONE);
        if (activity.saveFailed == 0) {
            Toast.makeText(activity, activity.getResources().getString(R.string.SaveToast), Toast.LENGTH_SHORT).show();
        }
        ImageButton saveButton = (ImageButton) activity.findViewById(R.id.main_save);
        saveButton.setEnabled(true);
    }
}
