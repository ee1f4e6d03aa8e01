package com.zalrebex.project.screens.contacts;

import com.zalrebex.project.core.model.contacts.ZangiContact;
import com.zalrebex.project.core.model.contacts.ZangiNumber;

/** A row of MultiSelectListFragment: one number (zangiNumber; contact is its contact, if any) or a whole contact (no zangiNumber). */
public class MultiSelectListItem {
    public boolean isSelected;
    public final ZangiNumber zangiNumber;
    public final ZangiContact contact;

    public MultiSelectListItem(ZangiNumber zangiNumber, ZangiContact contact, boolean isSelected) {
        this.zangiNumber = zangiNumber;
        this.contact = contact;
        this.isSelected = isSelected;
    }
}
