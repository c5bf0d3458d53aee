/*
 * Drives the native "kh_sua" call library through JNI. connect copies the settings from Prefs into
 * the library and places the call, and hangup ends and tears it down. The library reports events
 * through the IKhSuaCallback methods on this object. They are relayed to a single listener that is
 * shared by every instance and held in a static field, on the thread of a static Handler.
 */
package com.ixrinix;

import android.os.Build;
import android.os.Handler;

import com.ixrinix.service.IKhSuaCallback;

public class KhSuaWrap implements IKhSuaCallback
{
	/**
	 * The static initializer has already loaded the native library, so the native
	 * setCallbackInstance can be called here as soon as the object exists.
	 */
	public KhSuaWrap()
	{
		super();
		
		setCallbackInstance();
	}

	/**
	 * Builds "IXRINIX/<version>;Android/<sdk>/<manufacturer> <model>" and appends the flags in a
	 * fixed order. With debug and TCP on, the string ends "...;debug;tcp".
	 */
	private static String getUserAgent()
	{
		String userAgent = String.format( "IXRINIX/%s;Android/%s/%s %s",
				Prefs.getVersionName(),
						Build.VERSION.SDK_INT,
						Build.MANUFACTURER,
						Build.MODEL);

		if (Prefs.isDebug()) userAgent = userAgent + ";debug";
		if (Prefs.getHDAudio()) userAgent = userAgent + ";hd";
		if (Prefs.getTCP()) userAgent = userAgent + ";tcp";
		if (Prefs.getRaiseHandEnable()) userAgent = userAgent + ";efmode";

		return userAgent;
	}

	/**
	 * Native calls run in a fixed order: create, reset to defaults, apply each setting,
	 * initialise, set audio levels, then place the call. A setting made before setDefault or
	 * suaCreate would come before the reset or before the instance exists.
	 */
	public void connect() throws IllegalArgumentException
	{
		// This check runs before any native call, so an unconfigured app touches nothing native.
		// The exception it throws carries no message.
		if (!Prefs.isConfigured())
		{
			Log.e("KhSuaWrap", "Not configured");
			throw new IllegalArgumentException();
		}
		
		Log.i("KhSuaWrap", "About to suaCreate");
		
		suaCreate();

		Log.i("KhSuaWrap", "About to setDefault");
		
		setDefault();
		
		Log.i("KhSuaWrap", "About to setDisplayName");
		
		setDisplayName(Prefs.getDisplayName());
		setCallerid(Prefs.getDisplayNumber());
		setId(Prefs.id());
		setNumber(Prefs.getAccessNumber());
		setPin(Prefs.getPinNumber());
		setCount(Prefs.getCount());
		setTcp(Prefs.getTCP());
		setDebug(Prefs.isDebug());

        // The clock rate is set only when this preference is on. Otherwise the library keeps the
        // rate that setDefault gave it.
        if ( Prefs.getSamsungBugFix()) {
            Log.i("KhSuaWrap", "Samsung Bug Fix: Not using 8000 sample rate, switching to 16000");
            setClockRate(16000);
        }
		setSPEEX(Prefs.getSPEEX());
		
		setIPv6(Prefs.getIPv6());
		
		setUseCustomSnd(true);  // Let Java handle SND
		
		setDoLevelTimer(true);
		
		setUserAgent( getUserAgent () );
		
		Log.i("KhSuaWrap",String.format("ID=%s", Prefs.id()));
		Log.i("KhSuaWrap",String.format("Callerid=%s", Prefs.getDisplayNumber()));
		Log.d("KhSuaWrap",String.format("DisplayName=%s", Prefs.getDisplayName()));
		Log.i("KhSuaWrap",String.format("Number=%s", Prefs.getAccessNumber()));
		Log.i("KhSuaWrap","PIN:****");
		Log.i("KhSuaWrap","Count:" + Prefs.getCount());
		Log.d("KhSuaWrap","HD Audio:" + Prefs.getHDAudio());
		Log.d("KhSuaWrap","TCP:" + Prefs.getTCP());
		Log.i("KhSuaWrap","User-Agent:" + KhSuaWrap.getUserAgent());
		Log.d("KhSuaWrap","Debug:" + Prefs.isDebug());
		
		// Nothing after suaInit changes the protocol settings. Only audio sending and levels are
		// set before the call is placed.
		suaInit();
		
		sendAudio(Prefs.getSendAudio());
		// The int literals 0 and 1 select the private int overloads, not the public float ones.
		setSendLevel(0);
		setRecvLevel(1);
		
		// suaCall returns a boolean, which is ignored here, so connect cannot report whether the
		// call started.
		suaCall();
	}
	
