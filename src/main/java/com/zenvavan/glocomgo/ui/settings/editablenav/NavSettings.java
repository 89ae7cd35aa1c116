/*
 * Holds the two ordered navigation lists, bottom bar and drawer, that the editor rewrites and Gson
 * stores as one object.
 */
package com.zenvavan.glocomgo.ui.settings.editablenav;

import java.util.ArrayList;
import java.util.List;

public class NavSettings {
    private List<NavMenuItem> footerNavItems = new ArrayList<>();
    private List<NavMenuItem> drawerNavItems = new ArrayList<>();

    /**
     * Returns the live list, so callers such as the editor can clear it in place.
     */
    public List<NavMenuItem> getFooterNavItems() {
        return footerNavItems;
    }

    /**
     * Keeps the given list itself, so later changes the caller makes to it show here.
     */
    public void setFooterNavItems(List<NavMenuItem> footerNavItems) {
        this.footerNavItems = footerNavItems;
    }

    public List<NavMenuItem> getDrawerNavItems() {
        return drawerNavItems;
    }

    public void setDrawerNavItems(List<NavMenuItem> drawerNavItems) {
        this.drawerNavItems = drawerNavItems;
    }
}
