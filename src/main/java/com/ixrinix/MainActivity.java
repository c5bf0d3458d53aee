/*
 * Drives a call through a KhServiceClient and shows its state with four ImageSwitcher buttons:
 * connection, comment, raise-hand and audio output. The service reports back through the
 * KhServiceUpdatable callbacks (status, audio level, comment and raise-hand state, toasts), and
 * each callback posts its work to mHandler, so icon and field updates run on the thread that built
 * the activity. The static mStatus, set only inside those posted runnables, decides what the
 * connection button or key does next. The service is bound in onResume and unbound in onPause. The
 * output button switches between speaker and headset mode and stores the choice in Prefs.
 */
package com.ixrinix;

import android.Manifest;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ixrinix.service.ConnectivityReceiver;
import com.ixrinix.service.KhServiceClient;
import com.ixrinix.service.KhServiceUpdatable;
import com.ixrinix.widget.OutputLevelView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends AppCompatActivity implements KhServiceUpdatable, ViewSwitcher.ViewFactory {

    private static final String TAG = "MainActivity";

    /**
     * Static analytics handles stay null until onCreate assigns them, so any code reading them
     * before the first onCreate sees null.
     */
    public static GoogleAnalytics analytics;
    public static Tracker tracker= null;

    private ImageSwitcher mToggleConnection;
    private ImageSwitcher mToggleComment;
    private ImageSwitcher mToggleRaiseHand;
    private ImageSwitcher mToggleOutput;
    private Handler mHandler = new Handler();
    private OutputLevelView mOutputLevel;

    /**
     * Besides picking the icon, this id is the comment toggle's state: onCommentButtonClick
     * compares it with comment_inactive to decide whether to ask for on or off.
     */
    private int mCommentResId = R.drawable.comment_inactive; // Comment button drawable icons
    private int mRaiseHandResId = R.drawable.raisehand_inactive; // RaiseHand button drawable icons
    /**
     * onOutputButtonClick reads this id to choose the next mode, so setHeadsetMode and
     * setSpeakerMode must keep it in step with the shown icon.
     */
    private int mOutputResId = R.drawable.audio_bluetooth; // Output button drawable icons

    /**
     * Static, so the last reported status outlives a recreated activity; starts as IDLE and
     * changes only in the onStatus runnables.
     */
    private static KhServiceUpdatable.Status mStatus =  Status.IDLE;
    /**
     * Static so other classes can reach the client through khService(); each onCreate replaces it
     * with a client tied to the new activity.
     */
    private static KhServiceClient mKhService;

    public static KhServiceClient khService() {
        return mKhService;
    }

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)  {

        // Must run first: Prefs.id() two lines down and every Prefs getter used later in onCreate
        // read the context and preferences set here.
        Prefs.setContext(this);

        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        Crashlytics.setUserIdentifier(Prefs.id());

        analytics = GoogleAnalytics.getInstance(this);
        // Analytics hits are batched locally and dispatched every 1800 seconds (30 minutes).
        analytics.setLocalDispatchPeriod(1800);

        tracker = analytics.newTracker("UA-00000000-0"); // Replace with actual tracker/property Id
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(false);
        tracker.enableAutoActivityTracking(false);
        // A new analytics session starts after 8000 seconds without hits.
        tracker.setSessionTimeout(8000);

        Log.d(TAG, "IXRINIX init, version");

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            Log.d(TAG, versionName);
        } catch(PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

        // disable connectivity receiver
        ConnectivityReceiver.disable(this);

        // A window feature has to be requested before setContentView; Android throws if it is
        // requested after content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        ImageView imageView = findViewById(R.id.speakerbox);
        // fit() holds the load until imageView has been measured, so when onSuccess runs the
        // enclosing layout already has a size for the background resize. If the load fails, no
        // background is loaded.
        Picasso.get().load(R.drawable.speakerboxx).fit().centerInside().noFade().noPlaceholder().into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                CustomLayout layout = findViewById(R.id.main_layout);
                Picasso.get().load(R.drawable.left_background).resize(layout.getWidth(), layout.getHeight()).into(layout);
            }
            @Override
            public void onError(Exception e) {
            }
        });

        // Created with this activity as the KhServiceUpdatable that receives the service
        // callbacks; binding waits until onResume.
        mKhService = new KhServiceClient(this);

        Animation animFadeIn =
           AnimationUtils.loadAnimation(this, R.anim.fade_in);

        Animation animFadeOut =
            AnimationUtils.loadAnimation(this, R.anim.fade_out);

        // The output toggle alone uses the quick fade pair, so the speaker/headset icon swaps
        // faster than the other buttons.
        Animation animFadeInQuick =
            AnimationUtils.loadAnimation(this, R.anim.fade_in_quick);

        Animation animFadeOutQuick =
            AnimationUtils.loadAnimation(this, R.anim.fade_out_quick);

        mToggleConnection = findViewById(R.id.toggle_connection);
        // The factory has to be set before setImageResource, because the switcher builds its child
        // ImageViews through makeView.
        mToggleConnection.setFactory(this);
        mToggleConnection.setInAnimation(animFadeIn);
        mToggleConnection.setOutAnimation(animFadeOut);
        mToggleConnection.setImageResource(R.drawable.connect_inactive);

        mToggleComment = findViewById(R.id.toggle_comment);
        mToggleComment.setFactory(this);
        mToggleComment.setInAnimation(animFadeIn);
        mToggleComment.setOutAnimation(animFadeOut);
       mToggleComment.setImageResource(R.drawable.comment_inactive);

        // RaiseHand ImageSwitcher
        mToggleRaiseHand = findViewById(R.id.toggle_raisehand);
        mToggleRaiseHand.setFactory(this);
        mToggleRaiseHand.setInAnimation(animFadeIn);
        mToggleRaiseHand.setOutAnimation(animFadeOut);
        mToggleRaiseHand.setImageResource(R.drawable.raisehand_inactive);

        // Output ImageSwitcher
        mToggleOutput = findViewById(R.id.toggle_output);
        mToggleOutput.setFactory(this);
        mToggleOutput.setInAnimation(animFadeInQuick);
        mToggleOutput.setOutAnimation(animFadeOutQuick);
        mToggleOutput.setImageResource(R.drawable.audio_bluetooth);

        // On a television UI the output button and the speaker image are hidden, and the branch
        // below keeps the device in speaker mode.
        if (isTV()) {
            mToggleOutput.setVisibility(View.GONE);
            findViewById(R.id.speakerbox).setVisibility(View.GONE);
        }
        mOutputLevel = findViewById(R.id.output_level);

        // Both branches first apply speaker mode. In the else branch headset mode then overrides
        // it, but without microphone permission setHeadsetMode only requests it and returns, which
        // leaves speaker mode in force.
        if (isTV() || Prefs.getSpeakerphone()) {
            setSpeakerMode();
        } else {
            setSpeakerMode();
            setHeadsetMode();
        }
        // The raise-hand preference defaults to false, so the button stays invisible until it is
        // enabled in settings.
        if (!Prefs.getRaiseHandEnable()) {
            setRaiseHandDisabled();
            Log.d(TAG, "RaiseHandDisabled");
        } else {
            setRaiseHandEnabled();
            Log.d(TAG, "RaiseHandEnabled");
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Binding here pairs with the unbind in onPause; clearError then turns an ERROR left from
        // an earlier session back into IDLE.
        mKhService.doBindService(this);
        clearError();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        mKhService.doUnbindService();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        mKhService.doUnbindService();
    }

    /**
     * Taken from the application context so the AudioManager is not held by this activity
     * instance.
     */
    public AudioManager getAudioManager() {
        return(AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public View makeView() {
        return new ImageView(getApplicationContext());
    }

    /**
     * Headset mode needs the microphone: without permission this only starts the permission
     * request and returns with nothing changed. Otherwise it turns the speakerphone off, turns
     * Bluetooth SCO on if the Bluetooth headset preference is set, has the service send audio and
     * shows the comment button.
     */
    public void setHeadsetMode() {
        if (!getMicrophonePermission()) {
            return;
        }
        final AudioManager am = getAudioManager();
        am.setSpeakerphoneOn(false);
        Prefs.setSpeakerphone(false);
        if (Prefs.getBluetoothHeadset()) {
            am.setBluetoothScoOn(true);
        }
        khService().sendAudio(true);
        Prefs.setSendAudio(true);
        mToggleComment.setVisibility(View.VISIBLE);
        mOutputResId = R.drawable.audio_bluetooth;
        mToggleOutput.setImageResource(R.drawable.audio_bluetooth);
        Log.event("Audio", "headset", null);
    }

    /**
     * Reverse of setHeadsetMode and needs no permission: speakerphone on, SCO off for Bluetooth,
     * audio sending stopped, and the comment button made INVISIBLE, so it keeps its place in the
     * layout.
     */
    public void setSpeakerMode() {
        final AudioManager am = getAudioManager();
        if (Prefs.getBluetoothHeadset()) {
            am.setBluetoothScoOn(false);
        }
        am.setSpeakerphoneOn(true);
        Prefs.setSpeakerphone(true);
        khService().sendAudio(false);
        Prefs.setSendAudio(false);
        mToggleComment.setVisibility(View.INVISIBLE);
        mOutputResId = R.drawable.audio_speaker;
        mToggleOutput.setImageResource(R.drawable.audio_speaker);
    }

    /**
     * Differs from setRaiseHandEnabled only in visibility; both reset the icon and its state id to
     * inactive.
     */
    public void setRaiseHandDisabled() {
        mToggleRaiseHand.setVisibility(View.INVISIBLE);
        mRaiseHandResId = R.drawable.raisehand_inactive;
        mToggleRaiseHand.setImageResource(R.drawable.raisehand_inactive);
    }

    public void setRaiseHandEnabled() {
        mToggleRaiseHand.setVisibility(View.VISIBLE);
        mRaiseHandResId = R.drawable.raisehand_inactive;
        mToggleRaiseHand.setImageResource(R.drawable.raisehand_inactive);
    }

    public void onSettingsButtonClick(View v) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * The action depends on mStatus: CONNECTED hangs up and, with no break, carries on into the
     * CALLING case, which only logs; IDLE starts a call; CALLING, HANGING_UP and ERROR do nothing.
     * The view argument is not read, so onKeyDown passes null.
     */
    public void onConnectionButtonClick(View v) {
        Log.d(TAG, "Call Button Clicked, current state:");
        switch (mStatus) {
        case CONNECTED:
            Log.d(TAG, "   CONNECTED");
            mOutputLevel.stopAnimation();
            // Yellow is shown at once, before the service reports HANGING_UP and onStatus sets the
            // same icon.
            mToggleConnection.setImageResource(R.drawable.connect_yellow);
            mKhService.hangup();
        case CALLING:
            Log.d(TAG, "   CALLING");
            break;
        case IDLE:
            Log.d(TAG, "   IDLE");
            mToggleConnection.setImageResource(R.drawable.connect_yellow);
            mKhService.startIntentCall();
            break;
        case HANGING_UP:
            Log.d(TAG, "   HANGING_UP");
            break;
        default:
            break;
        }
    }

    /**
     * Routed through onStatus so the icon and mStatus change on the handler thread; because
     * mStatus is ERROR, the IDLE case takes its delayed branch.
     */
    public void clearError() {
        if (mStatus == KhServiceUpdatable.Status.ERROR) {
            onStatus(KhServiceUpdatable.Status.IDLE);
        }
    }


    public void onCommentButtonClick(View v) {
        // Asks for the opposite of the shown state; the icon itself changes only when the service
        // answers through onCommentStatus.
        boolean en = (mCommentResId == R.drawable.comment_inactive);
        khService().comment(en);
    }

    public void onRaiseHandButtonClick(View v) {
        // en works as in onCommentButtonClick, but the icon is forced back to inactive 2000 ms
        // later, whether or not the service has reported a raise-hand change.
        boolean en = (mRaiseHandResId == R.drawable.raisehand_inactive);
        khService().raisehand(en);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // just display inactive icon after two seconds
                mRaiseHandResId = R.drawable.raisehand_inactive;
                mToggleRaiseHand.setImageResource(mRaiseHandResId);
            }
        }, 2000);
    }

    public void onOutputButtonClick(View v) {
        // With the speaker icon shown this tries headset mode. If permission is missing,
        // setHeadsetMode returns early, the icon stays on speaker, and the next click tries again.
        if (mOutputResId == R.drawable.audio_speaker) {
            setHeadsetMode();
            Log.event("Audio", "headset", null);
       } else {
            setSpeakerMode();
            Log.event("Audio", "speaker", null);
        }
    }

    @Override
    public void onStatus(final Status status) {
        // The service may call this from another thread, so the whole switch and the mStatus
        // update run on mHandler.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final AudioManager am = getAudioManager();
                Log.d(TAG, "  Got status " + status);
                switch (status) {
                case CALLING:
                case HANGING_UP:
                    Log.d(TAG, "  In switch CALLING");
                    mOutputLevel.stopAnimation();
                    Log.d(TAG, "  after stopAnimation");
                    mToggleConnection.setImageResource(R.drawable.connect_yellow);
                    Log.d(TAG, "  after setImageResource");
                    break;
                case ERROR:
                    mOutputLevel.stopAnimation();
                    mToggleConnection.setImageResource(R.drawable.connect_red);
                    break;
                case CONNECTED:
                    mOutputLevel.startAnimation();
                    mToggleConnection.setImageResource(R.drawable.connect_green);
                    break;
                case IDLE:
                        // After HANGING_UP or ERROR the inactive icon appears 1000 ms late. The
                        // return skips the mStatus update, so for that second mStatus stays as it
                        // was and connection clicks do nothing.
                        if (mStatus == Status.HANGING_UP || mStatus == Status.ERROR) {
                            // delay the switch to the inactive icon to make it more visible
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mOutputLevel != null) {
                                        mOutputLevel.stopAnimation();
                                    }
                                    mToggleConnection.setImageResource(R.drawable.connect_inactive);
                                    mStatus = KhServiceUpdatable.Status.IDLE;
                                }
                            }, 1000);
                            // the delayed runnable updates mStatus
                            return;
                        } else {
                            if (mOutputLevel != null) {
                                mOutputLevel.stopAnimation();
                            }
                            if (mToggleConnection != null) {
                                mToggleConnection.setImageResource(R.drawable.connect_inactive);
                            }
                        }
                    break;
                default:
                    break;
                }
                // Every status except the delayed IDLE case, which returns before this line, is
                // stored here after its icon has been set.
                mStatus = status;
            }
        });
    }

    @Override
    public void onAudioLevel(final long rxLevel, final long txLevel) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The transmit level is scaled by 1/120 before display; for example txLevel 60
                // gives 0.5 and 120 gives 1.0.
                mOutputLevel.setLevel((float)(txLevel/120.0));
            }
        });
    }

    @Override
    public void onCommentStatus(final boolean status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (status) {
                    // The chosen id also serves as state for the next onCommentButtonClick.
                    mCommentResId = R.drawable.comment_active;
                } else {
                    mCommentResId = R.drawable.comment_inactive;
                }
                mToggleComment.setImageResource(mCommentResId);
            }
        });
    }

    @Override
    public void onRaiseHandStatus(final boolean status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (status) {
                    mRaiseHandResId = R.drawable.raisehand_active;
                } else {
                    mRaiseHandResId = R.drawable.raisehand_inactive;
                }
                mToggleRaiseHand.setImageResource(mRaiseHandResId);
            }
        });
    }

    @Override
    public void post(Runnable r) {
        // post and postDelayed belong to KhServiceUpdatable, so the service can schedule its own
        // work on this activity's handler.
        mHandler.post(r);
    }

    @Override
    public void postDelayed(Runnable r, long t) {
        mHandler.postDelayed(r, t);
    }

    @Override
    public void onToast(final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onCreateSound(boolean voipCall) {
        if (voipCall) {
            // Sets which stream the hardware volume keys adjust: the voice-call stream for a VoIP
            // call, otherwise the music stream.
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        } else {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

    }

    /**
     * Returns true only if RECORD_AUDIO is already granted. Otherwise the request runs
     * asynchronously and false comes back, so callers such as setHeadsetMode stop and have to be
     * called again once the user has answered.
     */
    public boolean getMicrophonePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Requesting Record Audio Permission");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO:
                // An empty grantResults array, which happens when the request is interrupted,
                // counts as denied; either way the result is only logged and no audio mode is
                // switched here.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d(TAG, "Record Audio Permission Granted");

                } else {
                    Log.w(TAG, "Record Audio Permission Denied");
                }
                return;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Lets keyboards and remotes drive the screen: MENU or B opens settings, PLAY_PAUSE or A
        // acts as the connection button, and any other key goes to the superclass.
        boolean handled = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_B:
            onSettingsButtonClick(null);
            handled = true;
            break;

        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        case KeyEvent.KEYCODE_A:
            onConnectionButtonClick(null);
            handled = true;
        break;
        }
        return handled ? true : super.onKeyDown(keyCode, event);
    }

    public boolean isTV() {
        // Compares the current UI mode with the television mode type; onCreate uses it to hide the
        // output controls and force speaker mode.
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
