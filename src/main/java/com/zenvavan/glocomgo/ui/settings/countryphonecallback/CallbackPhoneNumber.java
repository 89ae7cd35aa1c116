package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A callback number with its label, country flag drawable and selection state.
 */
public class CallbackPhoneNumber implements Parcelable {

    private String phoneNumber;
    private String label;
    private int countryFlagResId;
    private boolean selected;

    public CallbackPhoneNumber(String phoneNumber, String label, int countryFlagResId) {
        this.phoneNumber = phoneNumber;
        this.label = label;
        this.countryFlagResId = countryFlagResId;
    }

    protected CallbackPhoneNumber(Parcel in) {
        phoneNumber = in.readString();
        label = in.readString();
        countryFlagResId = in.readInt();
        selected = in.readByte() != 0;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getCountryFlagResId() {
        return countryFlagResId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(phoneNumber);
        dest.writeString(label);
        dest.writeInt(countryFlagResId);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    public static final Creator<CallbackPhoneNumber> CREATOR = new Creator<CallbackPhoneNumber>() {
        @Override
        public CallbackPhoneNumber createFromParcel(Parcel in) {
            return new CallbackPhoneNumber(in);
        }

        @Override
        public CallbackPhoneNumber[] newArray(int size) {
            return new CallbackPhoneNumber[size];
        }
    };

    @Override
    public String toString() {
        return "CallbackPhoneNumber{phoneNumber='" + phoneNumber + "', label='" + label + "', selected=" + selected + '}';
    }
}
