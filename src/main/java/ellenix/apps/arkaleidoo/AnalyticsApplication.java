/*
 * Holds the application context in a static field once the app is created, and builds analytics
 * trackers lazily, one per TrackerName. Each tracker is cached in a map, so later requests reuse
 * it. getTracker is synchronized, so two threads asking for the same name at once cannot both
 * build a tracker.
 */
package ellenix.apps.arkaleidoo;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AnalyticsApplication extends Application {

    public static int sessionCount = 0;
    private static Context appContext;

    @Override
    public void onCreate(){
        super.onCreate();
        appContext = this;
    }
    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext(){
        return appContext;
    }

    HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    synchronized public Tracker getTracker(TrackerName trackerId){

        // The first request for a name builds and caches the tracker. Later requests skip this
        // block.
        if(!trackers.containsKey(trackerId)){
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
            Tracker tracker;
            // APP_TRACKER is built from an ID string, GLOBAL_TRACKER from its XML resource, and
            // any other name, here ECOMMERCE_TRACKER, from the ecommerce XML.
            if(trackerId == TrackerName.APP_TRACKER){
                tracker = analytics.newTracker("UA-00000000-0");

            }else if(trackerId == TrackerName.GLOBAL_TRACKER){
                tracker = analytics.newTracker(R.xml.global_tracker);
                }else{
                tracker = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            tracker.enableAdvertisingIdCollection(true);
            trackers.put(trackerId, tracker);
        }
        return trackers.get(trackerId);
    }
}
