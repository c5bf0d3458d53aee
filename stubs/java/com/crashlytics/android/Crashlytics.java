package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash reporter, which no registry here serves: what it is given goes
 * to the Android log.
 */
public class Crashlytics {
    public static void log(String msg) {
        Log.d("Crashlytics", msg);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i("Crashlytics", "User " + identifier);
    }

    public static void setString(String key, String value) {
        Log.d("Crashlytics", key + "=" + value);
    }
}
