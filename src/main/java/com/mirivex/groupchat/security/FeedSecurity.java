package com.mirivex.groupchat.security;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Utils.DeviceUuidFactory;

/** The token the group chat posts carry: the id of this installation. */
public class FeedSecurity {

    public static String getToken() {
        // Builds a new DeviceUuidFactory from the application context on every call.
        return new DeviceUuidFactory(ApplicationController.getContext()).getDeviceUuid();
    }
}
