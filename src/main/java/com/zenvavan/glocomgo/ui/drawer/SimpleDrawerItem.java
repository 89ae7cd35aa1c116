/*
 * Holds the data for one drawer menu entry: an id, a label, an icon given as a resource id or a
 * Drawable, a notification count, a warning flag and an attached CallInfo. DrawerMenuAdapter reads
 * these values when it binds a row.
 */
package com.zenvavan.glocomgo.ui.drawer;

import android.graphics.drawable.Drawable;

import org.pjsip.call.CallInfo;

public class SimpleDrawerItem {
    int id = -1;

    /**
     * DrawerMenuAdapter hides the icon when this is -1; otherwise it shows icon instead whenever
     * that Drawable is non-null.
     */
    int iconResourceId;
    Drawable icon;
    String name = "";
    boolean showWarning;
    CallInfo callInfo;

    public boolean showWarning() {
        return showWarning;
    }

    public void setShowWarning(boolean showWarning) {
        this.showWarning = showWarning;
    }

    /**
     * Defaults to 0, which DrawerMenuAdapter treats as no badge.
     */
    int notifCount;

    public SimpleDrawerItem(int id,String name, int iconResourceId) {
        super();
        this.name = name;
        this.iconResourceId = iconResourceId;
        this.id = id;
    }

    public int getId(){
        return id;
    }
    public void setId(int MenuId){
        id = MenuId;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public void setIconResourceId(int iconResourceId) {
        this.iconResourceId = iconResourceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "SimpleDrawerItem [id=" + id + ", iconResourceId="
                + iconResourceId + ", name=" + name + "]";
    }

    public int getNotifCount() {
        return notifCount;
    }

    public void setNotifCount(int notifCount) {
        this.notifCount = notifCount;
    }

    public CallInfo getCallInfo() {
        return callInfo;
    }

    public void setCallInfo(CallInfo callInfo) {
        this.callInfo = callInfo;
    }
}
