package com.talredex.Mirivex.Social.Linkedin;

import com.talredex.Mirivex.Social.Model.LinkedinItem;

/** The social data the LinkedIn screens share: the landing publishes the feed it read for its fragments. */
public class SocialRequests {

    /**
     * Static: null until the landing publishes a feed, and gone when the process ends.
     */
    public static LinkedinItem linkedindata;
}
