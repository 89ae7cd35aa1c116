/*
 * Keeps the signed-in user's account, PBX and SIP settings in memory and stores them in the
 * private "profile" SharedPreferences file. The constructor loads the saved values, falling back
 * to defaults for absent keys. Most setters change only the in-memory copy and return this so
 * calls can be chained. Nothing reaches storage until save() writes the persisted fields in one
 * editor batch; setSslPort is the exception and saves at once. resetOnLogout clears session fields
 * in memory and still needs a save. The SIP helpers build user names and URIs from the tenant
 * code, extension, proxy or server address, ports and TLS flag.
 */
package com.zenvavan.glocomgo.pw.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenvavan.glocomgo.ui.settings.PhoneNumber;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

public class Profile
{
    private static final String KEY_PRESENCE = "presence";
    public static final String      TAG                    = Profile.class.getSimpleName();
    /**
     * These constants are preference keys just like the KEY_ constants. Being public, they let
     * other code address the same entries in the profile file.
     */
    public static final String FIELD_JABBER_ID = "jabberid",
            FIELD_INTERNATIONAL = "international",
            FIELD_CALLERID_LIST_PREFIX = "cmd_cidlist",
            FIELD_VOICEMAIL_TRANSFER ="cmd_vm_transfer",
            FIELD_VOICEMAIL_NUMBER = "cmd_voicemail",
            FIELD_CALL_MONITOR_NUMBER = "cmd_monitoring",
            FIELD_GLOCOM_SIP_TLS = "glocom_sip_tls",
            FIELD_SIP_PORT = "sip_port",
            FIELD_SIP_PROXY = "glocom_sip_proxy";

    public static class Presence {
        /**
         * Presence codes are kept as plain ints under KEY_PRESENCE. setPresence does not check a
         * value against this list.
         */
        public static final int ONLINE = 0, AWAY = 1, OUT_OFF_OFFICE = 2, BUSY = 3, OFFLINE = 4;
    }
    public static class Editions {
        /**
         * Edition codes are stored under KEY_EDITION. getEditionTitle maps them to display text,
         * and resetOnLogout returns to FREE.
         */
        public static final int FREE = 0, BUSINESS = 1, AGENT = 2, RECEPTIONIST = 3, SUPERVISOR = 4;
    }
    public static final String PREFS_KEY            = "PROFILE";
    /**
     * The constructor opens this private file, and all loading and saving here go through it
     * unless setPrefs replaces the store.
     */
    public static final String PREFS_FILE           = "profile";
    private static final String KEY_EMAIL            = "email";
    private static final String KEY_PASSWORD         = "password";
    private static final String KEY_SERVER_ADDRESS   = "serverAddress";
    private static final String KEY_SERVER_PORT      = "port";
    private static final String KEY_COUNTRY_CODE     = "countryCode";
    private static final String KEY_PHONE_NUMBER     = "phoneNumber";
    private static final String KEY_EXTENSION        = "extension";
    private static final String KEY_SECRET           = "secret";
    private static final String KEY_PROTOCOL_VERSION = "protocolVersion";
    private static final String KEY_FORMATTED_PHONE_NUMBER = "formattedNumber";
    private static final String KEY_EDITION          = "edition";
    private static final String KEY_COMPLETED        = "completed";
    private static final String KEY_VOICEMAIL_COUNT  = "voicemailCount";
    public static final String KEY_PW_PROXY_API_VERSION = "KEY_PW_PROXY_API_VERSION";
    private static final String KEY_AVATAR_URI = "avatarUri";
    public static final String KEY_LICENSE = "KEY_LICENSE";
    private static final String KEY_TENANT_CODE = "tenantCode";
    private static final String KEY_PERSONAL_MESSAGE = "personalMessage";
    private static final String KEY_MISSED_CALL_COUNT = "missedCallCount";
    private static final String KEY_AVATAR_FILENAME = "avatarFileName";
    private static final String KEY_PUBLIC_KEY = "publicKey";
    private static final String KEY_PRIVATE_KEY = "privateKey";
    private static final String KEY_LOGGED_OUT = "loggedOut";
    private static final String KEY_NAME = "name";
    private static final String KEY_DEPARTMENTS = "departments";
    private static final String KEY_PHONE_NUMBERS = "phoneNumbers";
    private static final String KEY_SIP_PROXY = "sipProxy";
    private static final String KEY_LAST_MESSAGE_ID = "KEY_LAST_MESSAGE_ID";
    private static final String KEY_LAST_MESSAGE_TIMESTAMP = "KEY_LAST_MESSAGE_TIMESTAMP";
    private static final String KEY_TLS_PORT = "KEY_TLS_PORT";
    private static final String KEY_TCP_PORT = "KEY_TCP_PORT";
    private static final String KEY_SIM_PHONE_NUMBER = "KEY_SIM_PHONE_NUMBER";
    private static final String KEY_SIP_PORT = "sipPort";
    private static final String KEY_PBX_COUNTRY_PREFIX = "KEY_PBX_COUNTRY_PREFIX";
    private static final String KEY_PBX_VERSION = "KEY_PBX_VERSION";
    private static final String KEY_SSL_PORT = "sslPort";
    public static final String KEY_EXTENSIONS_PW_CHECKSUM = "KEY_EXTENSIONS_PW_CHECKSUM";


