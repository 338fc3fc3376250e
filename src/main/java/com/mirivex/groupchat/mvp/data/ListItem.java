package com.mirivex.groupchat.mvp.data;

/** A row of a sectioned list: an entry or the header of its section. */
public interface ListItem {
}
