package com.mirivex.groupchat.utilities;

/**
 * Values shared by the group chat screens.
 */
public class Constants {

    /** Id of the signed-in group chat user; empty until the user signs in. */
    public static String GroupUID = "";
}
