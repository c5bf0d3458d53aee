/*
 * Checks the debug log upload against the LogServer that Host starts. Turning the debug preference
 * on sends the log under the install id. Calling enable() twice starts one upload, and disable()
 * stops it.
 */
package com.ixrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixrinix.service.LogCatUploader;

import org.junit.Test;

public class DebugLogTest extends Host {
    @Test
    public void debugSwitchSendsTheLogUnderTheInstallId() throws Exception {
        launch();
        tap(settings(), "debug");
        waitFor(() -> logs.log(Prefs.id()).contains("Uploading the log to " + logs.url()));
    }

    @Test
    public void uploadRunsOnceAndStopsWhenTurnedOff() throws Exception {
        launch();
        LogCatUploader.enable();
        LogCatUploader.enable();
        Log.w("DebugLogTest", "first marker");
        waitFor(() -> logs.log(Prefs.id()).contains("first marker"));
        assertEquals(1, uploads());
        // Splitting with limit -1 keeps trailing parts, so one occurrence gives two parts. The
        // count of 1 proves the line was not sent twice.
        assertEquals(1, logs.log(Prefs.id()).split("first marker", -1).length - 1);

        LogCatUploader.disable();
        waitFor(() -> uploads() == 0);
        Log.w("DebugLogTest", "second marker");
        Thread.sleep(500);
        assertFalse(logs.log(Prefs.id()).contains("second marker"));
    }
}
