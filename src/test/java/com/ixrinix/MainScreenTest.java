/*
 * Checks the main screen as first launched. The connection is idle, the output is in speaker mode,
 * and the comment and raise hand buttons are hidden unless raise hand is enabled. Picasso loads
 * the speaker box image and the background off the main thread, so the test waits for both. In
 * television UI mode the output toggle and the speaker box are GONE, so they take no space.
 */
package com.ixrinix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

public class MainScreenTest extends Host {
    @Test
    public void opensIdleInSpeakerModeWithPicassoArt() throws Exception {
        launch();
        assertEquals(R.drawable.connect_inactive, icon(R.id.toggle_connection));
        assertEquals(R.drawable.audio_speaker, icon(R.id.toggle_output));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.toggle_comment).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.toggle_raisehand).getVisibility());
        waitFor(() -> ((ImageView) activity.findViewById(R.id.speakerbox)).getDrawable() != null
                && activity.findViewById(R.id.main_layout).getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void showsRaiseHandOnlyWhenEnabled() throws Exception {
        prefs().edit().putBoolean("raisehandenable", true).commit();
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toggle_raisehand).getVisibility());
        assertEquals(R.drawable.raisehand_inactive, icon(R.id.toggle_raisehand));
    }

    @Test
    public void televisionHasNoOutputToggleOrSpeakerBox() throws Exception {
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        launch();
        assertEquals(View.GONE, activity.findViewById(R.id.toggle_output).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.speakerbox).getVisibility());
    }
}
