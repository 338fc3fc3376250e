package com.mirivex.groupchat.mvp.data;

import java.util.List;

/** The group list feed: the signed-in user (with the current LoginType) and the groups the user is a member of. */
public class GroupList {

    /**
     * Named as the reply's keys, because Gson matches fields by name.
     */
    private int rc;
    private String rm;
    private UserData User;
    /**
     * Null when the reply has no Groups key.
     */
    private List<GroupMember> Groups;

    public int getRc() {
        return rc;
    }

    public String getRm() {
        return rm;
    }

    public UserData getUser() {
        return User;
    }

    public List<GroupMember> getGroups() {
        return Groups;
    }
}
