package com.zenvavan.glocomgo.ui.settings.model;

/**
 * Predefined preferences.
 */
public class Prefs {
    /**
     * Ringtone uri.
     */
    public static final String RINGTONE_URI = "ringtoneUri";
    /**
     * Values are saved under the key string, not the constant name. Renaming a string leaves
     * earlier saved values unreachable. Keys mix camelCase and upper case, so copy each one
     * exactly. Keys without a _DEFAULT constant need a fallback from the reader.
     */
    public static final String RINGTONE = "ringtone";
    public static final String SIM_SERIAL_NUMBER = "simSerialNumber";
    public static final String GLOCOM_DEFAULT = "glocomDefault";
    public static final String EDITION = "edition";
    public static final String DRAWER_SHOWN = "drawerShown";
    public static final String NOTIFIED_SIP_STATE = "notifiedSipState";
    public static final String NOTIFIED_XMPP_STATE = "notifiedXmppState";
    /**
     * SIP encryption mode.
     */
    public static final String SIP_ENCRYPTION = "sipEncryption";
    /**
     * Encryption value auto.
     */
    public static final String SIP_ENCRYPTION_AUTO = "auto";
    /**
     * Encryption value tls_srtp.
     */
    public static final String SIP_ENCRYPTION_TLS_SRTP = "tls_srtp";
    /**
     * Whether SIP encryption is enabled.
     */
    public static final String SIP_ENCRYPTION_ENABLED = "sipEncryptionEnabled";
    /**
     * Enable SIP calls while on mobile data.
     */
    public static final String SIP_OVER_MOBILE = "sipOverMobile";
    public static final boolean SIP_OVER_MOBILE_DEFAULT = false;
    /**
     * The strength by which to amplify mic input: 1.0 = 1x gain.
     */
    public static final String MIC_AMPLIFICATION = "micAmplification";
    /**
     * A gain of 1.0 leaves mic input unchanged, and 2.0 scales each sample by two.
     */
    public static final float MIC_AMPLIFICATION_DEFAULT = 1.0f;
    /**
     * The strength by which to amplify speaker output: 1.0 = 1x gain.
     */
    public static final String SPEAKER_AMPLIFICATION = "speakerAmplification";
    /**
     * Same scale as the mic gain, so 1.0 leaves speaker output unchanged.
     */
    public static final float SPEAKER_AMPLIFICATION_DEFAULT = 1.0f;
    public static final String NUMBER_OF_RUNS = "NUMBER_OF_RUNS";
    /**
     * Set to true once the bottom navigation items info has been shown.
     */
    public static final String BOTTOM_NAV_ITEMS_INFO_SHOWN = "BOTTOM_NAV_ITEMS_INFO_SHOWN";
    /**
     * Should CallBack always be used.
     */
    public static final String CALLBACK_ALWAYS = "useCallbackAlways";
    /**
     * Whether the CallBack tip has been shown.
     */
    public static final String CALLBACK_TIP_SHOWN = "CALLBACK_TIP_SHOWN";
    /**
     * Should ignore incoming call when it comes.
     */
    public static final String IGNORE_INCOMING_CALLS = "IGNORE_INCOMING_CALLS";

    /**
     * Should use STUN servers.
     */
    public static final String STUN_ENABLED = "STUN_ENABLED";

    /**
     * String, comma-separated list of STUN servers in {server}:{port} format.
     */
    public static final String STUN_SERVERS = "STUN_SERVERS";
    /**
     * Splitting on commas gives two host:port entries, both on port 19302. Entries without a port
     * do not fit the format described above.
     */
    public static final String STUN_SERVERS_DEFAULT = "stun.l.google.com:19302,stun1.l.google.com:19302";

    /**
     * Boolean, should dialpad tones be played.
     */
    public static final String DIALPAD_TONES = "DIALPAD_TONES";
    /**
     * Along with OPUS_VBR, one of the few boolean defaults here that is true.
     */
    public static final boolean DIALPAD_TONES_DEFAULT = true;

    public static final String APP_QUIT = "appQuit";

    /**
     * Current version.
     */
    public static final String CURRENT_VER = "CURRENT_VER";
    /**
     * Last generated report time.
     */
    public static final String LAST_REPORT_TIME = "LAST_REPORT_TIME";
    /**
     * Received packet drop rate.
     */
    public static final String MEDIA_RX_DROP = "MEDIA_RX_DROP";
    /**
     * Transmitted packet drop rate.
     */
    public static final String MEDIA_TX_DROP = "MEDIA_TX_DROP";

    /**
     * Boolean. Should echo cancellation be used.
     */
    public static final String WEB_RTC_EC_ENABLED = "WEB_RTC_EC";
    /**
     * The stored key is "WEB_RTC_EC", which is shorter than the constant name. Echo cancellation
     * starts off.
     */
    public static final boolean WEB_RTC_EC_ENABLED_DEFAULT = false;

