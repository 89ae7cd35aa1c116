/*
 * Normalizes, checks and reformats phone numbers with libphonenumber so they match what the PBX
 * expects. Each formatter parses with a default region and formats relative to the region of the
 * PBX's calling code, then strips everything but dialable characters. On a parse failure every
 * formatter falls back to normalize of the raw input, so callers always get a string back.
 */
package com.zenvavan.glocomgo.utils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * Number handling on top of libphonenumber. The PBX dials numbers as they are dialled from the
 * PBX's own country (its country prefix, e.g. 44): numbers of that country in national form,
 * others with the international prefix of that country.
 */
public class PhoneNumberUtils {

    private static final String TAG = PhoneNumberUtils.class.getSimpleName();
    /**
     * The library's shared singleton instance.
     */
    private static final PhoneNumberUtil util = PhoneNumberUtil.getInstance();

    /**
     * Keeps only what can be dialled: digits, '+', '*' and '#'. "(020) 7946-0018" gives
     * "02079460018".
     */
    public static String normalize(String number) {
        return PhoneNumberUtil.normalizeDiallableCharsOnly(number);
    }

    /**
     * A null country becomes region ZZ, and then only numbers written with a leading '+' can be
     * judged possible.
     */
    public static boolean isPossibleNumberForCountry(String number, String countryIso) {
        return util.isPossibleNumber(number, region(countryIso));
    }

    /**
     * A number written as in the given country, rewritten for dialling from the PBX's country.
     */
    public static String formatNumber(String number, String countryIso, int pbxCountryPrefix) {
        try {
            Phonenumber.PhoneNumber phoneNumber = util.parse(number, region(countryIso));
            // Example with pbxCountryPrefix 44: a number of the PBX's own country comes back in
            // national form with a leading 0, and a US number as 001 followed by its national
            // number.
            return normalize(util.formatOutOfCountryCallingNumber(phoneNumber, util.getRegionCodeForCountryCode(pbxCountryPrefix)));
        } catch (NumberParseException e) {
            Logger.w(TAG, "formatNumber " + number + ": " + e.getMessage());
            return normalize(number);
        }
    }

    /**
     * A number as the PBX dials it, from E.164 or from the PBX country's national form.
     */
    public static String formatNumberOutOfCountry(String number, int pbxCountryPrefix) {
        String pbxRegion = util.getRegionCodeForCountryCode(pbxCountryPrefix);
        try {
            // Both parsing and formatting use the PBX region, so a national number of that country
            // comes back as written, only stripped.
            return normalize(util.formatOutOfCountryCallingNumber(util.parse(number, pbxRegion), pbxRegion));
        } catch (NumberParseException e) {
            Logger.w(TAG, "formatNumberOutOfCountry " + number + ": " + e.getMessage());
            return normalize(number);
        }
    }

    /**
     * A number as the PBX stores it, in E.164 ("+442079460018").
     */
    public static String formatNumberE164(String number, int pbxCountryPrefix) {
        try {
            Phonenumber.PhoneNumber phoneNumber = util.parse(number, util.getRegionCodeForCountryCode(pbxCountryPrefix));
            // On success the result is always '+' followed by digits; the fallback returns the
            // normalized input, which may lack the '+'.
            return util.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            Logger.w(TAG, "formatNumberE164 " + number + ": " + e.getMessage());
            return normalize(number);
        }
    }

    /**
     * Library region codes are upper case; ZZ is the library's unknown region, under which only
     * '+'-prefixed numbers parse.
     */
    static String region(String countryIso) {
        return countryIso == null ? "ZZ" : countryIso.toUpperCase(Locale.US);
    }
}
