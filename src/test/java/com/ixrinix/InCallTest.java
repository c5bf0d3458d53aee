/*
 * Tests the in-call controls against a connected call: the output toggle between speaker and
 * Bluetooth headset, the comment (microphone) toggle, raise hand, the audio mode and level meter,
 * and call refreshes after a network change or the session timer. Most checks read the end of the
 * text the call library recorded, so they catch the command each click sent last.
 */
package com.ixrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.View;

import com.ixrinix.service.KhService;
import com.ixrinix.widget.OutputLevelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

public class InCallTest extends Host {
    /**
     * Taken from the test application, so the test sees the same shadowed manager that the app
     * changes.
     */
    private AudioManager audio() {
        return app.getSystemService(AudioManager.class);
    }

    @Test
    public void outputButtonSwitchesBetweenSpeakerAndHeadset() throws Exception {
        configure();
        prefs().edit().putBoolean("bluetooth_headset", true).commit();
        launch();
        connected();
        // Without the RECORD_AUDIO permission the click leaves speaker mode and asks for the
        // permission instead.
        click(R.id.toggle_output);
        assertEquals("no microphone permission", R.drawable.audio_speaker, icon(R.id.toggle_output));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.toggle_output);
        assertEquals(R.drawable.audio_bluetooth, icon(R.id.toggle_output));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toggle_comment).getVisibility());
        assertFalse(audio().isSpeakerphoneOn());
        assertTrue(audio().isBluetoothScoOn());
        // Switching to the headset sends sendAudio 1, and switching back sends sendAudio 0.
        assertTrue(sua().endsWith("sendAudio 1\n"));

        // A second launch builds a new activity, which must read the chosen output back from
        // storage.
        launch();
        assertEquals("kept for the next start", R.drawable.audio_bluetooth, icon(R.id.toggle_output));
        click(R.id.toggle_output);
        assertEquals(R.drawable.audio_speaker, icon(R.id.toggle_output));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.toggle_comment).getVisibility());
        assertTrue(audio().isSpeakerphoneOn());
        assertFalse(audio().isBluetoothScoOn());
        assertTrue(sua().endsWith("sendAudio 0\n"));
    }

    @Test
    public void commentTurnsTheMicrophoneOnAndOff() throws Exception {
        configure();
        prefs().edit().putBoolean("speakerphone", false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        click(R.id.toggle_comment);
        // With no call the comment toggle stays inactive.
        assertEquals("no call", R.drawable.comment_inactive, icon(R.id.toggle_comment));

        connected();
        click(R.id.toggle_comment);
        assertEquals(R.drawable.comment_active, icon(R.id.toggle_comment));
        assertTrue(sua().endsWith("setSendLevel__F 1\n"));
        click(R.id.toggle_comment);
        assertEquals(R.drawable.comment_inactive, icon(R.id.toggle_comment));
        assertTrue(sua().endsWith("setSendLevel__F 0\n"));

        prefs().edit().putBoolean("raisehandenable", true).commit();
        click(R.id.toggle_comment);
        assertEquals(R.drawable.comment_active, icon(R.id.toggle_comment));
        // With raise hand enabled, turning the comment on also sends DTMF *6 after the send level,
        // and the toggle turns itself off after 2 s of looper time.
        assertTrue(sua().endsWith("setSendLevel__F 1\nkh_sua: DTMF *6\n"));
        idleFor(2000);
        assertEquals(R.drawable.comment_inactive, icon(R.id.toggle_comment));
    }

    @Test
    public void raiseHandSendsStarNineForTwoSeconds() throws Exception {
        configure();
        prefs().edit().putBoolean("raisehandenable", true).commit();
        launch();
        connected();
        // Raise hand sends DTMF *9 and reverts after 2 s of looper time.
        click(R.id.toggle_raisehand);
        assertEquals(R.drawable.raisehand_active, icon(R.id.toggle_raisehand));
        assertTrue(sua().endsWith("DTMF *9\n"));
        idleFor(2000);
        assertEquals(R.drawable.raisehand_inactive, icon(R.id.toggle_raisehand));
    }

    @Test
    public void soundAndLevelMeterFollowTheOutputMode() throws Exception {
        configure();
        prefs().edit().putBoolean("speakerphone", false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(audio()).setIsBluetoothScoAvailableOffCall(true);
        launch();
        // The headset preference is stored after launch, so Bluetooth SCO starts only once the
        // call connects.
        prefs().edit().putBoolean("bluetooth_headset", true).commit();
        assertFalse(audio().isBluetoothScoOn());
        connected();
        // A level above zero means the meter has received level reports.
        waitFor(() -> level() > 0);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio().getMode());
        assertTrue(audio().isBluetoothScoOn());
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());

        click(R.id.toggle_connection);
        endOfCall();
        // With no call, the toggle switches back to speaker mode. The next call must then keep
        // normal audio mode and the music stream, and leave the meter at zero once the reports
        // have had 300 ms to arrive.
        click(R.id.toggle_output);
        connected();
        Thread.sleep(300);
        idle();
        assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        assertEquals(0, level(), 0);
    }

    @Test
    public void networkChangeAndSessionTimerRefreshTheCall() throws Exception {
        configure();
        launch();
        Intent change = new Intent(app, KhService.class).putExtra(KhService.INTENT_CONNECTIVITY_CHANGE, true);
        // With no call, a connectivity change makes the service stop itself.
        service.onStartCommand(change, 0, 1);
        assertTrue("no call", shadowOf(service).isStoppedBySelf());

        connected();
        // The broadcast reaches ConnectivityReceiver, whose start intent is then handed on. The
        // call is refreshed once, and the Wi-Fi network is logged.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
        idle();
        startService();
        waitFor(() -> sua().contains("suaUpdateCall refresh 1"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Connected to WiFi")));

        // Advancing the looper by the session timer brings a second refresh.
        idleFor(KhService.CUSTOM_SESSION_TIMER);
        waitFor(() -> sua().contains("suaUpdateCall refresh 2"));
    }

    /** The level that the meter is moving to. */
    private float level() {
        try {
            Field level = OutputLevelView.class.getDeclaredField("mLevel");
            level.setAccessible(true);
            return level.getFloat(activity.findViewById(R.id.output_level));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
