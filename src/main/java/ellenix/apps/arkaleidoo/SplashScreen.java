/*
 * Shows the splash layout and starts a background thread running SplashRunnable, which opens
 * MainActivity after a one-second wait and finishes this screen.
 */
package ellenix.apps.arkaleidoo;

import android.app.Activity;
import android.os.Bundle;

public class SplashScreen extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        Thread splashThread = new Thread(new SplashRunnable(SplashScreen.this));
        splashThread.start();
    }
}
