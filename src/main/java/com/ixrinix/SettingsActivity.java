/*
 * Shows the settings screen, loading four preference XML resources into a private shared
 * preferences file named "prefs". One shared listener keeps each bound preference's summary in
 * step with its value: list entries show their label, and the two number keys are checked and
 * rewritten with libphonenumber. Binding also runs that listener once on the stored value, so
 * summaries are filled in when the screen opens. A second listener switches the LogCat uploader
 * with the debug setting.
 */
package com.ixrinix;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ixrinix.service.LogCatUploader;

import java.util.Locale;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Returning false tells the framework not to save the entered value; the number branches first
     * write their own text with setText, which persists it, so the stored value is the corrected
     * one rather than the raw input.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            String prefKey = preference.getKey();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 for a value not in the list, which clears the summary.
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            } else if (prefKey.equals("display_number") || prefKey.equals("access_number")) {
                String newStringValue = stringValue;
                Log.d("SettingsActivity", prefKey + " Got Number " + stringValue);
                // Only access_number takes a value starting with s or S as it is, skipping phone
                // parsing; for example "s12" is saved as "S12".
                if (prefKey.equals("access_number") && stringValue.startsWith("s")) {
                    // Capitalize the leading "s" and store the corrected value instead
                    newStringValue = stringValue.replaceFirst("s", "S");
                    preference.setSummary(newStringValue);
                    ((EditTextPreference)preference).setText(newStringValue);
                    return false;
                }
                else if (prefKey.equals("access_number") && stringValue.startsWith("S")) {
                    preference.setSummary(stringValue);
                    return true;
                }
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                // Region used to read numbers typed without a leading +; a number that carries its
                // country code parses the same in any locale.
                String country = Locale.getDefault().getCountry();
                Phonenumber.PhoneNumber pnumber;
                try {
                    pnumber = phoneUtil.parse(stringValue, country);
                    if (phoneUtil.isValidNumber(pnumber)) {
                        // The stored form is E.164, such as +16502530000, while the summary shows
                        // the national format of the same number.
                        String normalized_value = phoneUtil.format(pnumber,
                                PhoneNumberUtil.PhoneNumberFormat.E164);
                        Log.d("SettingsActivity", "Normalized Number to " + normalized_value);
                        Log.d("SettingsActivity", "Writing Normalized Number to prefs");
                        ((EditTextPreference)preference).setText(normalized_value);
                        newStringValue = phoneUtil.format(pnumber,
                                PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                        Log.d("SettingsActivity", "Formatted Number to " + newStringValue);
                        preference.setSummary(newStringValue);
                        return false;
                    }
                    else {
                        // A number that parses but fails validation, such as a digit string of the
                        // wrong length, is wiped and summarised as Not Valid.
                        newStringValue = "Not Valid";
                        preference.setSummary(newStringValue);
                        Log.w("SettingsActivity", "Not valid Number");
                        ((EditTextPreference)preference).setText("");
                        return false;
                    }
                }
                catch (NumberParseException e)
                {
                    // Unparsable input, including the empty value read at bind time for an unset
                    // number, is cleared the same way.
                    newStringValue = "Not Valid";
                    Log.w("SettingsActivity", "Phone Number parse Error");

                    preference.setSummary(newStringValue);
                    ((EditTextPreference)preference).setText("");

                    return false;
                }
            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Unlike the summary listener, this one is not run when the screen opens, so the uploader only
     * changes state when the debug value is toggled.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceDebug = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            Boolean debugOn = (Boolean) value;
            if (debugOn) {
                LogCatUploader.enable();
            } else {
                LogCatUploader.disable();
            }
            return true;
        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        PreferenceManager prefMgr = getPreferenceManager();
        prefMgr.setSharedPreferencesName("prefs");
        prefMgr.setSharedPreferencesMode(MODE_PRIVATE);

        addPreferencesFromResource(R.xml.pref_count);
        addPreferencesFromResource(R.xml.pref_callerid);
        addPreferencesFromResource(R.xml.pref_access);
        addPreferencesFromResource(R.xml.pref_advanced);

        // Each of these keys must exist in the loaded XML, since findPreference returns null
        // otherwise and the bind call would throw.
        bindPreferenceSummaryToValue(findPreference("count"));
        bindPreferenceSummaryToValue(findPreference("display_name"));
        bindPreferenceSummaryToValue(findPreference("display_number"));
        bindPreferenceSummaryToValue(findPreference("access_number"));
        bindPreferenceSummaryToValue(findPreference("pin_number"));

        findPreference("version").setSummary(Prefs.getVersionName());

        findPreference("debug").setOnPreferenceChangeListener(sBindPreferenceDebug);
    }

    /**
     * Attaches the listener, then calls it directly with the stored string (empty if unset) so the
     * summary appears without a change; for the number keys this call can also rewrite the stored
     * text.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        sBindPreferenceSummaryToValueListener.onPreferenceChange(
                preference,
                Prefs.getSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

}
