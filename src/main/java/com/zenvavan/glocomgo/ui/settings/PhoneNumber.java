/*
 * Holds a phone number and its label as a Parcelable, so it can be passed through a Parcel. The
 * Parcel constructor reads the two strings in the same order that writeToParcel writes them.
 */
package com.zenvavan.glocomgo.ui.settings;

import android.os.Parcel;
import android.os.Parcelable;

public class PhoneNumber implements Parcelable {

	public PhoneNumber(String number, String label) {
		this.phoneNumber 	= number;
		this.label			= label;
	}
	
	public PhoneNumber(Parcel in) {
		phoneNumber 	= in.readString();
		label			= in.readString();
	}

	public String phoneNumber;
	public String label;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the Parcel constructor: number first, then label.
		dest.writeString(phoneNumber);
		dest.writeString(label);
	}
	
	@Override
	public String toString() {
		return "PhoneNumber [phoneNumber=" + phoneNumber + ", label=" + label + "]";
	}

	/**
	 * The platform uses this to rebuild single instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<PhoneNumber> CREATOR
			= new Parcelable.Creator<PhoneNumber>() {
		
		@Override
		public PhoneNumber createFromParcel(Parcel in) {
			return new PhoneNumber(in);
		}
		
		@Override
		public PhoneNumber[] newArray(int size) {
			return new PhoneNumber[size];
		}
	};
}
