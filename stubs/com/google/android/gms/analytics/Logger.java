// Stand-in for the analytics service's logger, the type GoogleAnalytics.getLogger() returns.
package com.google.android.gms.analytics;

public class Logger {

    public interface LogLevel {
        int VERBOSE = 0;
    }

    public void setLogLevel(int level) {
    }
}
