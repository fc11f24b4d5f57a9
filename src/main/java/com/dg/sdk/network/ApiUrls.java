package com.dg.sdk.network;

import com.dg.sdk.util.config.ConfigReader;

public class ApiUrls {

    public static String baseUrl = "https://www.sdk-server.example";
    public static String backupBaseUrl = "https://www.sdk-server.example";

    public static String hostOne = ConfigReader.getInstance().getServiceConfigUrl();
    public static String pathOne = "/sdk/sign-token.api";

    public static String hostTwo = ConfigReader.getInstance().getSignInUrl();
    public static String pathTwo = "/sdk/sign-registerApi.api";

    public static String hostThree = ConfigReader.getInstance().getForgetSendEmailUrl();
    public static String hostFour = ConfigReader.getInstance().getServiceHostUrl();
    public static String pathFour = "/sftlos/enter/go.api";
    public static String socketNamePath = "/sftlos/socket-getName.api";

    public static String fbLoginBindPath = "/sdk/sign-FBLoginBindApi.api";
    public static String googleBindPath = "/sdk/sign-googleBindSdkApi.api";
    public static String twitterBindPath = "/sdk/sign-twitterBindApi.api";
    public static String lineBindPath = "/sdk/sign-lineBindApi.api";

    public static String uploadPath = "/sdk/service-upload.api";

    public static String hostFive = ConfigReader.getInstance().getStatsUrl();
    public static String hostSix = ConfigReader.getInstance().getServiceInitUrl();

    public static String hostSeven = ConfigReader.getInstance().getServiceUpdatesUrl();
    public static String hostEight = ConfigReader.getInstance().getPayUrl();
    public static String receiptPath = "/pay/receipt-googleWalletNewApi.api";

    public static String adminLoginPath = "/sdk/sign-adminLoginApi.api";

    public static String hostNine = ConfigReader.getInstance().getServiceCustomerLastTimeUrl();
    public static String bindByEmailPath = "/sdk/sign-bindByEmail.api";

    public static String buildUrl(boolean useBackupUrl, String pathString) {
        if (useBackupUrl) {
            return backupBaseUrl + pathString;
        } else {
            return baseUrl + pathString;
        }
    }

}
