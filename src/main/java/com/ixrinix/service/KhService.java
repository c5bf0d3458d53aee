/*
 * Runs a single voice call as an Android service. Start intents, bound clients and KhSuaWrap
 * callbacks all drive it. A start intent carrying INTENT_CALL leads to call(), which checks
 * configuration and network, goes foreground, takes wake and Wi-Fi locks, starts CallThread and
 * arms a one-minute timeout. onconnection then either schedules periodic session updates or tears
 * everything down. Call state lives in static fields: mStatus, the comment and raise-hand flags,
 * the instance reference me and one listener, mUpdatable. Every change is pushed to that listener.
 * Stopping always goes through runHangupStopService, which is posted with a delay so it runs once
 * the call thread has had time to finish.
 */
package com.ixrinix.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.ixrinix.KhSuaWrap;
import com.ixrinix.Log;
import com.ixrinix.MainActivity;
import com.ixrinix.Prefs;
import com.ixrinix.R;
import com.ixrinix.service.KhServiceUpdatable.Status;

/**
 * Also registers itself as the KhSuaWrap callback, so native call events arrive in the on* methods
 * below.
 */
public class KhService extends Service implements IKhSuaCallback
{
    // @formatter:off
    public static final String INTENT_CONNECTIVITY_CHANGE = "KhService.Connectivity.Change";
    
    /**
     * Only the presence of this extra key is checked; its value is ignored.
     */
    public static final String INTENT_CALL = "KhService.Call";
    // @formatter:on
    public static KhServiceUpdatable.Status mStatus = Status.IDLE;
    public static boolean mIsCommenting = false;
    public static boolean mIsRaiseHand = false;
    public static boolean mIsStarted = false;
    
    /**
     * 1000 * 60 * 4 = 240000 ms between forced CallThread updates while a call is up.
     */
    public static long CUSTOM_SESSION_TIMER = 1000 * 60 * 4; // 4min
    
    /**
     * Set in onCreate and used by the static helpers and the runnables; getAudioManager needs
     * onCreate to have run first.
     */
    private static KhService me;
    private NotificationManager mNM;
    /**
     * Created on the thread that builds the service, so every runnable posted here runs on that
     * thread, and removeCallbacks can cancel a pending one by identity.
     */
    private Handler mHandler = new Handler();

    // Unique Identification Number for the Notification.
    // We use it on Notification start, and to cancel it.
    private static int NOTIFICATION = R.string.connected;
    
    /**
     * One listener only: a new value replaces the old, and with null the status fields still
     * change but nobody is told.
     */
    private static KhServiceUpdatable mUpdatable;

    /**
     * Class for clients to access. Because we know this service always runs in the same process as its clients, we don't
     * need to deal with IPC.
     */
    public class KhBinder extends Binder
    {
        /**
         * The cast in the client works because binder and service share a process, so the instance
         * itself is handed back.
         */
        KhService getService()
        {
            return KhService.this;
        }
    }

    @Override
    public void onCreate()
    {
        // Cached so notification calls elsewhere need no further lookup.
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        me = this;
        // Registering here means callbacks can arrive before any call intent has been handled.
        KhSuaWrap.setCallback(this);
    }

    @Override
    public void onDestroy()
    {
        // The callback is removed before the call thread is waited on, so the teardown does not
        // re-enter onconnection on this instance.
        KhSuaWrap.removeCallback(this);
        hideNotification();
        mIsStarted = false;
        CallThread.hangup_wait();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bind gets the same binder object, created when the service is constructed.
        return mBinder;
    }

    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new KhBinder();

