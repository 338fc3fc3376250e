package com.talredex.Mirivex.XCampusMap.Model;

import com.mirivex.groupchat.mvp.data.ListItem;

/** Header row of the building list: the letter its buildings start with. */
public class ListSection implements ListItem {

    /**
     * A single letter such as "B". Being a ListItem, it shares one list with the Building rows it
     * heads.
     */
    private final String sectionChar;

    public ListSection(String sectionChar) {
        this.sectionChar = sectionChar;
    }

    public String getSectionChar() {
        return sectionChar;
    }
}