    /**
     * int. The size of the EC tail.
     */
    public static final String WEB_RTC_EC_TAIL = "WEB_RTC_EC_TAIL";
    public static final int WEB_RTC_EC_TAIL_DEFAULT = 30;

    /**
     * The level of the microphone.
     */
    public static final String MIC_LEVEL = "MIC_LEVEL";

    /**
     * The level of the speaker.
     */
    public static final String SPEAKER_LEVEL = "SPEAKER_LEVEL";

    /**
     * Time the MIUI permission was displayed.
     */
    public static final String MIUI_PERMISSION_TIMESTAMP = "MIUI_PERMISSION_TIMESTAMP";

    /**
     * Has the MIUI permission already been displayed.
     */
    public static final String MIUI_PERMISSION_IS_DISPLAYED = "MIUI_PERMISSION_IS_DISPLAYED";

    /**
     * Default primary UI color.
     */
    public static final String DEFAULT_PRIMARY_UI_COLOR = "#4484f6";

    /**
     * Show warning when on mobile.
     */
    public static final String SHOW_SIP_OVER_MOBILE_WARNING = "SHOW_SIP_OVER_MOBILE_WARNING";

    /**
     * Softbrand settings.
     */
    public static final String SOFTBRAND = "SOFTBRAND";
    public static final String SOFTBRAND_COMPANY = "SOFTBRAND_COMPANY";
    public static final String SOFTBRAND_COMPANY_URL = "SOFTBRAND_COMPANY_URL";
    public static final String SOFTBRAND_CHANGELOG = "SOFTBRAND_CHANGELOG";
    public static final String SOFTBRAND_LOGO = "SOFTBRAND_LOGO";
    public static final String SOFTBRAND_HELP = "SOFTBRAND_HELP";
    public static final String SOFTBRAND_PRODUCT = "SOFTBRAND_PRODUCT";
    public static final String SOFTBRAND_TS = "SOFTBRAND_TS";

    /**
     * Update settings.
     */
    public static final String UPDATE_AVAILABLE = "UPDATE_AVAILABLE";
    public static final String UPDATE_REMINDER_SET = "UPDATE_REMINDER_SET";
    public static final String UPDATE_CHANGELOG = "UPDATE_CHANGELOG";
    public static final String UPDATE_IGNORE_VERSION = "UPDATE_IGNORE_VERSION";
    public static final String UPDATE_LINK = "UPDATE_LINK";
    public static final String UPDATE_VERSION = "UPDATE_VERSION";

    /**
     * Int.
     */
    public static final String MEDIA_PTIME = "MEDIA_PTIME";
    /**
     * With the 16000 Hz default sample rate, a 20 ms packet time holds 320 samples.
     */
    public static final int MEDIA_PTIME_DEFAULT = 20;

    /**
     * Boolean.
     */
    public static final String FORCE_TCP = "FORCE_TCP";
    public static final boolean FORCE_TCP_DEFAULT = false;


    /**************/
    /** OPUS     */
    /************/
    public static final String CODEC_PRIORITIES = "CODEC_PRIORITIES";
    /**
     * Whether the codec priorities info has been shown.
     */
    public static final String CODEC_PRIORITIES_INFO_SHOWN = "CODEC_PRIORITIES_INFO_SHOWN";
    /**
     * Value of OPUS Packet loss percentage.
     */
    public static final String OPUS_PACKET_LOSS = "OPUS_PACKET_LOSS";
    /**
     * A percentage, so the default 1 means 1% expected loss.
     */
    public static final int OPUS_PACKET_LOSS_DEFAULT = 1;
    /**
     * Opus Variable-bit-rate
     */
    public static final String OPUS_VBR = "OPUS_VBR";
    public static final boolean OPUS_VBR_DEFAULT = true;
    /**
     * Opus encoder complexity.
     */
    public static final String OPUS_COMPLEXITY = "OPUS_COMPLEXITY";
    /**
     * Opus complexity runs from 0 to 10. The default 10 is the most CPU-intensive setting.
     */
    public static final int OPUS_COMPLEXITY_DEFAULT = 10;
    /**
     * Value of bitrate we will use.
     */
    public static final String OPUS_BITRATE = "OPUS_BITRATE";
    /**
     * The unit is bits per second. 48000 is six times the 8000 used at call start.
     */
    public static final int OPUS_BITRATE_DEFAULT = 48000;
    /**
     * Value of bitrate we will use at the beginning of a call.
     */
    public static final String OPUS_INITIAL_BITRATE = "OPUS_INITIAL_BITRATE";
    /**
     * Calls start at 8000 bps, one sixth of OPUS_BITRATE_DEFAULT.
     */
    public static final int OPUS_INITIAL_BITRATE_DEFAULT = 8000;
    /**
     * Opus sample rate setting
     */
    public static final String OPUS_SAMPLE_RATE = "OPUS_SAMPLE_RATE";
    /**
     * 16000 Hz is one of the rates Opus accepts, alongside 8000, 12000, 24000 and 48000.
     */
    public static final int OPUS_SAMPLE_RATE_DEFAULT = 16000;
    /**
     * Flag if caller id number is enabled.
     */
    public static final String CALLER_ID_NUMBER_ENABLED = "CALLER_ID_NUMBER_ENABLED";
    /**
     * Flag if calls always display caller id number.
     */
    public static final String CALLER_ID_NUMBER_ALWAYS = "CALLER_ID_NUMBER_ALWAYS";
    /**
     * Caller id number.
     */
    public static final String CALLER_ID_NUMBER = "CALLER_ID_NUMBER";
    /**
     * Previously shown changelog.
     */
    public static final String PREVIOUS_CHANGELOG = "PREVIOUS_CHANGELOG";
    /**
     * Set to true if push notifications are enabled.
     */
    public static final String PUSH_NOTIFICATIONS_ENABLED = "PUSH_NOTIFICATIONS_ENABLED";
    /**
     * Use this flag to show notifications from push notifications service.
     */
    public static final String PUSH_NOTIFICATIONS_DEBUG = "PUSH_NOTIFICATIONS_DEBUG";
    /**
     * Boolean. If true the dialer will be set as default dialer.
     */
    public static final String DIALER_INTEGRATION = "DIALER_INTEGRATION";
    public static final boolean DIALER_INTEGRATION_DEFAULT = false;
    /**
     * Flag for auto number formatting.
     */
    public static final String AUTO_NUMBER_FORMATTING = "AUTO_NUMBER_FORMATTING";
    public static final boolean AUTO_NUMBER_FORMATTING_DEFAULT = false;

