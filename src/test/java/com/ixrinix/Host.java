package com.ixrinix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.ixrinix.service.CallThread;
import com.ixrinix.service.KhService;
import com.ixrinix.service.KhServiceUpdatable.Status;
import com.ixrinix.service.LogCatUploader;
import com.squareup.picasso.PicassoProvider;

import logserver.LogServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the tests and no more: it launches MainActivity from the launcher intent,
 * installs the manifest's provider, hands KhService's binder to bindService and its start intents
 * to onStartCommand, and runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    protected Application app;
    protected KhService service;
    protected MainActivity activity;
    protected File sua;
    protected LogServer logs;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sua = File.createTempFile("kh_sua", ".log", new File("target"));
        System.setProperty("kh_sua.log", sua.getPath());
        System.clearProperty("kh_sua.answer");
        logs = new LogServer(0);
        System.setProperty("ixrinix.debug_log_url", logs.url());
        KhService.mStatus = Status.IDLE; // as in a new process, also after a service stopped mid-call
        service = Robolectric.buildService(KhService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, KhService.class), service.onBind(null));
    }

    @After
    public void hangUp() throws Exception {
        LogCatUploader.disable();
        if (CallThread.isRunning()) service.hangup();
        endOfCall();
        logs.stop();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("prefs", Application.MODE_PRIVATE);
    }

    /** Fills the settings that a call needs. */
    protected void configure() {
        prefs().edit().putString("display_name", "Jane Doe").putString("display_number", "+12025550100")
                .putString("access_number", "+442071234567").putString("pin_number", "1234").commit();
    }

    @SuppressWarnings("unchecked")
    protected MainActivity launch() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.ixrinix.com.squareup.picasso");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<MainActivity> main = (Class<MainActivity>) Class.forName(launcher.getComponent().getClassName());
        activity = Robolectric.buildActivity(main, launcher).setup().get();
        idle();
        return activity;
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** A key pressed on the main screen. */
    protected void press(int key) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        idle();
    }

    /** The settings button's press, with the activity it starts. */
    protected SettingsActivity settings() {
        click(R.id.settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** A tap on the preference's row in the settings list. */
    protected void tap(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        Preference preference = settings.findPreference(key);
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            if (list.getAdapter().getItem(row) == preference) shadowOf(list).performItemClick(row);
        }
        idle();
    }

    /** How many debug log uploads run: each reads its own logcat. */
    protected static long uploads() {
        return ProcessHandle.current().children().filter(ProcessHandle::isAlive).count();
    }

    /** The connect button's press, with the start intent handed on to the service. */
    protected void connect() {
        click(R.id.toggle_connection);
        startService();
    }

    /** Hands the latest start intent to the service (Robolectric counts bindService among the starts). */
    protected void startService() {
        List<Intent> started = shadowOf(app).getAllStartedServices();
        service.onStartCommand(started.get(started.size() - 1), 0, started.size());
        idle();
    }

    protected void connected() {
        connect();
        answered();
    }

    /** Waits for the far end to answer the call. */
    protected void answered() {
        waitFor(() -> KhService.mStatus == Status.CONNECTED);
    }

    protected int icon(int id) {
        ImageView view = (ImageView) ((ImageSwitcher) activity.findViewById(id)).getCurrentView();
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** What the kh_sua stand-in was given in this test. */
    protected String sua() {
        try {
            return new String(Files.readAllBytes(sua.toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        for (idleFor(10); !condition.getAsBoolean(); idleFor(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the call thread, and so the library's report of the call's end, then for the delayed stops. */
    protected static void endOfCall() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("KHSUA")) thread.join();
        }
        idleFor(3000);
    }
}
