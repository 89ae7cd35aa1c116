/*
 * Describes one navigation destination by a numeric id and the name of its drawable, and resolves
 * both to resources when called. The ids are the constants below. getName maps some of them to
 * localized labels, and getIconResId looks the drawable up by name.
 */
package com.zenvavan.glocomgo.ui.settings.editablenav;

import android.content.Context;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;

public class NavMenuItem {
    public static final int PHONE = 0;
    public static final int GLOCOM = 1;
    public static final int CONFERENCES = 2;
    public static final int VOICEMAIL = 3;
    public static final int DASHBOARD = 4;
    public static final int SETTINGS = 5;
    public static final int EDIT_NAV = 6;
    public static final int HOME = 7;

    public NavMenuItem(int itemId, String iconResIdStr) {
        this.itemId = itemId;
        this.iconResIdStr = iconResIdStr;
    }

    public int itemId;
    public String iconResIdStr;

    //Method to get drawable id by its name
    public int getIconResId(Context context) {
        // getIdentifier returns 0 when no drawable of that name exists in this package.
        return context.getResources().getIdentifier(iconResIdStr, "drawable", context.getPackageName());
    }

    public String getName(){
        // Uses the application context, not the caller's, so the label does not depend on the
        // calling screen.
        Context context = App.app.getApplicationContext();
        switch (itemId){
            case PHONE:
                return context.getString(R.string.phone);
            case GLOCOM:
                return context.getString(R.string.directory);
            case CONFERENCES:
                return context.getString(R.string.conferences);
            case VOICEMAIL:
                return context.getString(R.string.voicemail);
            case DASHBOARD:
                return context.getString(R.string.dashboard);
        }
        // SETTINGS, EDIT_NAV, HOME and any unknown id fall through to an empty label.
        return "";
    }
}
