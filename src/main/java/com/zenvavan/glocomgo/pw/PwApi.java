/*
 * Constants for a JSON protocol with the server: fixed request values, field keys, message texts,
 * type tags, event names, action names and numeric error codes, plus a few endpoint addresses.
 * PwCommandBody writes the action name under the action key and the id under the actionid key.
 * PwCommand reads type, action and actionid back from replies to pair each reply with its request,
 * so those keys must keep the exact spellings the server uses. Every field of an interface is
 * implicitly public, static and final, and the string and int ones are compile-time constants
 * inlined into the classes that use them, so a changed value takes effect only after those classes
 * are recompiled.
 */
package com.zenvavan.glocomgo.pw;

public interface PwApi {
    /**
     * Values placed into request fields rather than keys; the flag pair below encodes true as 1
     * and false as 0.
     */
    String VALUE_ANDROID = "android";
    String VALUE_5_0 = "5.0";
    String VALUE_CLIENT_ANDROID = "glocom_android";
    String VALUE_SSL = "ssl";
    String VALUE_JPG = "jpg";
    /**
     * Distinct ints 0, 1 and 2 in one group; a further entry needs a value none of them uses.
     */
    int VALUE_GLOCOM_BICOM = 0;
    int VALUE_GLOCOM_WHITELABEL = 1;
    int VALUE_GLOCOM_OEM = 2;
    int VALUE_TRUE = 1;
    int VALUE_FALSE = 0;
    int VALUE_MAIN_CONNECTION = 1;
    int VALUE_EDITION_ANDROID = 8;

    /**
     * Keys are matched exactly and case-sensitively by JsonObject lookups, so each string here
     * must keep the server's spelling character for character.
     */
    String JSON_FIELD_OS = "os";
    String JSON_FIELD_CONNECTION_TYPE = "main_connection";
    String JSON_FIELD_PW_PORT = "pbxware_port";
    String JSON_FIELD_APP_ID = "app_id";
    String JSON_FIELD_CLIENT_TYPE = "client_type";
    String JSON_FIELD_CLIENT_NAME = "client_name";
    String JSON_FIELD_BUILD_NUMBER = "client_build_number";
    String JSON_FIELD_PROTOCOL_VERSION = "protocol_version";
    String JSON_FIELD_FEATURES = "features";
    String JSON_FIELD_GLOCOM_ID = "glocom_id";
    String JSON_FIELD_EDITION = "edition";
    String JSON_FIELD_EDITIONS = "editions";
    String JSON_FIELD_FIELDS = "fields";
    String JSON_FIELD_TENANT_CODE = "tenant_code";
    String JSON_FIELD_EDITIONS_ONLY = "editions_only";

