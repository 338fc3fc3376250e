package com.mirivex.groupchat.mvp.data;

import java.util.List;

/** The comments feed of one message, oldest first, with the message's emoji (the reader's) and its number of likes. */
public class CommentsList {

    /**
     * Null when the reply has no Comments key.
     */
    private List<Comments> Comments;
    private String EmojiIconId;
    /**
     * 0 when the reply gives no count.
     */
    private int TotalLikes;

    public CommentsList() {
    }

    public List<Comments> getComments() {
        return Comments;
    }

    public String getEmojiIconId() {
        return EmojiIconId;
    }

    public int getTotalLikes() {
        return TotalLikes;
    }
}
