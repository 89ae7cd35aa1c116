package org.pjsip.transport;

/**
 * IP Changed Parameters.
 */
public class IpChangeParam
{
    /**
     * If this is set to true, then the listener will be restarted while
     * performing IP address change.
     */
    private boolean restartListener = true;
    /**
     * Specify the maximum delay between closing the listener and restarting
     * it again.
     */
    private int restartListenerDelay = 10;

    /**
     * Defaults: listener restart on, delay 10.
     */
    public IpChangeParam()
    {
    }

    public boolean getRestartListener()
    {
        return restartListener;
    }

    public void setRestartListener(boolean restartListener)
    {
        this.restartListener = restartListener;
    }

    public int getRestartListenerDelay()
    {
        return restartListenerDelay;
    }

    /**
     * No range check, so zero or negative values are stored as given.
     */
    public void setRestartListenerDelay(int restartListenerDelay)
    {
        this.restartListenerDelay = restartListenerDelay;
    }
}