    String JSON_FIELD_PUBLIC_KEY = "public_key";
    String JSON_FIELD_TOKEN = "token";
    String JSON_FIELD_UID = "uid";
    String JSON_FIELD_SECRET = "secret";
    String JSON_FIELD_PASSWORD = "password";
    String JSON_FIELD_NEW_TOKEN = "new_token";
    String JSON_FIELD_OLD_TOKEN = "old_token";
    String JSON_FIELD_EVENT = "event";
    String JSON_FIELD_MESSAGE = "message";
    String JSON_FIELD_REASON = "reason";
    /**
     * Key under which PwCommandBody stores the action name, and which PwCommand reads from a reply
     * to compare against that name.
     */
    String JSON_FIELD_ACTION = "action";
    String JSON_FIELD_ACTIONS = "actions";
    String JSON_FIELD_STATUS = "status";
    String JSON_FIELD_SKIP_INIT = "skip_init";
    String JSON_FIELD_ON = "on";
    String JSON_FIELD_NEW_VOICEMAIL = "new_messages";
    String JSON_FIELD_OLD_VOICEMAIL = "old_messages";
    String JSON_FIELD_LIST = "list";
    String JSON_FIELD_EXTENSION = "extension";
    String JSON_FIELD_EXTENSIONS = "extensions";
    /**
     * The request id key: PwCommandBody writes it and PwCommand compares it; a reply lacking it is
     * matched on the action name alone.
     */
    String JSON_FIELD_ACTION_ID = "actionid";
    String JSON_FIELD_VOICEMAIL_FOLDER = "folder";
    String JSON_FIELD_VOICEMAIL_FILE = "file";
    String JSON_FIELD_SUCCESS = "success";
    String JSON_FIELD_PHONE_NUMBERS = "phones";
    String JSON_FIELD_ENABLED = "enabled";
    /**
     * Same string as the type literal PwCommand checks, where a value equal to JSON_TYPE_RESPONSE
     * marks a reply and anything else, such as JSON_TYPE_EVENT, is ignored by commands.
     */
    String JSON_FIELD_TYPE = "type";
    String JSON_FIELD_DATA = "data";
    String JSON_FIELD_LOGOUT_OTHER_INSTANCES = "logout_user_device";
    String JSON_FIELD_FORCE_LOGIN = "force_login";
    String JSON_FIELD_ERROR_CODE = "error_code";
    String JSON_FIELD_FROM = "from";
    String JSON_FIELD_TO = "to";
    String JSON_FIELD_START = "start";
    String JSON_FIELD_NEXT = "next";
    String JSON_FIELD_EMAIL = "email";
    String JSON_FIELD_MAILBOX = "mailbox";
    String JSON_FIELD_NO_EVENTS = "no_events";
    String JSON_FIELD_VOICEMAIL_COUNT = "cmd_vm_count";
    String JSON_FIELD_VOICEMAIL_CONTENT = "content";
    String JSON_FIELD_CALL_FORWARDING_NUMBER = "cf_number";
    String JSON_FIELD_NUMBERS = "numbers";
    String JSON_FIELD_BLOCK = "block";
    String JSON_FIELD_HINT = "hint";
    String JSON_FIELD_HINTS = "hints";
    String JSON_FIELD_VOICEMAIL_LIST = "cmd_vm_list";
    String JSON_FIELD_VOICEMAIL_DELETE = "cmd_vm_delete";
    String JSON_FIELD_VOICEMAIL_GET_FILE = "cmd_vm_get_file";
    String JSON_FIELD_VOICEMAIL_FILES = "files";
    String JSON_FIELD_VOICEMAIL_MOVE = "cmd_vm_move_to_folder";
    String JSON_FIELD_VOICEMAIL_NEW = "new";
    String JSON_FIELD_VOICEMAIL_OLD = "old";
    String JSON_FIELD_VOICEMAIL_FROM_FOLDER = "from_folder";
    String JSON_FIELD_VOICEMAIL_TO_FOLDER = "to_folder";
    String JSON_FIELD_ALLOW = "allow";
    String JSON_FIELD_INTERNAL_VERSION = "internal_version";
    String JSON_FIELD_FILENAME = "file_name";
    String JSON_FIELD_FORMAT = "format";
    String JSON_FIELD_NEW_PASSWORD = "new_password";
    String JSON_FIELD_PASSWORD_UPDATED = "pass_updated";
    String JSON_FIELD_CHANNEL = "channel";
    /**
     * JSON_FIELD_CALL_FROM and JSON_FIELD_CALL_TO carry the same keys as JSON_FIELD_FROM and
     * JSON_FIELD_TO, so either constant reads or writes the same JSON field.
     */
    String JSON_FIELD_CALL_FROM = "from";
    String JSON_FIELD_CALL_TO = "to";
    String JSON_FIELD_CALL_CONTEXT = "context";
    String JSON_FIELD_CALL_PRIORITY = "priority";
    String JSON_FIELD_CALL_ASYNC = "async";
    String JSON_FIELD_CALL_VARIABLE = "variable";



