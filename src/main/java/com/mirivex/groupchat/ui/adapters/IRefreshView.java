package com.mirivex.groupchat.ui.adapters;

/** A screen showing a message, told by the message's attachments when what it shows has changed. */
public interface IRefreshView {

    /** An action on the message started (the screen shows its progress). */
    void initRefresh();

    /** The message of this id changed: a poll's votes (isPoll), else its comments or likes. */
    void onRefresh(String id, boolean isPoll);
}
