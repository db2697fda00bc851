// Stand-in for the analytics service's logger, the type GoogleAnalytics.g() returns.
package com.google.android.gms.analytics;

public class Logger {

    /** Sets the log level. */
    public void a(int level) {
    }
}