	public static void setCallback(IKhSuaCallback callback) { KhSuaWrap.callback = callback; }
	/**
	 * The listener is cleared only if it is the one passed in. A stale caller therefore cannot
	 * remove a newer listener set since.
	 */
	public static void removeCallback(IKhSuaCallback callback) { if (KhSuaWrap.callback == callback) { KhSuaWrap.callback = null; } }
	private static IKhSuaCallback callback = null;
	/**
	 * The no-argument Handler binds to the Looper of the thread that first loads this class, and
	 * it throws if that thread has none. Every relayed callback runs there.
	 */
	private static final Handler mHandler = new Handler();
	
	
	/**
	 * The native instance is destroyed after hangup, so a later connect must start again from
	 * suaCreate.
	 */
	public void hangup()
	{
		suaHangup();
		suaDestroy();
	}

	@Override public void onconnection(final boolean is_connected, final int status)
	{
		if (callback != null)
		{
			// Native callbacks are re-posted so the listener runs on the Handler's thread. The
			// callback is read again there, as it may have been removed in the meantime.
			mHandler.post(
					new Runnable() {
						public void run() { if (callback != null) callback.onconnection(is_connected, status); }
					});
		}
	}

	@Override public void onlevel(final int rx, final int tx)
	{
		if (callback != null)
		{
			mHandler.post(
					new Runnable() {
						public void run() { if (callback != null) callback.onlevel(rx, tx); }
					});
		}
	}

	@Override public void oncreatesnd(final boolean send)
	{
		if (callback != null)
		{
			mHandler.post(
					new Runnable() {
						public void run() { if (callback != null) callback.oncreatesnd(send); }
					});
		}
	}

	@Override public void onclosesnd(final boolean send)
	{
		if (callback != null)
		{
			mHandler.post(
					new Runnable() {
						public void run() { if (callback != null) callback.onclosesnd(send); }
					});
		}
	}

	/**
	 * This sends star-six and this method discards the boolean result. raisehandDTMF does the same
	 * for star-nine.
	 */
	public void unmuteDTMF() {
		sendStarSix();
	}

	public void raisehandDTMF() {
		sendStarNine();
	}

	private native void setCallerid(String id);
	private native void setId(String id);
	private native void setNumber(String number);
	private native void setPin(String pin);
	private native void setClockRate(int rate);

	private native void setServer(String server);
	private native void setCount(int count);
	
	private native void setKeepAliveInterval(int interval);
	private native void setOptionsTimeout(int s, int c);
	private native void setTryTimeout(int s, int c);
	private native void setCallTimeout(int s, int c);
	private native void setSipDialogTimeoutMs(int timeoutMs);
	
	private native void setTcp(boolean tcp);
	private native void setDebug(boolean debug);
	private native void setDisplayName(String displayName);
	private native void setUserAgent(String userAgent);
	private native void setUseCustomSnd(boolean useCustomSnd);
	private native boolean sendStarSix();
	private native boolean sendStarNine();

	public  native void enableSpeaker(boolean enable);
	public  native void suaUpdateCall();
	public  native void setIPv6(boolean ipv6);
	public  native void sendAudio(boolean send);
	public  native void setSendLevel(float level);
	public  native void setRecvLevel(float level);
	public  native void setSPEEX(boolean speex);
	public  native void setOPUS(boolean opus);
	public  native boolean getSendAudio();
	private native void setSendLevel(int level);
	private native void setRecvLevel(int level);
	private native void setSendAudio(int send);
	
	private native void setDoLevelTimer(boolean on);
	private native void setLevelTimerInterval(int rx, int tx);
	private native void setDefault();
	private native void setCallbackInstance();
	private native void suaCreate();
	private native boolean suaInit();
	private native void suaDestroy();
	private native boolean suaCall();
	private native boolean suaHangup();
	
	static { System.loadLibrary("kh_sua"); }
}
