/*
 * Immutable value holder: the constructor stores an Android Context and four strings, and each
 * getter hands back the stored value unchanged. Because every field is final, none of these values
 * can change after construction.
 */
package com.talredex.Mirivex.SkyApiLogin.models;

import android.content.Context;

public class ExchangeCode {
    private final Context context;
    private final String code;
    private final String refreshToken;
    private final String grantType;
    private final String redirectUri;

    /**
     * Nothing is validated here, so null or empty arguments are stored as given and only show up
     * where callers of the getters use them.
     */
    public ExchangeCode(final Context context,
                        final String code,
                        final String refreshToken,
                        final String grantType,
                        final String redirectUri) {
        this.context = context;
        this.code = code;
        this.refreshToken = refreshToken;
        this.grantType = grantType;
        this.redirectUri = redirectUri;
    }

    public Context getContext() {
        return this.context;
    }

    public String getCode() {
        return this.code;
    }

    public String getRefreshToken() {
        return this.refreshToken;
    }

    public String getGrantType() {
        return this.grantType;
    }

    public String getRedirectUri() {
        return this.redirectUri;
    }
}
