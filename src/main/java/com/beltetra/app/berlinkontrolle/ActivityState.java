/*
 * Process-wide state read across the app: whether the main screen is in the foreground, and one
 * lazily created InspectionTimer shared by every caller.
 */
package com.beltetra.app.berlinkontrolle;

public class ActivityState {
    public static boolean visible;
    private static InspectionTimer tracker;

    public static void markPaused() {
        visible = false;
    }
    public static void markResumed() { visible = true; }

    public static InspectionTimer getTracker() {
        if (tracker == null) {
            tracker = new InspectionTimer();
        }
        return tracker;
    }
}
