package com.ixrinix.service;

/**
 * Callbacks through which KhService reports to its UI.
 */
public interface KhServiceUpdatable
{
    /**
     * Status values go out through onStatus. After an error or a finished hangup, the service sets
     * IDLE again.
     */
    public enum Status
    {
        IDLE, // State that immediate before start or after a complete hangup
        CALLING, // State that is immediately after receiving only the call start event (Other than hangup)
        CONNECTED, // State that is immediately after receiving the connected event (Other than hangup)
        HANGING_UP, // State that is immediately after receiving the hangup event
        ERROR, // All seems lost
    }

    public void onToast(String msg);

    public void onStatus(Status status);

    public void onCommentStatus(boolean status);
    
    public void onRaiseHandStatus(boolean status);
    
    /**
     * The service passes int levels, which widen to long here.
     */
    public void onAudioLevel(long in, long out);

    public void onCreateSound(boolean inbound);

    public void post(Runnable action);

    public void postDelayed(Runnable action, long delayMillis);
}
