/*
 * Holds the config feed's settings for group, protected and private logins. Each login has a link
 * and a list of parameter names, and that list decides which fields a screen sends. It is
 * Serializable, so a screen can receive it as an intent extra, as the request-password screen
 * does. The list getters never return null, but the link and text getters can.
 */
package com.talredex.Mirivex.Config.Model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The config feed's login settings: where each kind of login posts, with which parameters. */
public class Security implements Serializable {

    private String groupSubmitLink;
    private List<String> groupsubmitParams;
    private String protectedReqLink;
    private String protectedReqStr;
    private String protectedResponseStr;
    private List<String> protectedReqParams;
    private String protectedSubmitLink;
    private List<String> protectedSubParams;
    private String privateLink;
    private String privateHelpLink;
    private List<String> privateParams;

    /**
     * A list missing from the feed becomes a new empty list, so callers can call contains()
     * without a null check. Anything added to that list is not kept.
     */
    private static List<String> list(List<String> params) {
        return params == null ? new ArrayList<String>() : params;
    }

    public String getGroupSubmitLink() {
        return groupSubmitLink;
    }

    public List<String> getGroupsubmitParams() {
        return list(groupsubmitParams);
    }

    /**
     * Returns null when the feed leaves it out, unlike the list getters.
     */
    public String getProtectedReqLink() {
        return protectedReqLink;
    }

    public String getProtectedReqStr() {
        return protectedReqStr;
    }

    public String getProtectedResponseStr() {
        return protectedResponseStr;
    }

    public List<String> getProtectedReqParams() {
        return list(protectedReqParams);
    }

    public String getProtectedSubmitLink() {
        return protectedSubmitLink;
    }

    public List<String> getProtectedSubParams() {
        return list(protectedSubParams);
    }

    public String getPrivateLink() {
        return privateLink;
    }

    public String getPrivateHelpLink() {
        return privateHelpLink;
    }

    public List<String> getPrivateParams() {
        return list(privateParams);
    }
}
