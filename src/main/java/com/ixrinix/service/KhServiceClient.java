package com.ixrinix.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.ixrinix.Log;

/**
 * Helper for binding to and controlling KhService
 */
public class KhServiceClient
{
    private KhService mBoundService;
    private boolean mIsBound = false;
    private boolean mBindRequested = false;
    private KhServiceUpdatable mUpdatable;
    /**
     * Created when the class first loads, on that thread's Looper; every posted runnable runs
     * there, one after another.
     */
    private static final Handler mHandler = new Handler();

    private Activity mActivity;
    
    public KhServiceClient(Activity activity)
    {
        mActivity = activity;
    }
    
    /**
     * Is the service bound.
     */
    public boolean isBound()
    {
        return mIsBound;
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private class MyServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, final IBinder service)
        {
            // Bound state changes only inside runnables on this handler, so they stay ordered with
            // setUpdatable's posts.
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Nothing to do if the client unbound before this ran.
                    if (!mBindRequested) return;
                    
                    // This is called when the connection with the service has been
                    // established, giving us the service object we can use to
                    // interact with the service. Because we have bound to a explicit
                    // service that we know is running in our own process, we can
                    // cast its IBinder to a concrete class and directly access it.
                    mBoundService = ((KhService.KhBinder)service).getService();
                    mIsBound = true;
                    
                    // The current state is replayed right away, so the UI need not wait for the
                    // next change.
                    if (mUpdatable != null)
                    {
                        mBoundService.setUpdatable(mUpdatable);
                        mBoundService.getStatus();
                    }
                }
            });
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.

            Log.w("KhServiceClient", "Service disconnected (Something crashed)");
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mBoundService = null;
                    mIsBound = false;
                }
            });
        }
    }

    private MyServiceConnection mConnection = new MyServiceConnection();

    public void doBindService(KhServiceUpdatable updatable)
    {
        mUpdatable = updatable;
        // Establish a connection with the service. We use an explicit
        // class name because we want a specific service implementation that
        // we know will be running in our own process (and thus won't be
        // supporting component replacement by other applications).
        mBindRequested = true;
        mActivity.bindService(new Intent(mActivity, KhService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public void doUnbindService()
    {
        // mIsBound becomes true only after the posted connection runnable has run; the binding is
        // released before that too.
        if (mBindRequested)
        {
            mUpdatable = null;
            if (mIsBound) mBoundService.setUpdatable(null); // this prevents leaking in worst case
            
            // Detach our existing connection.
            mActivity.unbindService(mConnection);
            mIsBound = false;
            mBindRequested = false;
        }
    }
    
    public void setUpdatable(final KhServiceUpdatable updatable)
    {
        // Posted so it runs after any pending connection runnable and reaches the bound service.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mUpdatable = updatable;
                if (!mIsBound) return;
                
                mBoundService.setUpdatable(updatable);
            }
        });
    }
    
    public void hangup()
    {
        // Control calls made while unbound are dropped without effect.
        if (!mIsBound) return;
        
        mBoundService.hangup();
    }
    
    public void getStatus()
    {
        if (!mIsBound) return;
        
        mBoundService.getStatus();
    }

    public boolean isConnected()
    {
        if (!mIsBound) return false;
        
        return mBoundService.isConnected();
    }
    
    public void comment(boolean comment)
    {
        if (!mIsBound) return;
        
        mBoundService.comment(comment);
    }
    
    public void raisehand(boolean raise)
    {
        if (!mIsBound) return;
        
        mBoundService.raisehand(raise);
    }

    /**
     * Forwards to raisehand, which also sends the DTMF and does more than update the status.
     */
    public void updateRaiseHandStatus(boolean raise)
    {
        if (!mIsBound) return;
        
        mBoundService.raisehand(raise);
    }
    
    public void sendAudio(boolean pstn2sip)
    {
        if (!mIsBound) return;
        
        mBoundService.sendAudio(pstn2sip);
    }
    
    public void startIntentCall()
    {
        Intent intent = new Intent(mActivity, KhService.class);
        // onStartCommand checks only that this key is present; the boolean value is ignored.
        intent.putExtra(KhService.INTENT_CALL, true);
        mActivity.startService(intent);
    }
    
}
