/*
 * Gathers a feedback message, together with account and device details, into one object and turns
 * it into a Gson JsonObject for sending. The constructor reads each value once, from the app's
 * profile, the build settings and the package info, so later profile changes do not reach an
 * existing instance. FeedbackDialogFragment builds one instance per send, passing the URL-encoded
 * message, and posts the result of toJson.
 */
package com.zenvavan.glocomgo.ui.feedbackform;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.BuildConfig;
import com.zenvavan.glocomgo.pw.PwApi;
import com.google.gson.JsonObject;

public class Feedback {
    /**
     * JSON key names used by toJson; each one matches one public field below.
     */
    private static final String HASH = "hash";
    private static final String EXT = "ext";
    private static final String EMAIL = "email";
    private static final String HOST = "host";
    private static final String EDITION = "edition";
    private static final String BRAND = "brand";
    private static final String VERSION = "version";
    private static final String PWPROXY_API_VERSION = "pwproxy_api_version";
    private static final String TENANT_CODE = "tenant_code";
    private static final String PHONE_MODEL = "phone_model";
    private static final String OS_VERSION = "os_version";
    private static final String FEEDBACK = "feedback";
    public String hash;
    public String ext;
    public String email;
    public String host;
    public int edition;
    public int brand;
    public String version;
    public String pwproxyApiVersion;
    public String tenantCode;
    public String phoneModel;
    public String osVersion;
    public String feedback;
    private Context context;

    public Feedback(Context context, String feedbackMessage) {
        this.hash = App.app.profile.getLicense();
        this.ext = App.app.profile.getExtension();
        this.email = App.app.profile.getEmail();
        this.host = App.app.profile.getServerAddress();
        // Edition is a fixed code from PwApi and brand is the value compiled into BuildConfig;
        // neither comes from the profile.
        this.edition = PwApi.VALUE_EDITION_ANDROID;
        this.brand = BuildConfig.BRAND;
        this.version = retrieveVersionName(context);
        this.pwproxyApiVersion = App.app.profile.getPwProxyApiVersion();
        this.tenantCode = App.app.profile.getTenantCode();
        this.phoneModel = App.app.getDeviceName();
        this.osVersion = App.app.getAndroidOsVersion();
        this.feedback = feedbackMessage;
        this.context = context;
    }

    /**
     * Reads the versionName of the running package; with a null context, or when a
     * NameNotFoundException is thrown and logged, it returns "5.0" instead.
     */
    private String retrieveVersionName(Context context) {
        if (context != null) {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return "5.0";
    }

    /**
     * Writes all twelve fields under the keys above. Edition and brand are added as JSON numbers
     * and the rest as strings, and a null string field is written as JSON null.
     */
    public JsonObject toJson() {
        JsonObject data = new JsonObject();
        data.addProperty(HASH, hash);
        data.addProperty(EXT, ext);
        data.addProperty(EMAIL, email);
        data.addProperty(HOST, host);
        data.addProperty(EDITION, edition);
        data.addProperty(BRAND, brand);
        data.addProperty(VERSION, version);
        data.addProperty(PWPROXY_API_VERSION, pwproxyApiVersion);
        data.addProperty(TENANT_CODE, tenantCode);
        data.addProperty(PHONE_MODEL, phoneModel);
        data.addProperty(OS_VERSION, osVersion);
        data.addProperty(FEEDBACK, feedback);
        return data;
    }

    @Override
    public String toString() {
        // Quotes each string field; edition and brand are printed without quotes.
        return "Feedback{" +
                "hash='" + hash + '\'' +
                ", ext='" + ext + '\'' +
                ", email='" + email + '\'' +
                ", host='" + host + '\'' +
                ", edition=" + edition +
                ", brand=" + brand +
                ", version='" + version + '\'' +
                ", pwproxyApiVersion='" + pwproxyApiVersion + '\'' +
                ", tenantCode='" + tenantCode + '\'' +
                ", phoneModel='" + phoneModel + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", feedback='" + feedback + '\'' +
                '}';
    }
}
