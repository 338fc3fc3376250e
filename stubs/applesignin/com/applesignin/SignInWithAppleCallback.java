/*
 * Stand-in for the Sign in with Apple library (com.applesignin is not served): told how a sign-in ended.
 */
package com.applesignin;

public interface SignInWithAppleCallback {
    void onSignInWithAppleSuccess(String code, String idToken, SignInWithAppleResult.User user);

    void onSignInWithAppleFailure(Throwable error);

    void onSignInWithAppleCancel();
}
