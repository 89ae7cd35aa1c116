/*
 * A phone number typed by the user, wrapped as a selectable BaseContact and a Parcelable so it can
 * travel in the picker's result intent. The raw text is kept as the display name, and a normalized
 * or formatted copy is kept as the number. That copy alone defines equality and the hash.
 */
package com.zenvavan.glocomgo.ui.main;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.utils.PhoneNumberUtils;

import java.util.Objects;

public class PickerPhoneNumber implements BaseContact, Parcelable {

    String number, name;

    public PickerPhoneNumber(String number) {
        this.name = number;

        if (App.app.prefs.getBoolean("AUTO_NUMBER_FORMATTING", false)) {
            // Formatting applies only when the preference is on, the input is longer than the
            // user's own extension and does not start with "*". With extension "101",
            // "+14155550100" qualifies while "205" is only normalized.
            boolean shouldFormatUserInput = number.length() > App.app.profile.getExtension().length() && !number.startsWith("*");
            if (shouldFormatUserInput && PhoneNumberUtils.isPossibleNumberForCountry(number, App.app.profile.getCountryCode())) {
                // With no PBX country prefix, "+" becomes the profile's international prefix
                // string; otherwise the number is formatted using country code and prefix.
                if (App.app.profile.getPbxCountryPrefix() == 0) {
                    this.number = number.replace("+", App.app.profile.getInternational());
                } else {
                    this.number = PhoneNumberUtils.formatNumber(number, App.app.profile.getCountryCode(), App.app.profile.getPbxCountryPrefix());
                }
            } else {
                this.number = PhoneNumberUtils.normalize(number);
            }
        } else {
            this.number = PhoneNumberUtils.normalize(number);
        }
    }

    @Override
    public int getType() {
        // Entered phone number type
        return TYPE_PHONE_NUMBER;
    }

    @Override
    public String getName() {
        // Falls back to "#" when no name is set.
        return name == null ? "#" : name;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (null == obj || getClass() != obj.getClass()) return false;

        PickerPhoneNumber number = (PickerPhoneNumber)obj;
        return Objects.equals(this.number, number.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, number then name, must match the read order in the Parcel constructor.
        dest.writeString(this.number);
        dest.writeString(this.name);
    }

    /**
     * Restores the stored values as they are, with no formatting pass and no preference lookup.
     */
    protected PickerPhoneNumber(Parcel in) {
        this.number = in.readString();
        this.name = in.readString();
    }

    public static final Creator<PickerPhoneNumber> CREATOR = new Creator<PickerPhoneNumber>() {
        @Override
        public PickerPhoneNumber createFromParcel(Parcel source) {
            return new PickerPhoneNumber(source);
        }

        @Override
        public PickerPhoneNumber[] newArray(int size) {
            return new PickerPhoneNumber[size];
        }
    };
}