    /**
     * Used by the constructor, save and the tenant-code reload in resetOnLogout.
     */
    SharedPreferences prefs;
    SharedPreferences globalPrefs;

    public String  international          = "";
    /**
     * Unlike the other ports this one is a string. "443" is used only when the profile file has no
     * entry for it.
     */
    private String sslPort ="443";
    /**
     * "pbxware" is the fallback on first load and the value resetOnLogout restores.
     */
    public String jabberId = "pbxware";
    /**
     * voicemailNumber has no initializer, so it stays null until a value is stored. The
     * call-forwarding numbers declared next are never loaded or saved, so they last only as long
     * as this object.
     */
    private String callerIdListNumber ="",
    voicemailNumber;
    //number
    public String callForwardingOnNumber = "";
    // number
    public String callForwardingOffNumber = "";
    /**
     * callMonitorNumber and voicemailTransferNumber also start as null. The initial avatarUri is
     * used only when no avatar URI has been saved, and resetOnLogout leaves it unchanged.
     */
    private String callMonitorNumber,
    //voicemail for transfer
    voicemailTransferNumber,
    avatarUri = "android.resource://com.zenvavan.glocomgo/2131165465";

    /**
     * When this is empty, getSipDomainAddress falls back to serverAddress.
     */
    private String sipProxy = "";

    private String pwProxyApiVersion = "";
    private String license = "";

    private String email              = "",
            password           = "",
            name = "",
            serverAddress      = "",
            countryCode        = "",
            phoneNumber        = "",
            extension          = "",
            secret             = "",
            protocolVersion    = "",
            formattedNumber    = "",
            avatarFileName = "",
            tenantCode = "",
            personalMessage = "";

    private int presence = Presence.ONLINE;

    /**
     * "N/A" is the fallback when nothing is stored. resetOnLogout does not clear it.
     */
    private String departments = "N/A";

    /**
     * Must not be null when save runs, because serializePhoneNumbers iterates over it.
     */
    private List<PhoneNumber> phoneNumbers = new ArrayList<>();

    /**
     * When true, getFullSipDomain and getRegUri switch to tls transport and to tlsPort or sipPort
     * + 1, and getSipPort also adds one.
     */
    private boolean mTlsEnabled;

    /**
     * The initial -1 of serverPort is replaced by the constructor's fallback of 0. A tcpPort or
     * tlsPort of -1 means no specific port is set. pjsuaAccId is neither loaded nor saved.
     */
    private int serverPort       = -1,
            sipPort,
            edition          = Editions.FREE,
            voicemailCount, missedCallCount,
            pbxCountryPrefix = 0,
            pjsuaAccId, tcpPort = -1,
            tlsPort = -1;
    /**
     * Set only through setSipRegistrationExpires. It is never persisted and has no getter.
     */
    public int sipRegistrationExpires;

