package com.ixrinix.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixrinix.KhSuaWrap;

/**
 * Runs at most one call at a time on its own Looper thread. singleInstance is non-null from call()
 * until that thread ends.
 */
public class CallThread extends Thread {

	final static int MESSAGE_HANGUP=1;
	final static int MESSAGE_AUDIO_CREATE=10;
	final static int MESSAGE_AUDIO_PLAY=12;
	final static int MESSAGE_AUDIO_DESTROY=13;
	final static int MESSAGE_UPDATE=20;
	
	private static volatile CallThread singleInstance;

	public static KhSuaWrap wrap = new KhSuaWrap();

	public Handler mHandler;

	public CallThread() {
		super("KHSUA");
	}

	public static void call() {
		if (singleInstance!=null) return;
		singleInstance = new CallThread();
		singleInstance.start();
	}

	public static void send_message(int what) {
		// Messages are dropped if no thread is running or run() has not yet created the handler.
		// They go to the front of the queue, ahead of pending work.
		if (CallThread.singleInstance!=null && CallThread.singleInstance.mHandler!=null)
        {
			Handler h = CallThread.singleInstance.mHandler;
			Message msg = Message.obtain(h, what, 0, 0);
			h.sendMessageAtFrontOfQueue(msg);
		}

	}
	public static void update() {
		send_message(MESSAGE_UPDATE);
	}

	public static void hangup() {
		send_message(MESSAGE_HANGUP);
	}

	public static void hangup_wait() {
		hangup();
		// Blocks until run() returns, that is, after wrap.hangup(). Exceptions from join are
		// ignored. The thread is read once, as run() clears singleInstance when it ends.
		CallThread thread = singleInstance;
		if (thread!=null)
		try {
			thread.join();
		} catch (Exception e) {
		}
	}

	public static boolean isRunning() {
		return (singleInstance!=null);
	}



	public void run() {
		// Must precede creating the Handler, which binds to this thread's Looper.
		Looper.prepare();

		mHandler = new Handler() {
			@Override public void handleMessage(Message msg) {
				switch (msg.what)
				{
					case MESSAGE_HANGUP:
						getLooper().quit();
						break;
					case MESSAGE_UPDATE:
						wrap.suaUpdateCall();
				}
			}
		};

        try
        {
            wrap.connect();
        }
        catch (IllegalArgumentException ex)
        {
            // Clearing both lets a later call() start a fresh thread.
            mHandler = null;
            singleInstance = null;
            return;
        }

		Looper.loop();

		// Looper exited
		mHandler = null;

        wrap.hangup();
        // Cleared only after the hangup, so that no new call starts on the wrapper before then.
        singleInstance = null;
	}

}
