/*
 * Tests the settings screen, which the settings button, the Menu key or the B key opens. Stored
 * values show as summaries. A number typed into a dialog is stored in its parsed form and shown
 * formatted, and input that does not parse is stored as an empty string and shown as Not Valid.
 */
package com.ixrinix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends Host {
    @Test
    public void settingsButtonOpensTheScreenWithStoredValues() throws Exception {
        prefs().edit().putString("count", "3").putString("display_name", "Jane Doe").commit();
        launch();
        SettingsActivity settings = settings();
        // The count is shown with its unit: the stored "3" becomes 3 listeners.
        assertEquals("3 listeners", settings.findPreference("count").getSummary());
        assertEquals("Jane Doe", settings.findPreference("display_name").getSummary());
        assertEquals("1.10.117a", settings.findPreference("version").getSummary());
    }

    @Test
    public void menuAndBKeysOpenTheSettings() throws Exception {
        launch();
        for (int key : new int[] {KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_B}) {
            press(key);
            // getNextStartedActivity() consumes the intent, so each key is checked against its own
            // start.
            assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void typedNumbersAreStoredInE164AndShownNationally() throws Exception {
        launch();
        SettingsActivity settings = settings();
        assertEquals("Not Valid", settings.findPreference("display_number").getSummary());

        type(settings, "display_number", "(202) 555-0100");
        assertEquals("+12025550100", prefs().getString("display_number", null));
        assertEquals("(202) 555-0100", settings.findPreference("display_number").getSummary());

        // "12" is stored as an empty string, which the summary shows as Not Valid.
        type(settings, "access_number", "12");
        assertEquals("", prefs().getString("access_number", null));
        assertEquals("Not Valid", settings.findPreference("access_number").getSummary());

        // Text that is not a number is kept in upper case: s1234 is stored and shown as S1234.
        type(settings, "access_number", "s1234");
        assertEquals("S1234", prefs().getString("access_number", null));
        assertEquals("S1234", settings.findPreference("access_number").getSummary());
    }

    private void type(SettingsActivity settings, String key, String text) {
        tap(settings, key);
        // Tapping the row opens the preference's edit dialog, so the latest dialog is the one to
        // fill and confirm with its positive button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
