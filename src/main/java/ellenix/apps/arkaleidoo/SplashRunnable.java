package ellenix.apps.arkaleidoo;

import android.content.Intent;

/**
 * Runs off the UI thread. It waits one second, starts MainActivity and finishes the splash. It is
 * skipped if the splash is finishing before or after the wait, and an interruption cancels the
 * hand-off.
 */
class SplashRunnable implements Runnable {

    final SplashScreen splash;

    SplashRunnable(SplashScreen splash) {
        this.splash = splash;
    }

    public void run() {
        if (!splash.isFinishing()) {
            try {
                Thread.sleep(1000);
                if (splash.isFinishing()) {
                    return;
                }
                Intent intent = new Intent(splash.getBaseContext(), MainActivity.class);
                splash.startActivity(intent);
                splash.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                splash.finish();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
