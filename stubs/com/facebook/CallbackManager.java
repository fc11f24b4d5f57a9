/*
 * Stand-in for the Facebook SDK's CallbackManager (Facebook sign-in is not rebuilt). The host
 * delivers the sign-in's result Intent: RESULT_OK with "token" and "userId" extras reaches the
 * registered callback's onSuccess, RESULT_CANCELED its onCancel, anything else its onError.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {
    private FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void register(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("token") != null) {
            callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("token"), data.getStringExtra("userId"))));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            callback.onError(new FacebookException("sign-in failed"));
        }
        return true;
    }
}
