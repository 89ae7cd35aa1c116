/*
 * A mutable holder for an IP-change operation result from the pjsip transport layer. It keeps the
 * operation type code, a status flag and the IpChangeOpInfo object passed in, each replaceable
 * through setters.
 */
package com.zenvavan.glocomgo.sip.events;

import org.pjsip.transport.IpChangeOpInfo;

public class IpChangeEvent {

    /**
     * Stored as the raw int given. No check ties it to any set of values.
     */
    private int ipChangeOpType;
    private boolean status;
    /**
     * The reference passed in is held, not copied, so changes to that object show here.
     */
    private IpChangeOpInfo opInfo;

    public IpChangeEvent(int ipChangeOpType, boolean status, IpChangeOpInfo opInfo) {
        this.ipChangeOpType = ipChangeOpType;
        this.status = status;
        this.opInfo = opInfo;
    }

    public int getIpChangeOpType() {
        return ipChangeOpType;
    }

    public void setIpChangeOpType(int ipChangeOpType) {
        this.ipChangeOpType = ipChangeOpType;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public IpChangeOpInfo getOpInfo() {
        return opInfo;
    }

    public void setOpInfo(IpChangeOpInfo opInfo) {
        this.opInfo = opInfo;
    }

    /**
     * Output relies on IpChangeOpInfo's own toString for opInfo.
     */
    @Override
    public String toString() {
        return "IpChangeEvent{" +
                "ipChangeOpType=" + ipChangeOpType +
                ", status=" + status +
                ", opInfo=" + opInfo +
                '}';
    }
}
