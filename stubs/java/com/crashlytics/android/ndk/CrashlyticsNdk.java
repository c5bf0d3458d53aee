package com.crashlytics.android.ndk;

/**
 * Stand-in for the Crashlytics NDK kit, which no registry here serves: a kit that does nothing.
 */
public class CrashlyticsNdk {
}
