/*
 * An instance is built either from a contacts cursor row for the list or rebuilt from a Parcel
 * through CREATOR. Writing and reading the parcel use the same fixed order of the five fields.
 * getType reports a phone contact to code that handles BaseContact.
 */
package com.zenvavan.glocomgo.ui.contacts;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import com.zenvavan.glocomgo.ui.main.BaseContact;

import java.util.Objects;

/**
 * One phone-book number of a contact. The number alone defines equality and hashing, so two rows
 * with the same number count as the same pick.
 */
public class ContactInfo implements BaseContact, Parcelable {

    private long contactId;
    private String name;
    private String number;
    private String numberType;
    private String avatarUri;

    /**
     * The no-argument form leaves every field at null or 0.
     */
    public ContactInfo() {
    }

    /**
     * Reads a row of the Phone projection used by ContactsFragment: 0 _ID, 1 DISPLAY_NAME, 2 number,
     * 3 TYPE, 4 PHOTO_THUMBNAIL_URI.
     */
    public ContactInfo(Context context, Cursor cursor) {
        contactId = cursor.getLong(0);
        name = cursor.getString(1);
        number = cursor.getString(2);
        // getTypeLabel turns the numeric phone type into a localised label string.
        numberType = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), cursor.getInt(3), "").toString();
        avatarUri = cursor.getString(4);
    }

    @Override
    public int getType() {
        return TYPE_PHONE_CONTACT;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getContactId() {
        return contactId;
    }

    public String getAvatarUri() {
        return avatarUri;
    }

    public String getNumberType() {
        return numberType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass is never equal to this class, even with the same
        // number.
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(number, ((ContactInfo) o).number);
    }

    @Override
    public int hashCode() {
        // Hashing only the number keeps hashCode consistent with equals. Objects.hash also accepts
        // a null number.
        return Objects.hash(number);
    }

    @Override
    public String toString() {
        // The type label and avatar are left out of the output.
        return "ContactInfo{" + contactId + ", " + name + ", " + number + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor below: id, name, number, type label, avatar.
        dest.writeLong(contactId);
        dest.writeString(name);
        dest.writeString(number);
        dest.writeString(numberType);
        dest.writeString(avatarUri);
    }

    protected ContactInfo(Parcel in) {
        contactId = in.readLong();
        name = in.readString();
        number = in.readString();
        numberType = in.readString();
        avatarUri = in.readString();
    }

    /**
     * The creator lets Android rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<ContactInfo> CREATOR = new Creator<ContactInfo>() {
        @Override
        public ContactInfo createFromParcel(Parcel source) {
            return new ContactInfo(source);
        }

        @Override
        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }
    };
}
