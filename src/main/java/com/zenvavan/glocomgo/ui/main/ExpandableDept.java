/*
 * Wraps a titled list of Extension items as a group for an expandable RecyclerView, passing both
 * straight to ExpandableGroup.
 */
package com.zenvavan.glocomgo.ui.main;

import com.zenvavan.glocomgo.pw.model.Extension;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

public class ExpandableDept extends ExpandableGroup<Extension> {
    public ExpandableDept(String title, List<Extension> items) {
        super(title, items);
    }
}