    private boolean completed = false;
    /**
     * resetOnLogout sets this to true. The flag reaches storage only when save runs.
     */
    private boolean loggedOut = false;
    private String publicKey;
    /**
     * Kept in memory only. Neither the constructor nor save touches it, so every new Profile
     * starts with null here.
     */
    private PrivateKey privateKey;
    /**
     * Stays -1, like the timestamp below, when no value has been stored.
     */
    private long lastMessageId = -1;
    private long lastMessageTimestamp =-1;
    private String simPhoneNumber = "";
    private String pbxVersion = "";
    private String extensionsPWChecksum = "";

    public Profile(Context context) {
        prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        globalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Several reads pass the field's current value as the fallback. Initial values such as
        // "443", "N/A" and "pbxware" therefore matter only when the key is missing.
        this.sslPort = prefs.getString(KEY_SSL_PORT, sslPort);
        this.email = prefs.getString(KEY_EMAIL, "");
        this.password = prefs.getString(KEY_PASSWORD, "");
        this.serverAddress = prefs.getString(KEY_SERVER_ADDRESS, "");
        // The fallback here is 0, not the field's initial -1, and resetOnLogout also uses 0.
        this.serverPort = prefs.getInt(KEY_SERVER_PORT, 0);
        this.countryCode = prefs.getString(KEY_COUNTRY_CODE, "");
        this.phoneNumber = prefs.getString(KEY_PHONE_NUMBER, "");
        this.extension = prefs.getString(KEY_EXTENSION, "");
        this.secret = prefs.getString(KEY_SECRET, "");
        this.protocolVersion = prefs.getString(KEY_PROTOCOL_VERSION, "");
        this.edition = prefs.getInt(KEY_EDITION, Editions.FREE);
        this.completed = prefs.getBoolean(KEY_COMPLETED, false);
        this.voicemailCount = prefs.getInt(KEY_VOICEMAIL_COUNT, 0);
        this.formattedNumber = prefs.getString(KEY_FORMATTED_PHONE_NUMBER, "");
        this.avatarUri = prefs.getString(KEY_AVATAR_URI, avatarUri);
        // A later statement reloads sipProxy from FIELD_SIP_PROXY and replaces this value. save
        // writes only that key.
        this.sipProxy = prefs.getString(KEY_SIP_PROXY, "");
        this.pwProxyApiVersion = prefs.getString(KEY_PW_PROXY_API_VERSION, "");
        this.license = prefs.getString(KEY_LICENSE, "");
        // When no SIP port has been saved, 5060 is used. getSipPort and the URI builders add one
        // to it under TLS.
        this.sipPort = prefs.getInt(KEY_SIP_PORT, 5060);
        this.name = prefs.getString(KEY_NAME, "");
        this.departments = prefs.getString(KEY_DEPARTMENTS, departments);
        this.international = prefs.getString(FIELD_INTERNATIONAL, international);
        this.jabberId = prefs.getString(FIELD_JABBER_ID, jabberId);
        this.voicemailNumber = prefs.getString(FIELD_VOICEMAIL_NUMBER, voicemailNumber);
        this.callerIdListNumber = prefs.getString(FIELD_CALLERID_LIST_PREFIX, callerIdListNumber);
        this.callMonitorNumber = prefs.getString(FIELD_CALL_MONITOR_NUMBER, callMonitorNumber);
        this.voicemailTransferNumber = prefs.getString(FIELD_VOICEMAIL_TRANSFER, voicemailTransferNumber);
        this.mTlsEnabled  = prefs.getBoolean(FIELD_GLOCOM_SIP_TLS, false);
        this.loggedOut = prefs.getBoolean(KEY_LOGGED_OUT, false);
        // Uses the same key as save and resetOnLogout, reached through the static getter.
        this.tenantCode = prefs.getString(Profile.getKeyTenantCode(),"");
        this.personalMessage = prefs.getString(KEY_PERSONAL_MESSAGE, personalMessage);
        this.presence = prefs.getInt(KEY_PRESENCE, presence);
        this.missedCallCount = prefs.getInt(KEY_MISSED_CALL_COUNT, missedCallCount);
        // An absent key yields null, which deserializePhoneNumbers turns into an empty list.
        this.phoneNumbers = deserializePhoneNumbers(prefs.getString(KEY_PHONE_NUMBERS, null));
        this.avatarFileName = prefs.getString(KEY_AVATAR_FILENAME, "");
        this.publicKey = prefs.getString(KEY_PUBLIC_KEY, "");
        this.lastMessageId = prefs.getLong(KEY_LAST_MESSAGE_ID, lastMessageId);
        this.lastMessageTimestamp= prefs.getLong(KEY_LAST_MESSAGE_TIMESTAMP, lastMessageTimestamp);
        // Overrides the KEY_SIP_PROXY value read above. This is the key save writes.
        this.sipProxy = prefs.getString(FIELD_SIP_PROXY, "");
        this.pbxCountryPrefix = prefs.getInt(KEY_PBX_COUNTRY_PREFIX, 0);
        this.simPhoneNumber = prefs.getString(KEY_SIM_PHONE_NUMBER, "");
        // -1 when absent, which makes the URI builders fall back to sipPort.
        this.tcpPort  = prefs.getInt(KEY_TCP_PORT, -1);
        this.tlsPort  = prefs.getInt(KEY_TLS_PORT, -1);
        this.pbxVersion = prefs.getString(KEY_PBX_VERSION, "");
        this.extensionsPWChecksum = prefs.getString(KEY_EXTENSIONS_PW_CHECKSUM, "");
    }


