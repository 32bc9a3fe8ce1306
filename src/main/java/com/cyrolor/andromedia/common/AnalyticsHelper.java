package com.cyrolor.andromedia.common;

import android.content.Context;
import android.util.Log;

/**
 * Screen events of the app. No analytics service is reached: each event is written to the log.
 */
public class AnalyticsHelper {

    public static void init(Context context) {
    }

    public static void logEvent(String eventName) {
        Log.d("AndroMediaLog", "EVENT : " + eventName);
    }
}
