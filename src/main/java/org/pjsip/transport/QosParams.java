/*
 * Holds four integer socket QoS values that are passed along as given; nothing here checks their
 * ranges or how they combine.
 */
package org.pjsip.transport;

/**
 * QoS (Quality of service) parameters of sockets.
 */
public class QosParams
{
    /**
     * dscpVal and flags, like the other two fields, start at 0 when never set.
     */
    private int dscpVal;
    private int flags;
    /*
     * SO_PRIORITY (Specify the wanted value for outgoing packets)
     */
    private int soPriority;
    /*
     * WMM priority.
     */
    private int qosWmmPrio = 0;

    public QosParams()
    {

    }
    public int getDscpVal()
    {
        return dscpVal;
    }

    public void setDscpVal(int dscpVal)
    {
        this.dscpVal = dscpVal;
    }

    public int getFlags()
    {
        return flags;
    }

    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    public int getQosWmmPrio()
    {
        return qosWmmPrio;
    }

    public void setQosWmmPrio(int qosWmmPrio)
    {
        this.qosWmmPrio = qosWmmPrio;
    }

    public int getSoPriority()
    {
        return soPriority;
    }

    public void setSoPriority(int soPriority)
    {
        this.soPriority = soPriority;
    }

    @Override
    public String toString()
    {
        // Prints every field as a raw number in declaration order, for example
        // QosParams{dscpVal=10, flags=1, soPriority=0, qosWmmPrio=0}.
        return "QosParams{" +
                "dscpVal=" + dscpVal +
                ", flags=" + flags +
                ", soPriority=" + soPriority +
                ", qosWmmPrio=" + qosWmmPrio +
                '}';
    }
}
