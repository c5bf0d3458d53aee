/*
 * Logging helpers that copy android.util.Log's method names. The format-and-arguments overloads
 * build the message with String.format and send it only to Crashlytics, not to logcat. The
 * Throwable overloads write to logcat and also send the message text to Crashlytics. The event
 * methods record an analytics hit and an Answers custom event.
 */
package com.ixrinix;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Log {

    public static void log(int priority, String tag, String msg) {
        // below WARN and not in debug mode, log to crashlytics without priority and tag.
        boolean debug = Prefs.isDebug();

        // Outside debug mode, a priority below WARN keeps only the message. For example, INFO (4)
        // is less than WARN (5), so the tag and priority are dropped, while WARN and ERROR keep
        // both.
        if (!debug && (priority < android.util.Log.WARN)) {
            Crashlytics.log(msg);
        } else {
            Crashlytics.log(priority, tag, msg);
        }
    }

    public static void log_e(String tag, String msg, Throwable tr) {
        Crashlytics.log(msg);
    }

    /**
     * A call with no extra arguments still goes through String.format. A literal "%" in the
     * message is therefore read as a format specifier.
     */
    public static void v(String tag, String fmt, Object ... args) {
        log(android.util.Log.VERBOSE, tag, format(fmt, args));
    }

    /**
     * Passing a Throwable as the third argument picks this overload over the varargs one, because
     * it is more specific.
     */
    public static void v(String tag, String msg, Throwable tr) {
        android.util.Log.v(tag, msg, tr);
        log_e(tag, msg, tr);
    }

    public static void d(String tag, String fmt, Object ... args) {
        log(android.util.Log.DEBUG, tag, format(fmt, args));
    }

    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, msg, tr);
        log_e(tag, msg, tr);
    }

    public static void w(String tag, String fmt, Object ... args) {
        log(android.util.Log.WARN, tag, format(fmt, args));
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
        log_e(tag, msg, tr);
    }

    public static void i(String tag, String fmt, Object ... args) {
        log(android.util.Log.INFO, tag, format(fmt, args));
    }

    public static void i(String tag, String msg, Throwable tr) {
        android.util.Log.i(tag, msg, tr);
        log_e(tag, msg, tr);
    }

    public static void e(String tag, String fmt, Object ... args) {
        log(android.util.Log.ERROR, tag, format(fmt, args));
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
        log_e(tag, msg, tr);
    }

    /**
     * A null format becomes an empty string. If formatting throws, for example "%d" given a
     * String, a warning is logged and the unformatted pattern is returned in place of the message.
     */
    private static String format(String fmt, Object ... args) {
        try {
            if (fmt == null) { fmt = ""; }
            return String.format(fmt, args);
        } catch (RuntimeException e) {
            w("com.ixrinix.Log", "format error. reason=%s, format=%s", e.getMessage(), fmt);
            if (fmt == null) { fmt = args[0].toString(); }
            return fmt;
        }
    }

    /**
     * log the event. Only if tracker is set.
     *
     * @param category category of event
     * @param action action that took place
     * @param label optional extra data
     */
    public static void event(String category, String action, String label) {
        // When there is no tracker, the method returns before the Answers event as well, so
        // neither service records anything.
        Tracker tracker = MainActivity.tracker;
        if (tracker == null) {
            return;
        }

        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();

        eventBuilder.setCategory(category);
        eventBuilder.setAction(action);
        // A null label is left out of both the analytics hit and the custom event, so no empty
        // attribute is sent.
        if (label != null) {
            eventBuilder.setLabel(label);
        }

        tracker.send(eventBuilder.build());

        // The Answers event is named by the action, and the category is stored as an attribute.
        CustomEvent customEvent = new CustomEvent(action);
        customEvent.putCustomAttribute("Category", category);
        if (label != null) {
            customEvent.putCustomAttribute("Label", label);
        }

        Answers.getInstance().logCustom(customEvent);
    }

    /**
     * log the event. Only if tracker is set.
     *
     * @param category category of event
     * @param action action that took place
     */
    public static void event(String category, String action) {
        event(category, action, null);
    }

}
