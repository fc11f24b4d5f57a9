/*
 * Serves as the callback base for every SDK operation. Each method has an empty default body, so a
 * caller overrides only the events it needs, and the others do nothing when invoked.
 */
package com.dg.sdk;

import com.dg.sdk.model.CallbackResult;
import com.dg.sdk.model.DGSDKUserModel;

public abstract class DGSDKListener {

    public void login(boolean loginResult, String messageCode, DGSDKUserModel userModel) {

    }

    public void login(boolean loginResult, String message, DGSDKUserModel userModel, boolean fromCache) {

    }

    public void loginShowUI() {

    }

    public void logout(boolean result, String message) {

    }

    public void logout(boolean result) {

    }

    /**
     * The purchase overloads carry different result details, and any left un-overridden silently
     * drop their result.
     */
    public void purchase(boolean paymentResult, String resultMessage) {

    }

    public void purchase(boolean paymentResult, int paymentState, String resultMessage) {

    }

    public void purchase(boolean paymentResult, String uid, String orderID) {

    }

    public void purchase(boolean paymentResult, String uid, String orderID, String currency) {

    }

    public void purchaseCancel() {

    }

    public void message(String message) {

    }

    public void update(DGSDKConstant.UpdateType updateState) {

    }

    public void checkUpload(boolean resultCode) {

    }

    public void fbInvite(String facebookName) {

    }

    public void fbLike(String url, String facebookPage) {

    }

    /**
     * backPressed's confirm dialog reports the pressed button here, where it is compared with
     * AlertDialog.BUTTON_NEGATIVE.
     */
    public void message(int resultCode) {

    }

    /**
     * initSDK signals completion here with true, and backPressed calls it just before exiting the
     * game.
     */
    public void message(boolean status) {
    }

    public void message(boolean type, String jsonString) {
    }

    public void message(CallbackResult result) {

    }

    public void tracker(String eventName) {
    }

    public void stats(String createdTime) {

    }

    public void loginClickLoginType(String loginType) {

    }
}