    /**
     * CallForwarding
     * Flag if call forwarding is enabled.
     */
    public static final String _CALL_FORWARDING_ENABLED = "CALL_FORWARDING_ENABLED";
    /**
     * The stored key is "CALL_FORWARDING_ENABLED", without the constant's leading underscore.
     */
    public static final boolean _CALL_FORWARDING_ENABLED_DEFAULT = false;
    /**
     * Call forwarding number.
     */
    public static final String _CALL_FORWARDING_NUMBER = "CALL_FORWARDING_NUMBER";


    /**
     * Normalize contact numbers
     */
    public static final String NORMALIZE_CONTACT_NUMBERS = "NORMALIZE_CONTACT_NUMBERS";
    public static final boolean NORMALIZE_CONTACT_NUMBERS_DEFAULT = false;


    /**
     * Block caller Id for sip calls
     */
    public static final String _BLOCK_CALLER_ID = "BLOCK_CALLER_ID";
    /**
     * The stored key is "BLOCK_CALLER_ID", also without the leading underscore.
     */
    public static final boolean _BLOCK_CALLER_ID_DEFAULT = false;

    /**
     * Don't ask for doze mode permission anymore.
     */
    public static final String ASK_NO_MORE_DOZE = "ASK_NO_MORE_DOZE";

    /**
     * Block Caller ID for NEXT call
     */
    public static final String BLOCK_CALLER_ID_FOR_NEXT_CALL = "BLOCK_CALLER_ID_FOR_NEXT_CALL";
    public static final boolean BLOCK_CALLER_ID_FOR_NEXT_CALL_DEFAULT = false;

    /**
     * Proximity sensor controls screen
     */
    public static final String PROXIMITY_CONTROLS_SCREEN = "PROXIMITY_CONTROLS_SCREEN";

    /**
     * Navigation settings.
     */
    public static final String NAV_SETTINGS = "NAV_SETTINGS";

    /**
     * Chat notification
     */
    public static final String CHAT_NOTIFICATION_SOUND_ON = "CHAT_NOTIFICATION_SOUND_ON";
    /**
     * The stored key is "chatNotification", without "Sound". It and the next key are camelCase,
     * while CHAT_NOTIFICATION_SOUND_ON above is upper case.
     */
    public static final String CHAT_NOTIFICATION_SOUND = "chatNotification";
    public static final String CHAT_NOTIFICATION_VIBRATE = "chatNotificationVibrate";


    /**
     * Don't show the dialog about changing geolocation permission
     */
    public static final String DONT_SHOW_GEOLOCATION_CHANGED_DIALOG = "DONT_SHOW_GEOLOCATION_CHANGED_DIALOG";

    public static final String RECORD_CALLS = "RECORD_CALLS";
    public static final boolean RECORD_CALLS_DEFAULT = false;


    public static final String RECORD_CALL_STATS = "RECORD_CALL_STATS";
    public static final boolean RECORD_CALL_STATS_DEFAULT = false;


    public static final String QOS_ENABLED = "QOS_ENABLED";
    public static final boolean QOS_ENABLED_DEFAULT = false;

    public static final String CALLS_DRY_RUN = "CALLS_DRY_RUN";
}
