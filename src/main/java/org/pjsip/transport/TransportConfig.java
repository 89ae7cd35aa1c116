package org.pjsip.transport;

/**
 * SIP Transport configuration.
 */
public class TransportConfig
{
    /*
     * Optional address to bind the transport to.
     */
    private String boundAddress = "";

    /*
     * Optional port number to bind transport.
     */
    private int port;

    /*
     * Specify the number of port number ranges in the transport.
     */
    private int portRange;

    /*
     * This specify the public address advertised in Via and SDP headers.
     */
    private String publicAddress = "";

    /**
     * Nested objects are created up front, so their getters return non-null until a setter stores
     * null.
     */
    private SockOptParams sockOptParams = new SockOptParams();

    /*
     * TLS transport settings
     */
    private TlsSetting tlsSetting = new TlsSetting();

    /*
     * QoS traffic type for outgoing packets.
     */
    private int qosType = QosType.BEST_EFFORT;
    /**
     * Applies to the transport itself. The TLS setting carries its own qosType and qosParams.
     */
    private QosParams qosParams = new QosParams();

    /**
     * boundAddress and publicAddress default to "", and port and portRange to 0. Setters store any
     * value without checks.
     */
    public TransportConfig()
    {
    }

    /**
     * @return the boundAddress
     */
    public String getBoundAddress()
    {
        return boundAddress;
    }

    public void setBoundAddress(String boundAddress)
    {
        this.boundAddress = boundAddress;
    }

    /**
     * @return the port
     */
    public int getPort()
    {
        return port;
    }

    /**
     * @param port the port to set
     */
    public void setPort(int port)
    {
        this.port = port;
    }

    /**
     * @return the portRange
     */
    public int getPortRange()
    {
        return portRange;
    }

    /**
     * @param portRange the portRange to set
     */
    public void setPortRange(int portRange)
    {
        this.portRange = portRange;
    }

    /**
     * @return the publicAddress
     */
    public String getPublicAddress()
    {
        return publicAddress;
    }

    /**
     * @param publicAddress the publicAddress to set
     */
    public void setPublicAddress(String publicAddress)
    {
        this.publicAddress = publicAddress;
    }

    public QosParams getQosParams()
    {
        return qosParams;
    }

    public void setQosParams(QosParams qosParams)
    {
        this.qosParams = qosParams;
    }

    public SockOptParams getSockOptParams()
    {
        return sockOptParams;
    }

    public void setSockOptParams(SockOptParams sockOptParams)
    {
        this.sockOptParams = sockOptParams;
    }

    /**
     * Returns the held TlsSetting itself, so edits through it change this configuration.
     */
    public TlsSetting getTlsSetting()
    {
        return tlsSetting;
    }

    public void setTlsSetting(TlsSetting tlsSetting)
    {
        this.tlsSetting = tlsSetting;
    }

    public int getQosType()
    {
        return qosType;
    }

    public void setQosType(int qosType)
    {
        this.qosType = qosType;
    }

    /**
     * qosType is printed by name through QosType, and the nested TLS setting prints with its
     * password masked.
     */
    @Override
    public String toString()
    {
        return "TransportConfig{" +
                "boundAddress='" + boundAddress + '\'' +
                ", port=" + port +
                ", portRange=" + portRange +
                ", publicAddress='" + publicAddress + '\'' +
                ", tlsSetting=" + tlsSetting +
                ", qosType=" + QosType.getName(qosType) +
                ", qosParams=" + qosParams +
                ", sockOptParams=" + sockOptParams +
                '}';
    }
}
