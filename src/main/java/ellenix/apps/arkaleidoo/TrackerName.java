/*
 * Keys for AnalyticsApplication.getTracker, which caches one Tracker per constant.
 */
package ellenix.apps.arkaleidoo;

public enum TrackerName {
    APP_TRACKER,
    GLOBAL_TRACKER,
    ECOMMERCE_TRACKER,
}
