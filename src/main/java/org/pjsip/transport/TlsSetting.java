/*
 * Gathers the TLS options for one SIP transport: certificate and key file locations, a key
 * password, the SSL method, peer verification switches, timeouts, address reuse, and nested QoS
 * and socket option groups. Every String starts as an empty string rather than null, and both
 * nested groups are created up front, so a freshly built instance returns null from no getter.
 * Values are stored exactly as set, with no validation. toString renders the whole set for logging
 * with a non-empty password hidden.
 */
package org.pjsip.transport;

/**
 * TLS transport settings for one SIP transport.
 */
public class TlsSetting
{
    /**
     * Empty string is the unset value for these four paths and the password; the setters also
     * accept null and store it, which toString then prints as null.
     */
    private String caListFile = "";
    private String caListPath = "";
    private String certFile = "";
    private String privKeyFile = "";
    private String password = "";
    /**
     * Defaults to the TLSV1_2 constant of SslMethodType; toString shows it by name through
     * SslMethodType.getName rather than as the number.
     */
    private int sslMethod = SslMethodType.TLSV1_2;
    /**
     * proto defaults to 0 and is printed as a raw number.
     */
    private int proto;
    private boolean verifyClient;
    private boolean verifyServer;
    /*
     * require client cert (server only)
     */
    private boolean requireClientCert;
    /*
     * Maximum timeout for incoming connection.
     */
    private long timeoutSec;
    /**
     * Stored separately from timeoutSec; both default to 0, and this class neither combines nor
     * normalises them.
     */
    private long timeoutMilliSec;

    /*
     * Reuse the address when binding the socket.
     */
    private boolean reuseAddress = true;

    /*
     * QoS traffic type for outgoing packets.
     */
    private int qosType = QosType.BEST_EFFORT;
    /**
     * Created eagerly, so getQosParams returns null only after null is set; the setter keeps the
     * passed reference, so a caller who changes that object later also changes these settings.
     */
    private QosParams qosParams = new QosParams();

    /*
     * Ignore any error during the setting of the QoS paramaters
     */
    private boolean qosIgnoreError = true;

    /**
     * Also created eagerly and kept by reference on set, with the same rules as qosParams.
     */
    private SockOptParams sockOptParams = new SockOptParams();

    /*
     * Ignore any errors during setting of socket options.
     */
    private boolean sockOptIgnoreError;

    public TlsSetting()
    {
    }

    public String getCaListFile()
    {
        return caListFile;
    }

    public void setCaListFile(String caListFile)
    {
        this.caListFile = caListFile;
    }

    public String getCaListPath()
    {
        return caListPath;
    }

    public void setCaListPath(String caListPath)
    {
        this.caListPath = caListPath;
    }

    public String getCertFile()
    {
        return certFile;
    }

    public void setCertFile(String certFile)
    {
        this.certFile = certFile;
    }

    public int getSslMethod()
    {
        return sslMethod;
    }

    public void setSslMethod(int sslMethod)
    {
        this.sslMethod = sslMethod;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getPrivKeyFile()
    {
        return privKeyFile;
    }

    public void setPrivKeyFile(String privKeyFile)
    {
        this.privKeyFile = privKeyFile;
    }

    public int getProto()
    {
        return proto;
    }

    public void setProto(int proto)
    {
        this.proto = proto;
    }

    public boolean getQosIgnoreError()
    {
        return qosIgnoreError;
    }

    public void setQosIgnoreError(boolean qosIgnoreError)
    {
        this.qosIgnoreError = qosIgnoreError;
    }

    public QosParams getQosParams()
    {
        return qosParams;
    }

    public void setQosParams(QosParams qosParams)
    {
        this.qosParams = qosParams;
    }

    public int getQosType()
    {
        return qosType;
    }

    public void setQosType(int qosType)
    {
        this.qosType = qosType;
    }

    public boolean getRequireClientCert()
    {
        return requireClientCert;
    }

    public void setRequireClientCert(boolean requireClientCert)
    {
        this.requireClientCert = requireClientCert;
    }

    public boolean getReuseAddress()
    {
        return reuseAddress;
    }

    public void setReuseAddress(boolean reuseAddress)
    {
        this.reuseAddress = reuseAddress;
    }

    public boolean getSockOptIgnoreError()
    {
        return sockOptIgnoreError;
    }

    public void setSockOptIgnoreError(boolean sockOptIgnoreError)
    {
        this.sockOptIgnoreError = sockOptIgnoreError;
    }

    public SockOptParams getSockOptParams()
    {
        return sockOptParams;
    }

    public void setSockOptParams(SockOptParams sockOptParams)
    {
        this.sockOptParams = sockOptParams;
    }

    public long getTimeoutMilliSec()
    {
        return timeoutMilliSec;
    }

    public void setTimeoutMilliSec(long timeoutMilliSec)
    {
        this.timeoutMilliSec = timeoutMilliSec;
    }

    public long getTimeoutSec()
    {
        return timeoutSec;
    }

    public void setTimeoutSec(long timeoutSec)
    {
        this.timeoutSec = timeoutSec;
    }

    public boolean getVerifyClient()
    {
        return verifyClient;
    }

    public void setVerifyClient(boolean verifyClient)
    {
        this.verifyClient = verifyClient;
    }

    public boolean getVerifyServer()
    {
        return verifyServer;
    }

    public void setVerifyServer(boolean verifyServer)
    {
        this.verifyServer = verifyServer;
    }

    /**
     * Only a non-empty password is replaced: null prints as null, an empty one as '', and any
     * other, such as "abc", as '****', so the log still shows whether a password was set. qosType
     * is printed as its raw int, while sslMethod goes through its name lookup.
     */
    @Override
    public String toString()
    {
        // The password is masked so it does not end up in logs.
        return "TlsSetting{" +
                "caListFile='" + caListFile + '\'' +
                ", caListPath='" + caListPath + '\'' +
                ", certFile='" + certFile + '\'' +
                ", privKeyFile='" + privKeyFile + '\'' +
                ", password='" + (password == null || password.isEmpty() ? password : "****") + '\'' +
                ", sslMethod=" + SslMethodType.getName(sslMethod) +
                ", proto=" + proto +
                ", verifyClient=" + verifyClient +
                ", verifyServer=" + verifyServer +
                ", requireClientCert=" + requireClientCert +
                ", timeoutSec=" + timeoutSec +
                ", timeoutMilliSec=" + timeoutMilliSec +
                ", reuseAddress=" + reuseAddress +
                ", qosType=" + qosType +
                ", qosParams=" + qosParams +
                ", qosIgnoreError=" + qosIgnoreError +
                ", sockOptParams=" + sockOptParams +
                ", sockOptIgnoreError=" + sockOptIgnoreError +
                '}';
    }
}
