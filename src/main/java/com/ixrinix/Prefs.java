/*
 * Static access to the private "prefs" SharedPreferences file, plus a few values that live only in
 * memory or in a file. setContext has to run before any other call, because every accessor reads
 * the stored sPrefs and context; it also rewrites a legacy int "count" as a string. String getters
 * trim on read and putString trims on write, and each setter writes with commit(). id() builds a
 * per-installation UUID once, keeps it in a file in the app files directory and caches it in sID.
 */
package com.ixrinix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.UUID;

/**
 * Silences the lint warning about the edit()...commit() chains; commit() writes synchronously.
 */
@SuppressLint("CommitPrefEdits")
public final class Prefs {
    public static void setContext(Context context) {
        Prefs.context = context;

        sPrefs = getSharedPreferences(context);

        // getString throws ClassCastException when "count" was stored as an int, and only that
        // case reaches the catch, which rereads the int and stores it again as a string.
        try {
            // Upgrade an int-valued count preference to a string
            Integer.parseInt(sPrefs.getString("count", "1"));
        } catch (ClassCastException e) {
            // Stays 1 if "count" holds neither a string nor an int.
            Integer val = 1;
            try {
                val = sPrefs.getInt("count", 1);
            } catch (ClassCastException ee) {
                Log.w(TAG, "Error upgrade count from int to string", ee);
            }
            setCount(val);
        }
    }

    private static final String TAG = "Prefs";

    private Prefs() {}

    private static SharedPreferences sPrefs;
    private static Context context;

    public static SharedPreferences getSharedPreferences(android.content.Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        // Values are stored trimmed, and the getters trim them again on read.
        sPrefs.edit().putString(key, value.trim()).commit();
    }

    /**
     * Writes every stored preference to the log and copies each one into Crashlytics as a custom
     * key, using toString() of the value.
     */
    public static void dump() {
        for (Map.Entry<String,?> k : sPrefs.getAll().entrySet()) {
            Log.i(TAG, " ++ " + k.getKey() + "=" + k.getValue().toString());
            Crashlytics.setString(k.getKey(), k.getValue().toString());
        }
    }

    public static String getString(String key) {
        return sPrefs.getString(key, "").trim();
    }
    
    public static String getDisplayName() {
        return sPrefs.getString("display_name", "").trim();
    }

    public static void setDisplayName(String displayName) {
        putString("display_name", displayName);
    }

    public static String getDisplayNumber() {
        return sPrefs.getString("display_number", "").trim();
    }

    public static void setDisplayNumber(String displayNumber) {
        putString("display_number", displayNumber);
    }

    public static String getAccessNumber() {
        return sPrefs.getString("access_number", "").trim();
    }

    public static void setAccessNumber(String accessNumber) {
        putString("access_number", accessNumber);
    }

    public static String getPinNumber() {
        return sPrefs.getString("pin_number", "").trim();
    }

    /**
     * Returns 0 when the PIN is empty or not a number: "" or "12a" both give 0, "0042" gives 42.
     */
    public static int getPinNumberAsInt() {
        try {
            return Integer.parseInt(getPinNumber());
        } catch (Exception e) {
            return 0;
        }
    }

    public static void setPinNumber(String pinNumber) {
        putString("pin_number", pinNumber);
    }

    /**
     * Uses the same string-then-int fallback as setContext but does not rewrite the stored value.
     */
    public static int getCount() {
        try {
            return Integer.parseInt(sPrefs.getString("count", "1"));
        } catch (ClassCastException e) {
            Log.w(TAG, "Preference count is not a string", e);
            int val = 1;
            try {
                val = sPrefs.getInt("count", 1);
            } catch (ClassCastException ee) {
                Log.w(TAG, "Preference count is not a string or an int", ee);
            }
            return val;
        }
    }

    public static void setCount(int count) {
        sPrefs.edit().putString("count", String.valueOf(count)).commit();
    }

    public static boolean getTCP() {
        return sPrefs.getBoolean("tcp", false);
    }

    public static void setTCP(boolean tcp) {
        sPrefs.edit().putBoolean("tcp", tcp).commit();
    }

