package org.pjsip.transport;

/**
 * IP change configuration.
 */
public class IpChangeConfiguration
{
    /**
     * If this is set to true, when the local address used as source address
     * in transport/listener for the account has changed, the
     * transport/listener will be shut down.
     */
    private boolean shutdownTransport = true;
    /**
     * Perform SIP hangup immediately while shutting down the transport.
     */
    private boolean hangupCalls;

    /*
     * Flags used when re-inviting calls.
     */
    private int reinviteFlags = 50;

    /**
     * Defaults: transport shutdown on, immediate hangup off, reinvite flags 50.
     */
    public IpChangeConfiguration()
    {
    }

    public boolean isShutdownTransport()
    {
        return shutdownTransport;
    }

    public void setShutdownTransport(boolean shutdownTransport)
    {
        this.shutdownTransport = shutdownTransport;
    }

    public boolean isHangupCalls()
    {
        return hangupCalls;
    }

    public void setHangupCalls(boolean hangupCalls)
    {
        this.hangupCalls = hangupCalls;
    }

    public int getReinviteFlags()
    {
        return reinviteFlags;
    }

    /**
     * Replaces the whole flag value, including the default of 50, so read getReinviteFlags first
     * to keep the existing bits.
     */
    public void setReinviteFlags(int reinviteFlags)
    {
        this.reinviteFlags = reinviteFlags;
    }
}
