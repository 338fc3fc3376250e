/*
 * Stand-in for the Sign in with Apple library (com.applesignin is not served): the settings of a sign-in.
 * Compiled with the main code (pom: the source root stubs/applesignin).
 */
package com.applesignin;

public class SignInWithAppleConfiguration {

    public enum ResponseType {ALL}

    public enum Scope {ALL}

    final String clientId;
    final String redirectUri;

    private SignInWithAppleConfiguration(Builder builder) {
        clientId = builder.clientId;
        redirectUri = builder.redirectUri;
    }

    public static class Builder {
        private String clientId;
        private String redirectUri;

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder redirectUri(String redirectUri) {
            this.redirectUri = redirectUri;
            return this;
        }

        public Builder responseType(ResponseType responseType) {
            return this;
        }

        public Builder scope(Scope scope) {
            return this;
        }

        public SignInWithAppleConfiguration build() {
            return new SignInWithAppleConfiguration(this);
        }
    }
}
