/*
 * Reacts to connectivity broadcasts by logging an event for lost or gained connectivity and, on
 * gain, starting KhService with a connectivity-change extra. enable and disable switch the
 * receiver component on or off in the package manager and also set a static flag that onReceive
 * checks before doing anything.
 */
package com.ixrinix.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.ixrinix.Log;

public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Held only in process memory: it starts false in each new process, so broadcasts are ignored
     * until enable runs there, even if the component is still enabled.
     */
    static boolean enabled = false;

    public static void disable(Context context)
    {
        ComponentName receiver = new ComponentName(context, ConnectivityReceiver.class);

        PackageManager pm = context.getPackageManager();

        // DONT_KILL_APP keeps the running process alive while the component state changes; the new
        // state persists beyond this process.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        enabled = false;

    }

    public static void enable(Context context)
    {
        ComponentName receiver = new ComponentName(context, ConnectivityReceiver.class);

        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        enabled = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!enabled) return;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Loss of connectivity is only logged; KhService is started only on the connected
            // path.
            if (extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
                String reason = extras.getString(ConnectivityManager.EXTRA_REASON);
                Log.d("ConnectivityReceiver", String.format("Loss connectivity: %s", reason));
                Log.event("Connection", "not_reachable");
            } else {
                // A missing type extra reads as 0, which equals TYPE_MOBILE, so such a broadcast
                // is reported as cellular.
                int networkType = extras.getInt(ConnectivityManager.EXTRA_NETWORK_TYPE);
                switch (networkType) {
                    case ConnectivityManager.TYPE_BLUETOOTH:
                        Log.d("ConnectivityReceiver", "Connected to Bluetooth");
                        Log.event("Connection", "reachable", "bluetooth");
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                    // All three mobile variants are reported under the single cellular label.
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                        Log.d("ConnectivityReceiver", "Connected to Mobile");
                        Log.event("Connection", "reachable", "cellular");
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        Log.d("ConnectivityReceiver", "Connected to WiFi");
                        Log.event("Connection", "reachable", "wifi");
                        break;
                    case ConnectivityManager.TYPE_WIMAX:
                        Log.d("ConnectivityReceiver", "Connected to WiMAX");
                        Log.event("Connection", "reachable", "wimax");
                        break;
                    case ConnectivityManager.TYPE_ETHERNET:
                        Log.d("ConnectivityReceiver", "Connected to Ethernet");
                        Log.event("Connection", "reachable", "ethernet");
                        break;
                    // Types not listed still count as connected and are logged by their number.
                    default:
                        Log.w("ConnectivityReceiver", String.format("Connected, but unknown connection type %d", networkType));
                        Log.event("Connection", "reachable", String.valueOf(networkType));
                }
                // The service is started for every connected broadcast, whatever the type, so
                // repeated broadcasts start it repeatedly.
                Intent intent2 = new Intent(context.getApplicationContext(), KhService.class);
                intent2.putExtra(KhService.INTENT_CONNECTIVITY_CHANGE, true);
                context.startService(intent2);
            }
        }
    }
}