    public long getLastMessageId() {
        return lastMessageId;
    }

    public long getLastMessageTimestamp() {
        return lastMessageTimestamp;
    }

    public Profile setLastMessageTimestamp(long lastMessageTimestamp) {
        this.lastMessageTimestamp = lastMessageTimestamp;
        return this;
    }

    public Profile setLastMessageId(long lastMessageId) {
        this.lastMessageId = lastMessageId;
        return this;
    }

    public String getPublicKey() {
        return publicKey;
    }


    public Profile setPublicKey(String publicKey) {
        this.publicKey = publicKey;
        return this;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * The key is kept only in this object. save does not store it.
     */
    public Profile setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
        return this;
    }

    public String getDepartments() {
        return departments;
    }

    public Profile setDepartments(String departments) {
        this.departments = departments;
        return this;
    }

    /**
     * Setters' changes exist only in memory until this runs. privateKey, pjsuaAccId,
     * sipRegistrationExpires and the call-forwarding numbers are not in the batch, so they are
     * never stored.
     */
    public void save() {
        SharedPreferences.Editor editor = prefs.edit();
        // SharedPreferences has no list type, so the phone numbers are stored as one JSON string.
        // A later put for a key already in the batch replaces the earlier one.
        editor.putString(KEY_SSL_PORT, this.sslPort)
                .putString(KEY_EMAIL, this.email)
                .putString(KEY_PASSWORD, this.password)
                .putString(KEY_NAME, this.name)
                .putString(KEY_SERVER_ADDRESS, this.serverAddress)
                .putInt(KEY_SERVER_PORT, this.serverPort)
                .putString(KEY_COUNTRY_CODE, this.countryCode)
                .putString(KEY_PHONE_NUMBER, this.phoneNumber)
                .putString(KEY_EXTENSION, this.extension)
                .putString(KEY_SECRET, this.secret)
                .putString(KEY_PROTOCOL_VERSION, this.protocolVersion)
                .putInt(KEY_EDITION, this.edition)
                .putBoolean(KEY_COMPLETED, this.completed)
                .putBoolean(KEY_LOGGED_OUT, this.loggedOut)
                .putString(FIELD_JABBER_ID, this.jabberId)
                .putString(FIELD_INTERNATIONAL, this.international)
                .putString(FIELD_VOICEMAIL_NUMBER, this.voicemailNumber)
                .putString(FIELD_CALLERID_LIST_PREFIX, this.callerIdListNumber)
                .putString(FIELD_CALL_MONITOR_NUMBER, this.callMonitorNumber)
                .putString(FIELD_VOICEMAIL_TRANSFER, this.voicemailTransferNumber)
                .putString(FIELD_SIP_PROXY, this.sipProxy)
                .putString(KEY_AVATAR_URI, this.avatarUri)
                .putString(KEY_PW_PROXY_API_VERSION, this.pwProxyApiVersion)
                .putString(KEY_LICENSE, this.license)
                .putInt(KEY_VOICEMAIL_COUNT, this.voicemailCount)
                .putString(KEY_FORMATTED_PHONE_NUMBER, this.formattedNumber)
                .putString(KEY_DEPARTMENTS, this.departments)
                .putString(KEY_PHONE_NUMBERS, serializePhoneNumbers(this.phoneNumbers))
                .putString(KEY_EMAIL, this.email)
                .putString(getKeyTenantCode(), this.tenantCode)
                .putString(KEY_PERSONAL_MESSAGE, this.personalMessage)
                .putInt(KEY_PRESENCE, this.presence)
                .putInt(KEY_MISSED_CALL_COUNT, this.missedCallCount)
                .putString(KEY_AVATAR_FILENAME, this.avatarFileName)
                .putString(KEY_PUBLIC_KEY, this.publicKey)
                .putLong(KEY_LAST_MESSAGE_ID, this.lastMessageId)
                .putLong(KEY_LAST_MESSAGE_TIMESTAMP, this.lastMessageTimestamp)
                .putBoolean(FIELD_GLOCOM_SIP_TLS, this.mTlsEnabled)
                .putInt(KEY_PBX_COUNTRY_PREFIX, this.pbxCountryPrefix)
                .putString(KEY_SIM_PHONE_NUMBER, this.simPhoneNumber)
                .putInt(KEY_SIP_PORT, this.sipPort)
                .putInt(KEY_TCP_PORT, this.tcpPort)
                .putInt(KEY_TLS_PORT, this.tlsPort)
                .putString(KEY_EXTENSIONS_PW_CHECKSUM, this.extensionsPWChecksum)
                .putString(KEY_PBX_VERSION, this.pbxVersion);
        // apply updates the in-memory preferences at once and writes to disk in the background. It
        // reports no failure to the caller.
        editor.apply();
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public Profile setTcpPort(int tcpPort) {
        this.tcpPort = tcpPort;
        return this;
    }

    public int getTlsPort() {
        return tlsPort;
    }

    public Profile setTlsPort(int tlsPort) {
        this.tlsPort = tlsPort;
        return this;
    }

    public String getSimPhoneNumber() {
        return simPhoneNumber;
    }

    public Profile setSimPhoneNumber(String simPhoneNumber) {
        this.simPhoneNumber = simPhoneNumber;
        return this;
    }

    public int getMissedCallCount() {
        return missedCallCount;
    }

    public Profile setMissedCallCount(int missedCallCount) {
        this.missedCallCount = missedCallCount;
        return this;
    }

    /**
     * Changes only the in-memory count, which needs save to persist. At Integer.MAX_VALUE the Java
     * increment wraps to a negative number.
     */
    public Profile incrementMissedCallsCount()
    {
        this.missedCallCount++;
        return this;
    }


    /**
     * Clears the session in memory only, so call save to persist it. Email, server address,
     * avatar, departments, phone numbers, keys, message id and timestamp, SIM number, sipPort,
     * sslPort, PBX country prefix and missed-call count keep their values.
     */
    public Profile resetOnLogout() {
        this.password = "";
        // 0 matches the constructor's fallback for a missing port.
        this.serverPort = 0;
        this.countryCode = "";
        this.phoneNumber = "";
        this.extension = "";
        this.secret = "";
        this.protocolVersion = "";
        this.edition = Editions.FREE;
        this.completed = false;
        this.voicemailCount = 0;
        this.formattedNumber = "";
        this.sipProxy = "";
        this.pwProxyApiVersion = "";
        this.license = "";
        this.name = "";
        this.international = "";
        this.jabberId = "pbxware";
        this.voicemailNumber ="";
        this.callerIdListNumber = "";
        this.callMonitorNumber = "";
        this.voicemailTransferNumber = "";
        this.mTlsEnabled = false;
        // Reloads the last saved tenant code instead of clearing it. The stored code survives
        // logout, and an unsaved setTenantCode change is dropped.
        this.tenantCode = prefs.getString(Profile.getKeyTenantCode(),"");
        this.loggedOut = true;
        this.personalMessage = "";
        this.presence = Presence.ONLINE;
        this.tlsPort = -1;
        this.tcpPort = -1;
        this.extensionsPWChecksum = "";
        this.pbxVersion = "";
        return this;
    }

    public int getPresence() {
        return presence;
    }

    /**
     * Any int is accepted and stored. Only the Presence constants have a defined meaning here.
     */
    public Profile setPresence(int presence) {
        this.presence = presence;
        return this;
    }

    public String getVoicemailNumber() {
        return voicemailNumber;
    }

    public Profile setVoicemailNumber(String voicemailNumber) {
        this.voicemailNumber = voicemailNumber;
        return this;
    }

    public String getCallerIdListNumber() {
        return callerIdListNumber;
    }

    public Profile setCallerIdListNumber(String callerIdListNumber){
        this.callerIdListNumber = callerIdListNumber;
        return this;
    }

    public Profile setCallMonitorNumber(String callMonitorNumber) {
        this.callMonitorNumber = callMonitorNumber;
        return this;
    }

    public String getCallMonitorNumber() {
        return callMonitorNumber;
    }

    public String getName() {
        return name;
    }

    public Profile setName(String name) {
        this.name = name;
        return this;
    }

    public String getVoicemailTransferNumber() {
        return voicemailTransferNumber;
    }

    public Profile setVoicemailTransferNumber(String voicemailTransferNumber) {
        this.voicemailTransferNumber = voicemailTransferNumber;
        return this;
    }

    public String getCallForwardingOnNumber() {
        return callForwardingOnNumber;
    }

    public Profile setCallForwardingOnNumber(String callForwardingOnNumber) {
        this.callForwardingOnNumber = callForwardingOnNumber;
        return this;
    }

    public String getCallForwardingOffNumber() {
        return callForwardingOffNumber;
    }

    public Profile setCallForwardingOffNumber(String callForwardingOffNumber) {
        this.callForwardingOffNumber = callForwardingOffNumber;
        return this;
    }

    public String getInternational() {
        return international;
    }

    public Profile setInternational(String international) {
        this.international = international;
        return this;
    }

    public String getJabberId() {
        return jabberId;
    }

    public Profile setJabberId(String jabberId) {
        this.jabberId = jabberId;
        return this;
    }

    public boolean isTlsEnabled() {
        return mTlsEnabled;
    }

    public Profile setTlsEnabled(boolean mTlsEnabled) {
        this.mTlsEnabled = mTlsEnabled;
        return this;
    }

    public String getEmail() {
        return this.email;
    }

    public Profile setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getPassword() {
        return this.password;
    }

    public Profile setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getServerAddress() {
        return this.serverAddress;
    }

    public Profile setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
        return this;
    }

