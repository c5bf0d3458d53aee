/*
 * Tests a call placed and ended through the main screen and KhService, using Host to hand the
 * start intents to the service and to run the looper. Each test checks what the call library
 * recorded, as read by sua(), along with the notification, the wake and Wi-Fi locks, the toasts
 * and the connect button's icon. Setting the kh_sua.answer property before a test runs makes the
 * library refuse the call with that answer, or leave it unanswered.
 */
package com.ixrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import com.ixrinix.service.CallThread;
import com.ixrinix.service.ConnectivityReceiver;
import com.ixrinix.service.KhService;
import com.ixrinix.service.KhServiceUpdatable.Status;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class CallTest extends Host {
    @Test
    public void connectCallsWithEverySettingAndHoldsTheCall() throws Exception {
        configure();
        // Turns on every optional setting, so the library must receive setCount 3, setTcp 1 and
        // setDebug 1 among its commands.
        prefs().edit().putString("count", "3").putBoolean("tcp", true).putBoolean("debug", true)
                .putBoolean("samsungbugfix", true).commit();
        launch();
        // The icon is yellow while the call is being set up, even before the service has been
        // given the start intent.
        click(R.id.toggle_connection);
        assertEquals(R.drawable.connect_yellow, icon(R.id.toggle_connection));
        startService();
        answered();
        assertEquals(R.drawable.connect_green, icon(R.id.toggle_connection));

        // The foreground notification must be ongoing, and its tap intent, the last one saved,
        // must reopen MainActivity.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Connected", shadowOf(notification).getContentText());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent[] taps = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), taps[taps.length - 1].getComponent().getClassName());
        assertTrue(held("sWakeLock") && held("sWifiLock"));
        // The connectivity receiver is switched on for the length of the call.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, ConnectivityReceiver.class)));
        assertTrue(levelMeterRuns());
        // Debug is on, so exactly one logcat child process must be alive, which means one upload
        // is running.
        waitFor(() -> uploads() == 1);

        String sua = sua();
        // The PIN is expected masked as **** even though configure() stored 1234. Each expected
        // fragment is passed as the assert message, so a failure names the missing command.
        for (String passed : new String[] {"setDisplayName Jane Doe", "setCallerid +12025550100", "setId " + Prefs.id(),
                "setNumber +442071234567", "setPin ****", "setCount 3", "setTcp 1", "setDebug 1", "setSPEEX 1",
                "setIPv6 1", "setClockRate 16000", "setUserAgent IXRINIX/1.10.117a;Android/35/", ";debug;tcp", "suaCall"}) {
            assertTrue(passed, sua.contains(passed));
        }
    }

    @Test
    public void hangUpEndsTheCallAndStopsTheService() throws Exception {
        configure();
        launch();
        connected();
        // Tapping the connect button during a call hangs up, and the icon turns yellow while the
        // call is ending.
        click(R.id.toggle_connection);
        assertEquals(R.drawable.connect_yellow, icon(R.id.toggle_connection));
        // The call thread counts as running until the library is done with the hangup.
        for (String sua = ""; !sua.contains("suaDestroy"); ) {
            // isRunning() is read before the file. A false reading together with a file that shows
            // suaHangup but no suaDestroy would mean the thread was reported finished while the
            // hangup was still in progress.
            boolean running = CallThread.isRunning();
            sua = sua();
            assertTrue("no new call while the library hangs up", running || !sua.contains("suaHangup") || sua.contains("suaDestroy"));
        }
        // Joins the KHSUA thread, then advances the looper 3 s so the service's delayed stops run.
        endOfCall();
        assertFalse(CallThread.isRunning());
        assertTrue(sua().contains("suaHangup") && sua().contains("call ended") && sua().contains("suaDestroy"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(held("sWakeLock") || held("sWifiLock"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(Status.IDLE, KhService.mStatus);
        assertEquals(R.drawable.connect_inactive, icon(R.id.toggle_connection));
    }

    @Test
    public void stoppedServiceHangsUpAndDropsTheLibrarysLateReports() throws Exception {
        configure();
        launch();
        connected();
        // Real time for the library to queue level reports on the main looper, so they are still
        // waiting when onDestroy() runs and idle() then delivers them late.
        Thread.sleep(300); // level reports wait on the main looper
        service.onDestroy();
        idle();
        assertFalse(CallThread.isRunning());
        assertTrue(sua().contains("suaDestroy"));
    }

    @Test
    public void wrongPinIsRefused() throws Exception {
        refused("403", "Wrong Number or PIN");
    }

    @Test
    public void serverTimeoutEndsTheCall() throws Exception {
        refused("408", "Timed out while communicating with server");
    }

    @Test
    public void unansweredCallTimesOutAfterAMinute() throws Exception {
        refused("none", "Call Timeout");
    }

    /**
     * The answer property is set before the call is placed, because the library reads it then.
     * idleFor(60000) moves the looper clock past the call timeout, and the toast text depends on
     * the answer: 403 gives the PIN error, 408 the server timeout, none the call timeout.
     */
    private void refused(String answer, String toast) throws Exception {
        System.setProperty("kh_sua.answer", answer);
        configure();
        launch();
        connect();
        waitFor(() -> sua().contains("suaCall")); // the call thread is placing the call when the minute ends
        idleFor(60000);
        waitFor(() -> ShadowToast.showedToast(toast));
        endOfCall();
        assertFalse(CallThread.isRunning());
        assertEquals(Status.IDLE, KhService.mStatus);
        assertEquals(R.drawable.connect_inactive, icon(R.id.toggle_connection));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void connectWithoutSettingsOrNetworkFails() throws Exception {
        // Only the access number is set, so the service refuses with Not Configured and never
        // creates the library.
        prefs().edit().putString("access_number", "+442071234567").commit();
        launch();
        connect();
        assertEquals("Not Configured", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.connect_red, icon(R.id.toggle_connection));
        assertFalse(CallThread.isRunning());
        assertFalse(sua().contains("suaCreate"));
        // The service stops itself only after a delay, so the looper is advanced a second first.
        idleFor(1000);
        assertTrue(shadowOf(service).isStoppedBySelf());

        configure();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The A key starts a connection the same way the connect button does. With no active
        // network, the refusal is No Network.
        press(KeyEvent.KEYCODE_A);
        startService();
        assertEquals("No Network", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.connect_red, icon(R.id.toggle_connection));
        assertFalse(CallThread.isRunning());
    }

    @Test
    public void recreatedScreenShowsTheCallsStatus() throws Exception {
        configure();
        launch();
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        startService();
        answered();
        // The screen is rebuilt from the notification's tap intent, and it must read the live
        // call's state to show the green icon.
        Intent[] taps = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntents();
        activity = Robolectric.buildActivity(MainActivity.class, taps[taps.length - 1]).setup().get();
        idle();
        assertEquals(R.drawable.connect_green, icon(R.id.toggle_connection));
    }

    @Test
    public void screenLeftBeforeTheServiceConnectsUnbinds() throws Exception {
        launch();
        // Pause, resume and pause again with no looper run in between, so the bind callbacks run
        // only at idle(), and no binding may remain after it.
        activity.onPause();
        activity.onResume();
        activity.onPause();
        idle();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    /** Whether KhService's wake or Wi-Fi lock is held: the service keeps each in a private field. */
    private static boolean held(String lock) throws Exception {
        // The lock sits in a private static field, and isHeld is called reflectively so that
        // either lock type works.
        Field field = KhService.class.getDeclaredField(lock);
        field.setAccessible(true);
        Object value = field.get(null);
        return (boolean) value.getClass().getMethod("isHeld").invoke(value);
    }

    private static boolean levelMeterRuns() {
        // getAllStackTraces lists only live threads, so this is true only while the meter's
        // animation thread is running.
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getClass().getSimpleName().equals("OutputLevelAnimation"));
    }
}
