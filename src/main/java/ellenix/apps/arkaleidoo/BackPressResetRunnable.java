/*
 * Posted by MainActivity.handleBack 2000 ms after a first back press; it clears backPressed so the
 * next press only warns again.
 */
package ellenix.apps.arkaleidoo;

class BackPressResetRunnable implements Runnable {
    final MainActivity activity;

    BackPressResetRunnable(MainActivity activity) {
        this.activity = activity;
    }

    public void run() {

        activity.backPressed = false;
    }
}