    public int getServerPort() {
        return this.serverPort;
    }

    public Profile setServerPort(int serverPort) {
        this.serverPort = serverPort;
        return this;
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    public Profile setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public Profile setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public String getExtension() {
        return this.extension;
    }

    public Profile setExtension(String extension) {
        this.extension = extension;
        return this;
    }

    public String getSecret() {
        return this.secret;
    }

    public Profile setSecret(String secret) {
        this.secret = secret;
        return this;
    }

    public String getProtocolVersion() {
        return this.protocolVersion;
    }

    public Profile setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
        return this;
    }

    public int getEdition() {
        return this.edition;
    }

    public Profile setEdition(int edition) {
        this.edition = edition;
        return this;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public Profile setCompleted(boolean completed) {
        this.completed = completed;
        return this;
    }

    public SharedPreferences getPrefs() {
        return this.prefs;
    }

    /**
     * Only the store is replaced, and fields are not reloaded. A later save writes the current
     * in-memory values into the new store.
     */
    public void setPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public Profile setSipRegistrationExpires(int sipRegistrationExpires) {
        this.sipRegistrationExpires = sipRegistrationExpires;
        return this;
    }

    public int getPjsuaAccId() {
        return this.pjsuaAccId;
    }

    public void setPjsuaAccId(int pjsuaAccId) {
        this.pjsuaAccId = pjsuaAccId;
    }

    public Profile setVoicemailCount(int voicemailCount) {
        this.voicemailCount = voicemailCount;
        return this;
    }

    public int getVoicemailCount() {
        return voicemailCount;
    }

    public Profile setFormattedPhoneNumber(String formattedNumber) {
        this.formattedNumber = formattedNumber;
        return this;
    }

    public String getFormattedNumber() {
        return this.formattedNumber;
    }

    /**
     * Returns fixed English text for each Editions code; for example, 2 gives "Agent". Any other
     * value, such as a stored 7, gives "Unspecified".
     */
    public CharSequence getEditionTitle() {
        CharSequence title = "";
        switch (edition) {
            case Editions.FREE:
                title = "Free";
                break;
            case Editions.BUSINESS:
                title = "Business";
                break;
            case Editions.AGENT:
                title = "Agent";
                break;
            case Editions.RECEPTIONIST:
                title = "Receptionist";
                break;
            case Editions.SUPERVISOR:
                title = "Supervisor";
                break;
            default:
                title = "Unspecified";
        }
        return title;
    }

    public Profile setLoggedOut(boolean loggedOut) {
        this.loggedOut = loggedOut;
        return this;
    }

    public boolean isLoggedOut() {
        return loggedOut;
    }

    /**
     * Static so callers can address the tenant entry in the profile file without building a
     * Profile.
     */
    public static String getKeyTenantCode(){
        return KEY_TENANT_CODE;
    }

    public String getTenantCode(){
        return this.tenantCode;
    }

    public Profile setTenantCode(String tenantCode){
        this.tenantCode = tenantCode;
        return this;
    }
    public String getSipProxy() {
        return sipProxy;
    }

    public Profile setSipProxy(String sipProxy) {
        this.sipProxy = sipProxy;
        return this;
    }
    public String getPwProxyApiVersion() {
        return pwProxyApiVersion;
    }

    public Profile setPwProxyApiVersion(String pwProxyApiVersion) {
        this.pwProxyApiVersion = pwProxyApiVersion;
        return this;
    }
    public String getLicense(){
        return this.license;
    }
    public Profile setLicense(String license) {
        this.license =  license;
        return this;
    }
    /**
     * The proxy wins whenever it is non-empty, even if a server address is set. An empty proxy
     * gives the server address.
     */
    public String getSipDomainAddress(){
         return this.sipProxy.isEmpty() ? this.serverAddress : this.sipProxy;
    }

    /**
     * Builds the full SIP URI with user, host, port and transport. Example: tenant "7", extension
     * "100", sipPort 5060, tcpPort -1 and TLS off give "sip:7100@<domain>:5060;transport=tcp".
     * With tcpPort 5070 the port becomes 5070.
     */
    public String getFullSipDomain(){
        int port = sipPort;
        if(tcpPort> -1)
            port = tcpPort;
        String transport = ";transport=tcp";
        // Under TLS the port is recomputed from sipPort, so tcpPort has no effect. With sipPort
        // 5060 and tlsPort -1 the result uses 5061 and ";transport=tls". A tlsPort of 5081 uses
        // 5081 instead.
        if(mTlsEnabled) {
            port = sipPort +1;
            if(tlsPort> -1)
                port = tlsPort;
            transport= ";transport=tls";
        }
        return "sip:"+ this.getSipUsername() +"@"+ this.getSipDomainAddress() +":"+port+transport;
    }

    /**
     * Uses the same port and transport choice as getFullSipDomain but has no user part. For
     * example, TLS off with sipPort 5060 gives "sip:<domain>:5060;transport=tcp".
     */
    public String getRegUri() {
        int port = sipPort;
        if(tcpPort> -1)
            port = tcpPort;
        String transport = ";transport=tcp";
        if(mTlsEnabled){
            port = sipPort +1;
            if(tlsPort> -1)
                port = tlsPort;
            transport= ";transport=tls";
        }
        return "sip:"+ this.getSipDomainAddress()+":"+ port+transport;
    }

    public String getAvatarUri() {
        return this.avatarUri;
    }
    /**
     * Updates the URI in memory only. It is persisted on the next save.
     */
    public Profile _setAvatarUri(String uri) {
        this.avatarUri = uri;
        return this;
    }


    public Profile setAvatarFileName(String avatarFileName) {
        this.avatarFileName = avatarFileName;
        return this;
    }

    /**
     * Plain concatenation with no separator, so tenant "7" and extension "100" give "7100". An
     * empty tenant code leaves only the extension. The result equals getSipUsername.
     */
    public String getJabberUsername() {
        return tenantCode  + extension;
    }

    /**
     * Wraps the user and domain in angle brackets without port or transport. For example, "7100"
     * and <domain> give "<sip:7100@<domain>>".
     */
    public String getSipAccountId(){
        return "<sip:"+this.getSipUsername()+"@"+this.getSipDomainAddress()+">";
    }

    public String getSipUsername(){
        return tenantCode  + extension;
    }

    public String getPersonalMessage() {
        return personalMessage;
    }

    public Profile setPersonalMessage(String personalMessage) {
        this.personalMessage = personalMessage;
        return this;
    }

    /**
     * Stores the caller's list itself, not a copy. Later changes to that list are what save will
     * serialize.
     */
    public Profile setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
        return this;
    }

