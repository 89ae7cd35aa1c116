package com.zenvavan.glocomgo.ui.settings.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the settings list. The id names the screen SettingsFragment builds (0 general,
 * 3 sounds and notifications, 8 advanced); the title is a string resource.
 */
public class SettingsItem implements Parcelable {

    private int id;
    private int title;

    public SettingsItem(int id, int title) {
        this.id = id;
        this.title = title;
    }

    protected SettingsItem(Parcel in) {
        id = in.readInt();
        title = in.readInt();
    }

    public int getId() {
        return id;
    }

    public int getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(title);
    }

    public static final Creator<SettingsItem> CREATOR = new Creator<SettingsItem>() {
        @Override
        public SettingsItem createFromParcel(Parcel in) {
            return new SettingsItem(in);
        }

        @Override
        public SettingsItem[] newArray(int size) {
            return new SettingsItem[size];
        }
    };
}