    /**
     * Message texts to compare against; the license one holds only the opening words of a
     * sentence, so an equality test against a full server message would not match it.
     */
    String JOSN_MESSAGE_AUTH_FAILED = "Authentication failed";
    String JOSN_MESSAGE_FIRST_LOGIN = "First login";
    String JSON_MESSAGE_MAX_CONNECTIONS_REACHED = "License permits only";
    String JSON_MESSAGE_INCOMPATIBLE_VERSION = "Your version of software is not compatible with the current service. Please contact your administrator.";

    /**
     * JSON_TYPE_SUCCESS is an int while the other two are strings, so they are compared against
     * different kinds of JSON values.
     */
    int JSON_TYPE_SUCCESS = 1;
    String JSON_TYPE_EVENT = "event";
    String JSON_TYPE_RESPONSE = "response";

    /**
     * Full endpoint addresses, unlike the bare keys and names around them; as compile-time
     * constants they are copied into every class that reads them.
     */
    String UPDATE_URL = "http://downloads.vendor.example/mobile/glocom/android/latest";
    String REPORTING_URL = "https://cr.vendor.example/counter/v2/glocom.json";
    String BRANDING_DETAILS_URL = "http://www.vendor.example/license_api_calls.php";
    String FEEDBACK_URL = "https://up.vendor.example/feedback";

    /**
     * Event names; PwCommand ignores every message whose type is not JSON_TYPE_RESPONSE, so none
     * of these reach a command's callback.
     */
    String EVENTS = "events";
    String EVENT_EXTENSION_HINT = "extension_hint";
    String EVENT_PHONE_NUMBERS_CHANGED = "event_mobile_phones_changed";
    String EVENT_USER_EVENTS = "user_event";
    String EVENT_LOGOUT = "ue_logout_glocom_dev_req";
    String EVENT_BLOCK_CALLER_ID = "event_block_callerid";
    String EVENT_BLOCK_CALLER_ID_FOR_NEXT_CALL = "event_block_callerid_next";
    String EVENT_CALL_FORWARDING = "event_call_forwarding";
    String EVENT_AVATAR_CHANGED = "event_avatar_changed";
    String EVENT_VOICEMAIL_WAITING = "event_voicemail_message_waiting";
    String EVENT_CALL_STARTED = "event_call_started";
    String EVENT_CALL_CONNECTED = "event_call_connected";
    String EVENT_CALL_FINISHED = "event_call_finished";
    /**
     * The same string as ACTION_HANGUP_CALL; only the message's type separates the hangup event
     * from a reply to the hangup action.
     */
    String EVENT_HANGUP = "hangup";
    String EVENT_CALL_UPDATED = "event_call_updated";
    String EVENT_NEW_CHANNEL = "new_channel";
    String EVENT_CALL_RECORD_STATUS = "event_call_record_status";
    String EVENT_CALLBACK_HANGUP = "event_glocom_originate_hangup";
    String EVENT_RELOAD = "reload";


