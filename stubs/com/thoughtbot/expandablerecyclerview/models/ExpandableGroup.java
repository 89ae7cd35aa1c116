// Stands in for ExpandableGroup of thoughtbot's expandablerecyclerview library (not served): a
// titled group of items, constructor only.
package com.thoughtbot.expandablerecyclerview.models;

import android.os.Parcelable;

import java.util.List;

/**
 * Neither Parcelable nor given getters here, unlike the library's ExpandableGroup, which has
 * getTitle, getItems and getItemCount.
 */
public class ExpandableGroup<T extends Parcelable> {
    private String title;
    private List<T> items;

    public ExpandableGroup(String title, List<T> items) {
        this.title = title;
        this.items = items;
    }
}