    /**
     * Returns the live list, so changes made through it affect the next save.
     */
    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }


    /**
     * Stores the list as a JSON array, for example [{"label":"Work","number":"123"}]. A null label
     * or number is written as JSON null, and deserializePhoneNumbers reads it back as null.
     */
    private String serializePhoneNumbers(List<PhoneNumber> phoneNumbers) {
        JsonArray array = new JsonArray();
        for(PhoneNumber pn: phoneNumbers) {
            JsonObject o = new JsonObject();
            // Members are read back by name, so their order in the object does not matter.
            o.addProperty("label", pn.label);
            o.addProperty("number", pn.phoneNumber);
            array.add(o);
        }
        return array.toString();
    }

    /**
     * A missing key (null) gives an empty list. Each array element must be an object whose "label"
     * and "number" are strings or JSON null. A missing member throws, and so does text that is not
     * a JSON array.
     */
    private List<PhoneNumber> deserializePhoneNumbers(String json) {
        List<PhoneNumber> numbers = new ArrayList<>();
        if(json == null)
            return numbers;

        JsonArray jsonArray = new Gson().fromJson(json, JsonArray.class);
        for(JsonElement e: jsonArray) {
            JsonObject o = e.getAsJsonObject();
            // The constructor receives the number first and the label second, the reverse of the
            // order in which serializePhoneNumbers writes them.
            numbers.add(new PhoneNumber(
                    o.get("number").isJsonNull() ? null : o.get("number").getAsString(),
                    o.get("label").isJsonNull() ? null : o.get("label").getAsString()
            ));
        }
        return numbers;
    }

    /**
     * Stores the base port. getSipPort and the URI builders derive the TLS port from it.
     */
    public Profile setSipPort(int sipPort){
        this.sipPort = sipPort;
        return this;
    }
    public int getSipPort() {
        // Adds one under TLS, so 5060 becomes 5061. Unlike the URI builders, it ignores tcpPort
        // and tlsPort.
        return isTlsEnabled() ? sipPort+1  : sipPort;
    }

    public String getAvatarFileName() {
        return avatarFileName;
    }

    public String getSslPort() {
        return sslPort;
    }

    /**
     * Saves the whole profile at once, so any other unsaved in-memory changes are persisted with
     * it.
     */
    public void setSslPort(String sslPort) {
        this.sslPort = sslPort;
        save();
    }

    public int getPbxCountryPrefix() {
        return pbxCountryPrefix;
    }

    public Profile setPbxCountryPrefix(int prefix) {
        this.pbxCountryPrefix = prefix;
        return this;
    }

    public String getExtensionsPWChecksum() {
        return extensionsPWChecksum;
    }

    public Profile setExtensionsPWChecksum(String extensionsPWChecksum) {
        this.extensionsPWChecksum = extensionsPWChecksum;
        return this;
    }

    public String getPBXVersion() {
        return pbxVersion;
    }

    public Profile setPBXVersion(String pbxVersion) {
        this.pbxVersion = pbxVersion;
        return this;
    }

    /**
     * The host is inserted verbatim between the https scheme and the recovery path. Through Java
     * string concatenation, a null host becomes the text "null".
     */
    public static String getPasswordResetLink(String host){
        return "https://"+host+"/password-recovery/";
    }
}
