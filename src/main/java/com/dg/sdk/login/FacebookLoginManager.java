/*
 * Drives a Facebook sign-in through one shared manager instance. login asks for the public_profile
 * and email read permissions and registers a callback, and the host activity must then forward its
 * activity result to handleActivityResult so the Facebook SDK can deliver it. On success the
 * access token and user id go to the SDK server as a bind request or an auth request, picked by
 * SdkState's isBinding flag. A loading overlay covers the activity until the server answers. Each
 * server listener dismisses it on the UI thread and shows the error text on failure, and reports
 * to the caller's listener in its own way.
 */
package com.dg.sdk.login;

import android.app.Activity;
import android.content.Intent;

import com.dg.sdk.DGSDKListener;
import com.dg.sdk.model.DGSDKUserModel;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.login.request.FacebookAuthRequest;
import com.dg.sdk.login.request.FacebookLoginRequest;
import com.dg.sdk.util.PrefsStore;
import com.dg.sdk.util.loading.LoadingOverlay;
import com.dg.sdk.util.message.MessageHelper;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FacebookLoginManager {

    private static FacebookLoginManager instance;
    /**
     * Created anew by every login call and set to null after the first forwarded result, so
     * activity results that arrive with no login pending are ignored.
     */
    private CallbackManager callbackManager;

    private FacebookLoginManager() {}

    /**
     * Lazily creates the single instance; synchronized so two threads racing on the first call
     * cannot each build one.
     */
    public static synchronized FacebookLoginManager getInstance() {
        if (instance == null) {
            instance = new FacebookLoginManager();
        }
        return instance;
    }

    public void logout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Call this from the host activity's onActivityResult after login. It hands the result to the
     * pending callback once and then drops the manager, so a second result cannot reach the same
     * callback.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            callbackManager = null;
        }
    }

    public void login(final Activity context, final DGSDKListener loginListener) {
        // A fresh manager per attempt. Registering the callback after the login call still comes
        // before delivery, because the result only returns later through handleActivityResult.
        callbackManager = CallbackManager.Factory.create();
        List<String> permissionNeeds = Arrays.asList("public_profile", "email");
        LoginManager.getInstance().logInWithReadPermissions(context, permissionNeeds);

        LoginManager.getInstance().registerCallback(callbackManager,
                new LoginCallback(context, loginListener));
    }

    /**
     * Keeps the activity and the caller's listener so the nested server listeners and runnables
     * can reach them.
     */
    class LoginCallback implements FacebookCallback<LoginResult> {
        final Activity activity;
        final DGSDKListener listener;

        LoginCallback(Activity context, DGSDKListener loginCallback) {
            this.activity = context;
            this.listener = loginCallback;
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            String token = loginResult.getAccessToken().getToken();
            String userId = loginResult.getAccessToken().getUserId();

            // The overlay is shown only here, on the UI thread, before the server request.
            // Whichever server listener answers dismisses it.
            activity.runOnUiThread(new LoginSuccessRunnable(this));

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("userId", userId);
            params.put("token", token);

            // When binding, a FacebookLoginRequest is answered by ServerLoginListener; otherwise a
            // FacebookAuthRequest is answered by LocalLoginListener. Both receive the same userId
            // and token map.
            if (SdkState.getInstance().isBinding) {
                FacebookLoginRequest fbRequest = new FacebookLoginRequest();
                fbRequest.send(activity, params, new ServerLoginListener(this));

            } else {
                FacebookAuthRequest authRequest = new FacebookAuthRequest();
                authRequest.send(activity, params, new LocalLoginListener(this));
            }

        }

        class LoginSuccessRunnable implements Runnable {
            final LoginCallback loginCallback;

            LoginSuccessRunnable(LoginCallback loginCallback) {
                this.loginCallback = loginCallback;
            }

            @Override
            public void run() {
                LoadingOverlay.show(loginCallback.activity);
            }
        }

        /**
         * A cancelled login gives the caller's listener no callback at all; no overlay was shown,
         * so nothing needs undoing.
         */
        @Override
        public void onCancel() {
        }

        /**
         * The failure reaches the caller through the four-argument login with the exception
         * message, a null user and a false last flag.
         */
        @Override
        public void onError(FacebookException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.login(false, e.getMessage(), null, false);
            }
        }

        /**
         * Passes the auth outcome straight through to the caller's four-argument login, with false
         * as the last argument.
         */
        class LocalLoginListener extends DGSDKListener {
            final LoginCallback loginCallback;

            LocalLoginListener(LoginCallback loginCallback) {
                this.loginCallback = loginCallback;
            }

            @Override
            public void login(boolean success, String errorMsg, DGSDKUserModel userModel) {
                super.login(success, errorMsg, userModel);

                if (loginCallback.listener != null) {
                    loginCallback.listener.login(success, errorMsg, userModel, false);
                }

                // Queued after the caller is told, so the overlay closes and any error shows on
                // the UI thread afterwards.
                loginCallback.activity.runOnUiThread(new LocalLoginDoneRunnable(this, success, errorMsg));
            }

            class LocalLoginDoneRunnable implements Runnable {
                final LocalLoginListener localLoginListener;
                final boolean success;
                final String errorMsg;

                LocalLoginDoneRunnable(LocalLoginListener localLoginListener, boolean success, String errorMsg) {
                    this.localLoginListener = localLoginListener;
                    this.success = success;
                    this.errorMsg = errorMsg;
                }

                @Override
                public void run() {
                    LoadingOverlay.dismiss();
                    if (!this.success) {
                        MessageHelper.showMessage(localLoginListener.loginCallback.activity, this.errorMsg);
                    }
                }
            }
        }

        /**
         * On success, stores the returned user as the current SDK user and persists it. The caller
         * gets message(true) or message(false) rather than a login callback.
         */
        class ServerLoginListener extends DGSDKListener {
            final LoginCallback loginCallback;

            ServerLoginListener(LoginCallback loginCallback) {
                this.loginCallback = loginCallback;
            }

            @Override
            public void login(boolean success, String errorMsg, DGSDKUserModel userModel) {
                super.login(success, errorMsg, userModel);

                // Dismissal is only queued here. It runs on the UI thread, possibly after the
                // state updates below.
                loginCallback.activity.runOnUiThread(new ServerLoginDoneRunnable(this, success, errorMsg));

                if (success) {
                    // Set before saving, so the in-memory user stays current even if persisting
                    // fails.
                    SdkState.getInstance().currentUser = userModel;

                    // A save failure is only printed; the caller is still told the outcome is
                    // true.
                    try {
                        PrefsStore.saveUser(loginCallback.activity, userModel);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (loginCallback.listener != null) {
                        loginCallback.listener.message(true);
                    }

                } else if (loginCallback.listener != null) {
                    loginCallback.listener.message(false);
                }
            }

            class ServerLoginDoneRunnable implements Runnable {
                final ServerLoginListener serverLoginListener;
                final boolean success;
                final String errorMsg;

                ServerLoginDoneRunnable(ServerLoginListener serverLoginListener, boolean success, String errorMsg) {
                    this.serverLoginListener = serverLoginListener;
                    this.success = success;
                    this.errorMsg = errorMsg;
                }

                @Override
                public void run() {
                    LoadingOverlay.dismiss();

                    if (!this.success) {
                        MessageHelper.showMessage(serverLoginListener.loginCallback.activity, this.errorMsg);
                    }
                }
            }
        }
    }
}