    /**
     * Dispatches on the extras: a call request starts a call, a connectivity change refreshes a
     * running call, and anything else stops the service unless a call has been started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        Log.i("KhService", "Received start id " + startId + ": " + intent);
        
        // nothing to act on without an intent, shut down
        if (intent == null)
        {
            stopSelf();
            // NOT_STICKY keeps the system from restarting the service with a null intent after it
            // is killed.
            return START_NOT_STICKY;
        }
        
        Bundle extras = intent.getExtras();
        
        if (extras == null)
        {
            // A bare start is ignored while a call session is active; otherwise the service has no
            // work and stops.
            if (!mIsStarted)
                stopSelf();
        }
        else if (extras.containsKey(INTENT_CALL))
        {
            // Marked before call() so later bare or connectivity intents do not stop the service
            // mid-setup.
            mIsStarted = true;
            
            Log.i("KhService", "Received Call intent");
            
            // check if debugging and start logcat
            if (Prefs.isDebug())
                LogCatUploader.enable();
            
            // Starts delivering network changes, which come back as INTENT_CONNECTIVITY_CHANGE
            // starts; runHangupStopService disables it again.
            ConnectivityReceiver.enable(this);
            call();
        }
        else if (extras.containsKey(INTENT_CONNECTIVITY_CHANGE))
        {
            Log.i("KhService", "Received Connectivity Changed intent");
            
            // A running call thread is told to re-evaluate the network instead of the service
            // restarting the call.
            if (CallThread.isRunning())
            {
                CallThread.update();
            }
            else
            {
                if (!mIsStarted)
                    stopSelf();
            }
        }
        else if (!mIsStarted)
        {
            stopSelf();
        }
        
        return START_NOT_STICKY;
    }

    /**
     * Armed by call() for 60 s and cancelled by onconnection, call and hangup; if the thread has
     * already ended when it fires, it does nothing.
     */
    private Runnable runCallTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            // hangup() sets HANGING_UP, and ERROR then overrides it so the UI shows the failure
            // until the delayed stop sets IDLE.
            if (CallThread.isRunning()) {
                hangup();
                updateStatus(Status.ERROR);
                toast("Call Timeout");
                Log.event("Connection", "timeout", null);
            }
        }
    };
    
    /**
     * Reposts itself after each run, so a call connected at t=0 gets updates at 4, 8, 12 min and
     * so on, until CallThread stops running.
     */
    private Runnable runCustomSessionTimer = new Runnable()
    {
        @Override
        public void run()
        {
            // simulate a session timer update
            if (CallThread.isRunning()) {
                Log.d("KhService", "Triggering a manual session timer update");
                CallThread.update();
                
                // restart the timer
                mHandler.postDelayed(runCustomSessionTimer, CUSTOM_SESSION_TIMER);
            }
        }
    };
    
    /**
     * Show a notification while this service is running.
     */
    private void showNotification()
    {
        CharSequence text = getText(R.string.app_name);
        CharSequence subText = getText(R.string.connected);

        // Channels exist only from API 26; the id "IxriNix" must match the channel id given to the
        // builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = "IxriNix";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelName.toString(), channelName, importance);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "IxriNix");
        
        // Create the notification
        builder.setSmallIcon(R.drawable.app_icon)
               .setContentTitle(text)
               .setContentText(subText)
               .setUsesChronometer(true)
               .setOngoing(true)
               .setWhen(System.currentTimeMillis());
        
        // The PendingIntent to launch our activity if the user selects this
        // notification
        Intent resultIntent = new Intent(this, MainActivity.class);
        // A new task flag is needed because the intent may be fired from outside any activity.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Builds a back stack from MainActivity's declared parents, so that Back from the
        // notification goes up the normal hierarchy.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras on each call.
        PendingIntent contentIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                );
        builder.setContentIntent(contentIntent);
        
        // Send the notification.
        startForeground(NOTIFICATION, builder.build());
    }

    /**
     * Hide the notification shown while this service is running.
     */
    private void hideNotification()
    {
        // Passing true also removes the notification that startForeground posted.
        this.stopForeground(true);
    }

    // for WakeLock
    private static PowerManager.WakeLock sWakeLock;
    private static WifiManager.WifiLock sWifiLock;
    
    /**
     * Creates each lock once per process, since the fields are static. Neither is reference
     * counted, so a single release frees it however many times it was acquired. isHeld guards
     * against acquiring twice.
     */
    private void acquireWakeLock()
    {
        if (sWakeLock == null)
        {
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.ixrinix.in_call");
            sWakeLock.setReferenceCounted(false);
        }
        
        if (!sWakeLock.isHeld())
        {
            try
            {
                Log.d("KhService", "attempting to acquire PM wakelock.");
                sWakeLock.acquire(); // no-timeout so we don't underlock
            }
            catch (Throwable th)
            {
                Log.d("KhService", "failed to acquire PM wakelock.");
                th.printStackTrace();
            }
        }
        
        if (sWifiLock == null)
        {
            // The application context is used for the Wi-Fi service lookup rather than the service
            // context.
            WifiManager manager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            sWifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "com.ixrinix.in_call");
            sWifiLock.setReferenceCounted(false);
        }
        
        if (!sWifiLock.isHeld())
        {
            try
            {
                Log.d("KhService", "attempting to acquire WIFI wakelock.");
                sWifiLock.acquire();
            }
            catch (Throwable th)
            {
                Log.d("KhService", "failed to acquire WIFI wakelock.");
                th.printStackTrace();
            }
        }
    }
    
    /**
     * Release failures are swallowed so teardown paths continue to their remaining steps.
     */
    private void releaseWakeLock()
    {
        if (sWakeLock != null && sWakeLock.isHeld())
        {
            try
            {
                sWakeLock.release();
            }
            catch (Throwable th)
            {
            }
        }
        if (sWifiLock != null && sWifiLock.isHeld())
        {
            try
            {
                sWifiLock.release();
            }
            catch (Throwable th)
            {
            }
        }
    }

    /** Notifies anyone we can about a toast */
    private static void toast(String msg)
    {
        if (mUpdatable != null)
        {
            mUpdatable.onToast(msg);
        }
    }

    /** Notifies anyone we can about a status change */
    private static void updateStatus(Status status)
    {
        // The field is written before notifying, so the state is kept even when no listener is
        // attached.
        mStatus = status;
        if (mUpdatable != null)
        {
            mUpdatable.onStatus(mStatus);
        }
    }

    /** Notifies anyone we can about a comment status change */
    private static void updateCommentStatus(boolean status)
    {
        mIsCommenting = status;
        if (mUpdatable != null)
        {
            mUpdatable.onCommentStatus(mIsCommenting);
        }
    }

    /** Notifies anyone we can about a raise hand status change */
    public static void updateRaiseHandStatus(boolean status)
    {
        mIsRaiseHand = status;
        if (mUpdatable != null)
        {
            mUpdatable.onRaiseHandStatus(mIsRaiseHand);
        }
    }
    
    /**
     * Only valid once an instance has been created, because it reads through me.
     */
    public static AudioManager getAudioManager()
    {
        return (AudioManager)me.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }
    
    /**
     * Updatable we will inform since this service will live orthogonally to any UI
     * 
     * @param updatable
     */
    public void setUpdatable(KhServiceUpdatable updatable)
    {
        // Passing null detaches the UI; the client does this on unbind.
        mUpdatable = updatable;
    }

    /**
     * This is expected to be called when the activity is created. It will tell any registered updatable about what the
     * current status is
     */
    public void getStatus()
    {
        // Replays status and comment state to the current listener; raise-hand state is not
        // replayed here.
        updateStatus(mStatus);
        updateCommentStatus(mIsCommenting);
    }

    public boolean isConnected()
    {
        return mStatus == Status.CONNECTED;
    }
    
    /**
     * Starts a call if we are configured and a network is available, otherwise reports an error and stops the service.
     */
    public void call()
    {
        // A failure to read the package version is only logged; the call continues.
        try
        {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Log.d("KhService", "ixrinix version " + pinfo.versionName);
            Prefs.dump();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("KhService", e.getMessage());
        }
        
        Log.d("KhService", "ID=" + Prefs.id());

        mHandler.removeCallbacks(runHangupStopService); //in case user stops right away
        mHandler.removeCallbacks(runCallTimeout); //this should be running, stop it
        
        // check that we are configured right
        if (!Prefs.isConfigured())
        {
            Log.e("KhService", "Not Configured");
            toast("Not Configured");
            updateStatus(Status.ERROR);
            // The listener was told ERROR, but the stored state goes back to IDLE at once, so a
            // later getStatus replay shows IDLE.
            mStatus = Status.IDLE; //way too many Handlers running about
            // Posted rather than run inline, so the stop happens after this start command returns.
            me.mHandler.post(runHangupStopService);
            return;
        }
        
        // de-toggle comment
        updateCommentStatus(false);
        // Comment is reset before the CALLING status so the UI never shows an active mic for a new
        // call.
        updateStatus(Status.CALLING);
        
        // Don't even bother with starting a call if there is no usable network
        // available
        ConnectivityManager connManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        // Requires an active network that reports connected; a network that is only connecting
        // counts as none.
        if (info != null && info.isConnected())
        {
            // Foreground status and locks come before the call thread starts, so the device stays
            // awake while the call is set up.
            showNotification();
            acquireWakeLock();
            
            CallThread.call();
            // 60 * 1000 = 60000 ms; onconnection cancels this when the call connects or drops.
            mHandler.postDelayed(runCallTimeout, 60*1000); //give up after 1m
        }
        else
        {
            Log.e("KhService", "No Network");
            toast("No Network");
            updateStatus(Status.ERROR);
            mStatus = Status.IDLE; //way too many Handlers running about
            me.mHandler.post(runHangupStopService);
        }
    }

    /**
     * This will just hang up any in progress call
     */
    public void hangup()
    {
        // for sanity, always remove these...
        mHandler.removeCallbacks(runCallTimeout);
        // The session timer must also go, or it could call CallThread.update after the hangup.
        mHandler.removeCallbacks(runCustomSessionTimer);
        // Removing any pending stop before reposting leaves one stop queued; repeated hangups push
        // it to 2 s after the last one.
        mHandler.removeCallbacks(runHangupStopService);
        // Listeners see HANGING_UP now and IDLE only when runHangupStopService runs.
        updateStatus(Status.HANGING_UP);
        updateCommentStatus(false);
        
        if (CallThread.isRunning())
        {
            CallThread.hangup();
        }
        mHandler.postDelayed(runHangupStopService, 2000); //kill running todos and stop the service in 2s
        releaseWakeLock();
        hideNotification();
    }

    /**
     * Turns the microphone on or off for commenting
     */
    public void comment(final boolean commentOn)
    {
        // Send level 1 sends the microphone and 0 mutes it; without a running call only the flag
        // is reset.
        if (CallThread.isRunning())
        {
            CallThread.wrap.setSendLevel(commentOn ? 1 : 0);
            updateCommentStatus(commentOn);
            // With raise hand enabled, the DTMF mute is lifted and the comment flag reverts to
            // false after 2000 ms, whatever commentOn was; the send level is left as set.
            if (Prefs.getRaiseHandEnable()) {
                //wait 2s to resume line
                CallThread.wrap.unmuteDTMF();
                mHandler.postDelayed(new Runnable()
                {   
                    @Override
                    public void run()
                    {
                        updateCommentStatus(false);
                    }
                }, 2000);
            }
        }
        else
        {
            updateCommentStatus(false);
        }
        Log.event("Audio", commentOn ? "unmute" : "mute");
    }
    
    private Runnable runHangupStopService = new Runnable()
    {
        @Override
        public void run()
        {
            Log.d("KhService", "Stopping Service");
            
            // for sanity, always remove these...
            mHandler.removeCallbacks(runHangupStopService);
            updateStatus(Status.IDLE);
            mIsStarted = false;
            
            LogCatUploader.disable();
            ConnectivityReceiver.disable(me);
            
            // Acts on the static instance rather than the enclosing one.
            me.stopSelf();
        }
    };
    
    /**
     * True only after oncreatesnd started Bluetooth SCO; sendAudio(false) and a disconnect both
     * stop SCO and clear it.
     */
    private boolean scoStarted=false;

    /**
     * This just tells the lowlevel component to send either currently held in audio to the opposite end of the line
     */
    public void sendAudio(final boolean natToSip)
    {
        if (CallThread.isRunning())
        {
            CallThread.wrap.sendAudio(natToSip);
            
            // Only switching away from the headset direction tears down SCO; switching to it does
            // not start it here.
            if (!natToSip) {
                if ((scoStarted)) {
                    try {
                        AudioManager am = getAudioManager();
                        am.stopBluetoothSco();
                        am.setBluetoothScoOn(false);
                    } catch (Exception e) {
                        Log.w("KhService", "Exception stopBluetoothSco", e);
                    }
                  scoStarted = false;
                }
            }
        }
        // Logged even when no call is running and nothing was sent.
        Log.event("Audio", natToSip ? "headset" : "speaker");
    }
    
    /**
     * This just tells the lowlevel component to raise/lower hand
     */
    public void raisehand(final boolean raiseHand)
    {
        // Both branches send the same DTMF signal, so raising and lowering toggle the far end; the
        // direction is only kept in the local flag.
        if (raiseHand)
        {
            Log.d("KhService", "Raised Hand");
            
            if (CallThread.isRunning()) {
                CallThread.wrap.raisehandDTMF();
            }
        }
        else
        {
            Log.d("KhService", "Lowered Hand");
            
            if (CallThread.isRunning()) {
                CallThread.wrap.raisehandDTMF();
            }
        }
        
        // Runs whether or not a call exists, so the UI state always follows the request.
        updateRaiseHandStatus(raiseHand);
    }

    // callback methods from KhSuaWrap
    // @formatter:off
    @Override
    public void onconnection(boolean connected, int code)
    {
        // Both timers are cancelled on any connection change, and the session timer is re-armed
        // only on connect.
        me.mHandler.removeCallbacks(me.runCallTimeout);
        me.mHandler.removeCallbacks(me.runCustomSessionTimer);
        
        if (connected)
        {
            // The first forced update comes CUSTOM_SESSION_TIMER ms after connecting.
            me.mHandler.postDelayed(runCustomSessionTimer, CUSTOM_SESSION_TIMER);
            updateStatus(Status.CONNECTED);
        }
        else
        {
            Log.d("KhService", String.format("Call hangup status %d", code));
            // something cut it off
            updateStatus(Status.HANGING_UP);
            // 403 is the SIP Forbidden status.
            if (code == 403) { //"Wrong Number or PIN"
                Log.i("KhService", "Wrong Number or PIN");
                toast("Wrong Number or PIN");
                Log.event("Status", "bad_number", null);
            }
            
            // 408 is the SIP Request Timeout status.
            if (code == 408) { //"Timeout"
                Log.i("KhService", "Timeout");
                toast("Timed out while communicating with server");
                Log.event("Status", "timeout", null);
            }
            
            // stop the call thread
            CallThread.hangup_wait();
            
            // Each teardown step has its own try so one failure does not skip the ones after it.
            try
            {
                me.hideNotification();
            }
            catch (Exception e){}
            try
            {
                me.releaseWakeLock();
            }
            catch (Exception e){}
            
            try {
              if (scoStarted) {
                AudioManager am = getAudioManager();
                am.stopBluetoothSco();
                am.setBluetoothScoOn(false);
                scoStarted = false;
              }
            } catch (Exception e) {
              Log.w("KhService", "Exception stopBluetoothSco", e);
            }

            mHandler.removeCallbacks(runHangupStopService);
            // 1000 ms here, shorter than the 2000 ms a user hangup waits.
            me.mHandler.postDelayed(runHangupStopService, 1000);
        }
        Log.event("Status", connected ? "connect" : "disconnect", null);
    }

    @Override
    public void onlevel(int in, int out)
    {
        // The int levels widen to the long parameters of the listener interface.
        if (mUpdatable != null)
        {
            mUpdatable.onAudioLevel(in, out);
        }
    }
    
    @Override
    public void oncreatesnd(boolean mic)
    {
        // Figure out Audio before pushing
        AudioManager am = getAudioManager();

        // A mic stream puts audio in communication mode; otherwise the mode goes back to normal.
        if (mic) {
            int sdkVersion = Build.VERSION.SDK_INT;
            // Honeycomb added MODE_IN_COMMUNICATION; older versions fall back to MODE_IN_CALL.
            if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                am.setMode(AudioManager.MODE_IN_CALL);
            }

            // SCO is tried only when the preference asks for a Bluetooth headset and the platform
            // reports SCO usable outside a phone call.
            if (Prefs.getBluetoothHeadset()) {
                if (am.isBluetoothScoAvailableOffCall()) {
                    try {
                        am.startBluetoothSco();
                        am.setBluetoothScoOn(true);
                        scoStarted = true;
                    } catch (NullPointerException e) {
                        // A NullPointerException from startBluetoothSco is treated as no Bluetooth
                        // device connected and leaves scoStarted false.
                        Log.d("KhService", "NullPointerException in startBluetoothSco - means no bluetooth connected, ignoring.");
                        scoStarted = false;
                    }
                }
            }
        } else {
            am.setMode(AudioManager.MODE_NORMAL);
        }

        if (mUpdatable != null)
        {
            mUpdatable.onCreateSound(mic);
        }
    }
    
    @Override
    public void onclosesnd(boolean mic)
    {
        
    }
    // @formatter:on

    @Override
    public boolean onUnbind(Intent i)
    {
        // Returning false means onRebind is never called; later binds go through onBind again.
        return false;
    }
    
    public void adjustAndroidAudioRouting() {
    }
}
