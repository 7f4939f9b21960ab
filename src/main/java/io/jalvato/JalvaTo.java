/*
 * Static entry point: init stores the app token and builds the shared Tracker and Placement, which
 * the getters return; before init both getters return null.
 */
package io.jalvato;

import android.content.Context;

public class JalvaTo {
    static String appToken;
    static Tracker tracker;
    private static Placement placement;

    // Called once by the app, usually in Application.onCreate.
    public static void init(Context context, String appToken) {
        JalvaTo.appToken = appToken;
        tracker = new Tracker();
        // Taking the application context keeps the Placement from holding on to whatever context
        // the caller passed.
        placement = new Placement(context.getApplicationContext());
    }

    public static Tracker getTracker() {
        return tracker;
    }

    public static Placement getPlacement() {
        return placement;
    }
}
