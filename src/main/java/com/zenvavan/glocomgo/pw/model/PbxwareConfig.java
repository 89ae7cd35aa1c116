/*
 * Plays two roles. Its Gson fields hold the server's configuration reply: a list of name/value
 * fields and a sip_config block. The object returned by getInstance also keeps capability flags
 * and enabled enhanced services in private SharedPreferences. Config values can be looked up only
 * after parseConfigOptions copies the fields list into the map that getOptionValue and
 * getCountryPrefix read. The capability setters change the in-memory set and return this for
 * chaining, and nothing reaches storage until save runs.
 */
package com.zenvavan.glocomgo.pw.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PbxwareConfig extends PwResponse {

    public static final String FAX_REPORT = "FAX_REPORT";

    public static final String DEFAULT_VOICEMAIL_NUMBER = "123";
    public static final String DEFAULT_VOICEMAIL_TRANSFER_NUMBER = "125";
    public static final String BLOCK_CALLER_ID = "AC_BLOCK_CID";
    public static final String CALL_FORWARDING = "AC_CF";
    public static final String DEFAULT_CALLERID_LIST_NUMBER = "65";
    public static final String DEFAULT_CALL_MONITOR_NUMBER = "199";

    /**
     * Config options
     */
    public static final String OPTION_TLS_ENABLED = "glocom_sip_tls";
    public static final String OPTION_SIP_PROXY = "glocom_sip_proxy";
    public static final String OPTION_COUNTRY_PREFIX = "country_prefix";
    public static final String OPTION_VOICEMAIL = "cmd_voicemail";
    public static final String OPTION_VOICEMAIL_TRANSFER = "cmd_vm_transfer";
    public static final String OPTION_CALLER_ID_LIST = "cmd_cidlist";
    public static final String OPTION_CALL_FORWARDING = "cmd_cf";
    public static final String OPTION_CALL_FORWARDING_OFF = "cmd_cf_off";
    public static final String OPTION_CALL_MONITOR = "cmd_monitoring";
    public static final String OPTION_SIP_PORT = "sip_port";
    public static final String OPTION_JABBER_ID = "jabberid";
    public static final String OPTION_INTERNATIONAL = "international";

    /**
     * Enhanced service options
     */
    public static final String ES_DND = "dnd";
    public static final String ES_CALL_MONITOR = "call_monitor";
    public static final String ES_CALL_PICKUP = "call_pickup";
    public static final String ES_CALL_FORWARDING = "call_forward";
    public static final String ES_GROUP_HUNT = "group_hunt";
    public static final String ES_FOLLOW_ME = "follow_me";
    public static final String ES_INST_REC = "inst_rec";
    public static final String ES_PAUSE_REC = "pause_rec";
    public static final String ES_CALLER_ID_BLOCKING = "callerid";

    // SharedPreferences
    private static final String PREFS_FILE = "pbxware_config";
    private static final String KEY_CAPABILITIES = "capabilities";
    private static final String KEY_ENABLED_ENHANCED_SERVICES = "enabledEnhancedServices";

    private static PbxwareConfig instance;

    /**
     * Raw name/value pairs from the reply's fields array. parseConfigOptions must run after they
     * are set, or getOptionValue still sees the previous map.
     */
    @SerializedName("fields")
    private List<ConfigOption> configOptions = new ArrayList<>();

    /**
     * Lookup map built from configOptions. It starts empty, so every lookup returns "" until
     * parseConfigOptions runs.
     */
    private Map<String, String> options = new HashMap<>();
    private Set<String> capabilities;
    private Set<String> enabledEnhancedServices;
    @SerializedName("sip_config")
    private SipConfig sipConfig;

    private SharedPreferences sharedPreferences;

    /**
     * Rebuilds the map from scratch. If two options share a name, the later one in the list wins:
     * country_prefix 1 followed by country_prefix 44 leaves 44.
     */
    public void parseConfigOptions() {
        options = new HashMap<>();

        for (ConfigOption configOption : configOptions) {
            options.put(configOption.getName(), configOption.getValue());
        }
    }

    /**
     * Returns "" for a name that is not present. A present option whose value is null returns
     * null, which getCountryPrefix checks for.
     */
    public String getOptionValue(String optionName) {
        if (options.containsKey(optionName)) {
            return options.get(optionName);
        }
        return "";
    }

    public List<ConfigOption> getConfigOptions() {
        return configOptions;
    }

    public void setConfigOptions(List<ConfigOption> configOptions) {
        this.configOptions = configOptions;
    }

    /**
     * Created on the first call and reused afterwards, so the Context of later calls is ignored.
     */
    public static PbxwareConfig getInstance(Context context) {
        if (instance == null)
            instance = new PbxwareConfig(context);

        return instance;
    }

    /**
     * Loads both sets once; until save is called, changes to them exist only in memory.
     */
    private PbxwareConfig(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // A copy, because the set the preferences return must not be changed in place.
        capabilities = new HashSet<>(sharedPreferences.getStringSet(KEY_CAPABILITIES, new HashSet<String>()));
        enabledEnhancedServices = sharedPreferences.getStringSet(KEY_ENABLED_ENHANCED_SERVICES, new HashSet<String>());
    }

    public boolean canBlockCallerId() {
        return capabilities.contains(BLOCK_CALLER_ID);
    }

    public boolean canForwardCall() {
        return capabilities.contains(CALL_FORWARDING);
    }

    public boolean canFaxReport() {
        return capabilities.contains(FAX_REPORT);
    }

    /**
     * Chainable, so several flags can be set before one save, e.g.
     * setCanBlockCallerId(true).setCanForwardCall(false).save().
     */
    public PbxwareConfig setCanBlockCallerId(boolean canBlockCallerId) {
        if (canBlockCallerId)
            capabilities.add(BLOCK_CALLER_ID);
        else
            capabilities.remove(BLOCK_CALLER_ID);

        return this;
    }

    public PbxwareConfig setCanForwardCall(boolean canForwardCall) {
        if (canForwardCall)
            capabilities.add(CALL_FORWARDING);
        else
            capabilities.remove(CALL_FORWARDING);

        return this;
    }

    public PbxwareConfig setCanFaxReport(boolean canFaxReport) {
        if (canFaxReport)
            capabilities.add(FAX_REPORT);
        else
            capabilities.remove(FAX_REPORT);

        return this;
    }

    /**
     * Replaces the whole set rather than merging, storing the argument as given.
     */
    public PbxwareConfig setEnabledEnhancedServices(Set<String> enabledEnhancedServices) {
        this.enabledEnhancedServices = enabledEnhancedServices;

        return this;
    }

    /**
     * Writes both sets under their keys in one edit. apply updates the in-memory preferences at
     * once and writes to disk in the background, so the call returns without waiting.
     */
    public void save() {
        sharedPreferences.edit()
                .putStringSet(KEY_CAPABILITIES, capabilities)
                .putStringSet(KEY_ENABLED_ENHANCED_SERVICES, enabledEnhancedServices)
                .apply();
    }

    public boolean isEnhancedServiceEnabled(String service) {
        return enabledEnhancedServices.contains(service);
    }

    /**
     * Parses the country_prefix option: a missing or empty value gives 0, "44" gives 44, and text
     * that is not an integer throws NumberFormatException.
     */
    public int getCountryPrefix() {
        final String country_prefix = getOptionValue(OPTION_COUNTRY_PREFIX);

        if (country_prefix == null || country_prefix.equals("")) {
            return 0;
        } else {
            return Integer.parseInt(country_prefix);
        }
    }

    public SipConfig getSipConfig() {
        return sipConfig;
    }

    public void setSipConfig(SipConfig sipConfig) {
        this.sipConfig = sipConfig;
    }

    /**
     * One entry of the fields array: a name and its string value.
     */
    public static class ConfigOption {

        @SerializedName("name")
        private String name;

        @SerializedName("value")
        private String value;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Holder for the sip_config block. Missing port keys leave 0, and a missing external key
     * leaves false.
     */
    public static class SipConfig {

        @SerializedName("external")
        private boolean external;

        @SerializedName("server")
        private String server;

        @SerializedName("tcp_port")
        private int tcpPort;

        @SerializedName("tls_port")
        private int tlsPort;

        @SerializedName("udp_port")
        private int udpPort;

        public boolean isExternal() {
            return external;
        }

        public void setExternal(boolean external) {
            this.external = external;
        }

        public String getServer() {
            return server;
        }

        public void setServer(String server) {
            this.server = server;
        }

        public int getTcpPort() {
            return tcpPort;
        }

        public void setTcpPort(int tcpPort) {
            this.tcpPort = tcpPort;
        }

        public int getTlsPort() {
            return tlsPort;
        }

        public void setTlsPort(int tlsPort) {
            this.tlsPort = tlsPort;
        }

        public int getUdpPort() {
            return udpPort;
        }

        public void setUdpPort(int udpPort) {
            this.udpPort = udpPort;
        }
    }
}
