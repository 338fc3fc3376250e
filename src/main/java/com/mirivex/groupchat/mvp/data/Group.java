package com.mirivex.groupchat.mvp.data;

/**
 * Reply of the group chat server: rc (0 = done) and rm (its message); a log in also gives the
 * signed-in user (uid, role, names, email, and CreateAccess "1" when the user may create groups).
 */
public class Group {

    /**
     * Gson leaves rc at 0 when the reply has no rc.
     */
    private int rc;
    private String rm;
    private String uid;
    private String RoleLabel;
    private String FirstName;
    private String LastName;
    private String Email;
    /**
     * A string, so compare with "1".
     */
    private String CreateAccess;

    public Group() {
    }

    public int getRc() {
        return rc;
    }

    public String getRm() {
        return rm;
    }

    public String getUid() {
        return uid;
    }

    public String getRoleLabel() {
        return RoleLabel;
    }

    public String getFirstName() {
        return FirstName;
    }

    public String getLastName() {
        return LastName;
    }

    public String getEmail() {
        return Email;
    }

    public String getCreateAccess() {
        return CreateAccess;
    }
}
