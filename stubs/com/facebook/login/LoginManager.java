/*
 * Stand-in for the Facebook SDK's LoginManager (Facebook sign-in is not rebuilt): it logs the
 * sign-in request and hands the callback to the CallbackManager, which the host's activity result
 * then drives.
 */
package com.facebook.login;

import android.app.Activity;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.i("FacebookLogin", "sign-in asked for " + permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(callback);
    }

    public void logOut() {
        Log.i("FacebookLogin", "signed out");
    }
}
