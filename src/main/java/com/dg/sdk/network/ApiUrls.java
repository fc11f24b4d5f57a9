/*
 * Holds the server base URLs and endpoint paths as mutable static strings. Some paths are fixed
 * literals and the rest are read from ConfigReader once, when the class is first initialized.
 * buildUrl joins a base and a path by plain concatenation.
 */
package com.dg.sdk.network;

import com.dg.sdk.util.config.ConfigReader;

public class ApiUrls {

    public static String baseUrl = "https://www.sdk-server.example";
    /**
     * Starts with the same value as baseUrl; both are public and non-final, and buildUrl reads
     * whatever they hold at call time.
     */
    public static String backupBaseUrl = "https://www.sdk-server.example";

    /**
     * Captured during static initialization, so ConfigReader must be ready before ApiUrls is first
     * touched, and later config changes are not reflected.
     */
    public static String serviceConfigPath = ConfigReader.getInstance().getServiceConfigUrl();
    public static String signTokenPath = "/sdk/sign-token.api";

    public static String signInPath = ConfigReader.getInstance().getSignInUrl();
    public static String signRegisterPath = "/sdk/sign-registerApi.api";

    public static String forgetSendEmailPath = ConfigReader.getInstance().getForgetSendEmailUrl();
    public static String facebookLoginPath = ConfigReader.getInstance().getFacebookLoginUrl();
    public static String enterPath = "/sftlos/enter/go.api";
    public static String socketNamePath = "/sftlos/socket-getName.api";

    public static String fbLoginBindPath = "/sdk/sign-FBLoginBindApi.api";
    public static String googleBindPath = "/sdk/sign-googleBindSdkApi.api";
    public static String twitterBindPath = "/sdk/sign-twitterBindApi.api";
    public static String lineBindPath = "/sdk/sign-lineBindApi.api";

    public static String uploadPath = "/sdk/service-upload.api";

    public static String reportHost = ConfigReader.getInstance().getStatsUrl();
    public static String menuHost = ConfigReader.getInstance().getServiceInitUrl();

    public static String updateHost = ConfigReader.getInstance().getServiceUpdatesUrl();
    public static String payPath = ConfigReader.getInstance().getPayUrl();
    public static String receiptPath = "/pay/receipt-googleWalletNewApi.api";

    public static String adminLoginPath = "/sdk/sign-adminLoginApi.api";

    public static String feedbackHost = ConfigReader.getInstance().getServiceCustomerLastTimeUrl();
    public static String bindByEmailPath = "/sdk/sign-bindByEmail.api";

    /**
     * No separator is added, so paths must begin with "/". buildUrl(false, "/sdk/sign-token.api")
     * yields baseUrl followed directly by that path.
     */
    public static String buildUrl(boolean useBackupUrl, String pathString) {
        if (useBackupUrl) {
            return backupBaseUrl + pathString;
        } else {
            return baseUrl + pathString;
        }
    }

}
