/*
 * A collection of app helpers: SIP remote-info parsing, phone-book lookups, avatar and flag
 * lookup, password and e-mail checks, and small view and keyboard tweaks. Many of them read the
 * global App.app, so the application object must already be set. matchRemoteInfoWithName chains
 * the number parser into the contact lookup.
 */
package com.zenvavan.glocomgo.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.model.GlideUrl;
import com.google.android.material.tabs.TabLayout;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.BuildConfig;
import com.zenvavan.glocomgo.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * The user part of a SIP URI, e.g. "101" in "\"Bob\" <sip:101@pbx.example>".
     */
    private static final Pattern SIP_USER = Pattern.compile("(?:sips?|tel):([^@;>]+)");
    /**
     * Takes the display name before '<' with any quotes and trailing spaces dropped: "Bob Smith
     * <sip:...>" gives Bob Smith, a bare "<sip:...>" gives an empty string, and text without '<'
     * gives no match.
     */
    private static final Pattern DISPLAY_NAME = Pattern.compile("^\\s*\"?([^\"<]*?)\"?\\s*<");

    public static boolean isPreAndroidO() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    public static String getUserAgentName() {
        return "communicatorgo_" + BuildConfig.VERSION_NAME + "_android_3x";
    }

    public static boolean isMyServiceRunning(Class<?> serviceClass, boolean foregroundOnly) {
        ActivityManager manager = (ActivityManager) App.app.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()) && (!foregroundOnly || service.foreground)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The extension (user part) of a SIP remote info, "" when there is none.
     */
    public static String getExtension(String remoteInfo) {
        // Turns the null from getNumberFromRemoteInfo into an empty string for display.
        String number = getNumberFromRemoteInfo(remoteInfo);
        return number == null ? "" : number;
    }

    public static String getNumberFromRemoteInfo(String remoteInfo) {
        if (remoteInfo == null) return null;
        // Uses the first sip:, sips: or tel: occurrence and stops at '@', ';' or '>', so
        // "tel:+4420;ext=1" gives +4420.
        Matcher matcher = SIP_USER.matcher(remoteInfo);
        return matcher.find() ? matcher.group(1) : null;
    }

    public static String getCallerIdNameFromRemoteInfo(String remoteInfo) {
        if (remoteInfo == null) return null;
        Matcher matcher = DISPLAY_NAME.matcher(remoteInfo);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Name and photo uri (a String, or null) of the phone-book contact with this number. Both are
     * null when there is no such contact or no permission to read contacts.
     */
    @SuppressWarnings("unchecked")
    public static <T> Pair<String, T> getContactDisplayNameAndAvatarByNumber(String number) {
        String name = null;
        String photoUri = null;
        // Uri.encode keeps characters such as '#' or '/' from breaking the lookup path; when
        // several contacts share the number, only the first row is read.
        if (!TextUtils.isEmpty(number) && Permissions.isGranted(App.app, Manifest.permission.READ_CONTACTS)) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor cursor = App.app.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                    photoUri = cursor.getString(1);
                }
                cursor.close();
            }
        }
        // The unchecked cast only fits a T of String or Object; any other T fails at the caller
        // once a non-null value is read.
        return new Pair<>(name, (T) photoUri);
    }

    /**
     * The phone-book contact matching the number in a SIP remote info.
     */
    public static Pair<String, Object> matchRemoteInfoWithName(String remoteInfo) {
        // A remote info without a SIP user gives null here, which the lookup treats as no contact.
        return getContactDisplayNameAndAvatarByNumber(getNumberFromRemoteInfo(remoteInfo));
    }

    /**
     * Avatars are served by the PBX host: https://<server>/avatars/<file name>.
     */
    public static Object getAvatarGlideUrl(String avatarFileName) {
        if (TextUtils.isEmpty(avatarFileName)) return null;
        // Built anew on each call from the current profile's server address.
        return new GlideUrl("https://" + App.app.profile.getServerAddress() + "/avatars/" + avatarFileName);
    }

    /**
     * The flag drawable (named by lower-case ISO code, "d_" for "do") of the country a number
     * belongs to; the number is read as written in the given country.
     */
    public static int getCountryIconResId(Context context, String number, String countryIso) {
        // Starts from the given country and switches to the number's own region when the number
        // parses.
        String region = countryIso;
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            // getRegionCodeForNumber gives null for a number it can't place, in which case the
            // given country stays.
            String numberRegion = util.getRegionCodeForNumber(util.parse(number, PhoneNumberUtils.region(countryIso)));
            if (numberRegion != null) region = numberRegion;
        } catch (NumberParseException e) {
            Logger.w(TAG, "getCountryIconResId " + number + ": " + e.getMessage());
        }
        // Neither a given country nor a region from the number: 0, which is never a valid resource
        // id.
        if (region == null) return 0;
        region = region.toLowerCase(Locale.US);
        // A resource can't be named "do" because that is a Java keyword, hence the "d_" alias.
        return getDrawableResId(context, region.equals("do") ? "d_" : region);
    }

    public static int getDrawableResId(Context context, String name) {
        // Looked up by name at run time; 0 when no drawable has that name.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Codes of the unmet rules: 1 fewer than 8 characters, 2 no uppercase letter, 3 no lowercase
     * letter, 4 no digit, 5 no special character, 6 a character outside printable ASCII.
     */
    public static ArrayList<Integer> checkPasswordStrength(String password) {
        // Each character counts toward at most one class, checked in this order.
        boolean upper = false, lower = false, digit = false, special = false, allowed = true;
        for (char c : password.toCharArray()) {
            // Space and all non-ASCII characters land here, so they never count as upper, lower,
            // digit or special.
            if (c < '!' || c > '~') allowed = false;
            else if (Character.isUpperCase(c)) upper = true;
            else if (Character.isLowerCase(c)) lower = true;
            else if (Character.isDigit(c)) digit = true;
            else special = true;
        }
        ArrayList<Integer> errors = new ArrayList<>();
        // Example: "abc" gives [1, 2, 4, 5]; an empty password gives [1, 2, 3, 4, 5], since no
        // character can clear allowed.
        if (password.length() < 8) errors.add(1);
        if (!upper) errors.add(2);
        if (!lower) errors.add(3);
        if (!digit) errors.add(4);
        if (!special) errors.add(5);
        if (!allowed) errors.add(6);
        return errors;
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void hideKeyboard(Context context) {
        // Only an Activity has a focused view to take the window token from; any other context is
        // ignored.
        if (!(context instanceof Activity)) return;
        View view = ((Activity) context).getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Context context, View view) {
        // Focus comes first because showSoftInput acts on the view that has focus.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showErrorDialog(Context context, String title, String message) {
        // The positive button has a null listener, so it just dismisses the dialog.
        new AlertDialog.Builder(context, R.style.AlertDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static void showErrorDialog(Context context, int titleResId, int messageResId) {
        showErrorDialog(context, context.getString(titleResId), context.getString(messageResId));
    }

    public static CharSequence colorText(String text, int color) {
        SpannableString spannable = new SpannableString(text);
        // The span covers the whole text; an empty string gets a zero-length span.
        spannable.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public static int dpToPx(int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 gives 28 px.
        return Math.round(dp * App.app.getResources().getDisplayMetrics().density);
    }

    public static void expandView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void collapseView(View view) {
        view.setVisibility(View.GONE);
    }

    public static void changeTabsFont(TabLayout tabLayout, Typeface typeface) {
        // Walks TabLayout's own view tree: its first child holds one ViewGroup per tab, and every
        // TextView child of those gets the typeface.
        ViewGroup tabs = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) tabs.getChildAt(i);
            for (int j = 0; j < tab.getChildCount(); j++) {
                if (tab.getChildAt(j) instanceof TextView) {
                    ((TextView) tab.getChildAt(j)).setTypeface(typeface);
                }
            }
        }
    }

    /**
     * Posted, so the spinner also shows when called before the layout has been measured.
     */
    public static void setSwipeLayoutRefreshing(final SwipeRefreshLayout swipeRefreshLayout, final boolean refreshing) {
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(refreshing);
            }
        });
    }

    public static boolean isValidContextForGlide(Context context) {
        if (context == null) return false;
        // Only an Activity can be destroyed or finishing; any other non-null context counts as
        // usable.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isDestroyed() && !activity.isFinishing();
        }
        return true;
    }

    public static String getUpdateFileDir() {
        // Update APKs are kept per version under files/updates, named <version>.apk.
        return App.app.getFilesDir() + "/updates";
    }

    public static String getUpdateFilePath(String version) {
        return getUpdateFileDir() + "/" + version + ".apk";
    }
}