    public static boolean getBluetoothHeadset() {
        return sPrefs.getBoolean("bluetooth_headset", false);
    }

    public static void setBluetoothHeadset(boolean bluetoothHeadset) {
        sPrefs.edit().putBoolean("bluetooth_headset", bluetoothHeadset).commit();
    }

    public static boolean getSpeakerphone() {
        return sPrefs.getBoolean("speakerphone", true);
    }

    public static void setSpeakerphone(boolean speakerphone) {
        sPrefs.edit().putBoolean("speakerphone", speakerphone).commit();
    }

    /**
     * Kept in memory only, never written to SharedPreferences, so it is false after each process
     * start until MainActivity sets a mode.
     */
    private static boolean mSendAudio = false;

    public static void setSendAudio(boolean send) {
        mSendAudio = send;
    }

        public static boolean getSendAudio() {
                return mSendAudio;
    }

    public static boolean isConfigured() {
        // Both values are trimmed first, so a PIN made only of spaces counts as missing.
        return !getPinNumber().isEmpty() && !getAccessNumber().isEmpty();
    }
    
    public static boolean getHDAudio() {
        return sPrefs.getBoolean("hd-audio", false);
    }

    public static void setHDAudio(boolean hdAudio) {
        sPrefs.edit().putBoolean("hd-audio", hdAudio).commit();
    }

    public static boolean getSPEEX() {
        return sPrefs.getBoolean("speex", true);
    }

    public static void setSPEEX(boolean speex) {
        sPrefs.edit().putBoolean("speex", speex).commit();
    }

    public static boolean getIPv6() {
        return sPrefs.getBoolean("ipv6", true);
    }

    public static void setIPv6(boolean ipv6) {
        sPrefs.edit().putBoolean("ipv6", ipv6).commit();
    }

    // Defaults to enabled on Samsung devices unless set explicitly.
    public static boolean getSamsungBugFix() {
        String mfr = Build.MANUFACTURER;
        Log.d(String.valueOf(Prefs.class), "MFR="+mfr+".");
        // A stored value always wins; without one, Build.MANUFACTURER decides, ignoring case, so
        // "SAMSUNG" and "samsung" both enable it.
        return sPrefs.getBoolean("samsungbugfix", mfr.equalsIgnoreCase("samsung"));
    }
    
    public static void setSamsungBugFix(boolean fix) {
        sPrefs.edit().putBoolean("samsungbugfix", fix).commit();
    }

    public static boolean getRaiseHandEnable() {
        return sPrefs.getBoolean("raisehandenable", false);
    }

    public static boolean isDebug() {
        if (sPrefs != null) {
            return sPrefs.getBoolean("debug", false);
        }
        // Reports debug as on when sPrefs is still null, that is before setContext has run.
        return true;
    }

    public static String getVersionName() {
        // Returned unchanged if the package lookup fails.
        String version = "0.00";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return version;
    }

    public static String getDebugLogUrl() {
        // The system property ixrinix.debug_log_url points the upload at another server.
        return System.getProperty("ixrinix.debug_log_url", "https://logs.example");
    }

    /**
     * Returns a unique ID for this installation. If the ID hasn't been created before, it generates
     * a UUID and sticks that in a file in the app directory so that the unique ID stays
     * the same across restarts of the app.
     * @return Unique installation id
     */
    public static synchronized String id() {
        // synchronized so two threads cannot both create the file; once read, the id comes from
        // sID without touching the disk again. Any I/O failure is rethrown unchecked.
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists())
                    writeInstallationFile(installation);
                sID = readInstallationFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    public static String sID;
    public static final String INSTALLATION = "INSTALLATION";

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // Reads the whole file into one array and decodes it with the platform default charset.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        // A random UUID in its 36-character text form.
        String id = UUID.randomUUID().toString();
        try {
            out.write(id.getBytes());
        } catch (IOException e) {
            // No empty file stays behind, so the next id() writes a new one.
            installation.delete();
            throw e;
        } finally {
            // The stream is closed on success and on failure.
            out.close();
        }
    }
}