    /**
     * Action names are passed to PwCommandBody and must equal the action echoed in the reply,
     * since PwCommand matches replies by this name plus the action id.
     */
    String ACTION_AUTH = "auth";
    String ACTION_INIT = "init";
    String ACTION_HINTS = "cmd_hints";
    String ACTION_CALLS = "cmd_calls";
    String ACTION_CALL = "call";
    String ACTION_REGISTER_TOKEN = "cmd_register_token";
    String ACTION_PING = "ping";
    String ACTION_DELETE_TOKEN = "cmd_pns_delete_token";
    String ACTION_START_STOP_EVENTS = "cmd_start_stop_events";
    String ACTION_UPDATE_TOKEN = "cmd_update_token";
    String ACTION_DND = "cmd_dnd";
    String ACTION_KICK_PARTICIPANT = "kick";
    String ACTION_SET_MOBILE_PHONES = "cmd_set_mobile_phones";
    String ACTION_GET_MOBILE_PHONES = "cmd_get_mobile_phones";
    String ACTION_SWITCH_DEVICE = "switch_device";
    String ACTION_CONFIG = "cmd_pbxware_config";
    String ACTION_DASHBOARD = "cmd_get_dashboard_data";
    String ACTION_ENHANCED_SERVICES = "cmd_get_enhanced_services";
    String ACTION_MEETME_LIST = "cmd_meetme_list";
    String ACTION_MUTE_PARTICIPANT = "mute";
    /**
     * Start and join send the same action string, so replies to them are told apart only by action
     * id, or by nothing when the reply carries none.
     */
    String ACTION_START_CONFERENCE = "start_conf";
    String ACTION_JOIN_CONFERENCE = "start_conf";
    String ACTION_BLOCK_CALLER_ID_STATUS = "cmd_get_block_callerid_status";
    String ACTION_CALL_FORWARDING_STATUS = "cmd_get_call_forwarding_status";
    String ACTION_BLOCK_CALLER_ID = "cmd_block_callerid";
    String ACTION_CALLER_ID_NUMBERS = "cmd_get_callerid_numbers";
    String ACTION_CALL_FORWARDING = "cmd_call_forwarding";
    String ACTION_START_NOTIFICATION = "cmd_start_notifications";
    String ACTION_STOP_NOTIFICATION = "cmd_stop_notifications";
    String ACTION_SET_AVATAR = "cmd_set_avatar";
    String ACTION_EXTENSIONS = "extensions";
    String ACTION_ADD_TO_CALL = "add_into_call";
    String ACTION_HANGUP_CALL = "hangup";
    String ACTION_CHECK_IN = "cmd_pns_checkin";
    String ACTION_SYS_INFO = "sys_info";
    String ACTION_SYS_FEATURES = "cmd_sys_features";



    /**
     * Their strings equal JSON_FIELD_EMAIL and JSON_FIELD_EXTENSION, so either constant yields the
     * same JSON key.
     */
    String PARAM_EMAIL = "email";
    String PARAM_EXTENSION = "extension";


    /**
     * Numeric error codes; 100 through 115 run without gaps, and VERSION_NOT_COMPATIBLE and
     * INCOMPATIBLE_VERSIONS are distinct values despite their similar names, so a check must name
     * the exact constant it means.
     */
    interface Errors {
        int LICENSE_TYPE_MISSING = 100;
        int SUSPENDED = 101;
        int EDITION_NOT_ALLOWED = 102;
        int ALREADY_LOGGED_IN = 103;
        int FIRST_LOGIN = 104;
        int FREE_PBXWARE_LICENSE = 105;
        int DEVELOPER_MODE_LIMIT_REACHED = 106;
        int FREE_EDITION_DISABLED = 107;
        int EMPTY_PASSWORD_NOT_ALLOWED = 108;
        int CHANGE_PASSWORD = 109;
        int AUTH_FAILED = 110;
        int INVALID_GLOCOM_EDITION = 111;
        int MISSING_EDITION_PARAM = 112;
        int INVALID_GLOCOM_TYPE = 113;
        int GLOCOM_VALIDATION_FAILED = 114;
        int LICENSE_LIMIT_REACHED = 115;
        /**
         * Negative codes sit apart from the positive ones, so a range check over 100 to 115 never
         * catches CONNECTION_FAILED or INCOMPATIBLE_VERSIONS.
         */
        int CONNECTION_FAILED = -11;
        int VERSION_NOT_COMPATIBLE = 163;
        int INCOMPATIBLE_VERSIONS = -13;
    }

    /**
     * Config command names in the same cmd_ form as the action names; turning call forwarding on
     * and off uses two separate strings.
     */
    public interface Config {
        String VOICEMAIL = "cmd_voicemail";
        String CALL_FORWARDING = "cmd_cf";
        String CALL_FORWARDING_OFF = "cmd_cf_off";
    }

}
