package ellenix.apps.arkaleidoo;

import android.content.Intent;

/**
 * Runs off the UI thread. It waits one second, starts MainActivity and finishes the splash. It is
 * skipped if the splash is already finishing, and an interruption cancels the hand-off.
 */
class SplashRunnable implements Runnable {

    final SplashScreen splash;

    SplashRunnable(SplashScreen splash) {
        this.splash = splash;
    }

    public void run() {
        if (!splash.isFinishing()) {
            try {
                splash.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                Thread.sleep(1000);
                Intent intent = new Intent(splash.getBaseContext(), MainActivity.class);
                splash.startActivity(intent);
                splash.finish();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
