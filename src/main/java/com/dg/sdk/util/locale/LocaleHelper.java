/*
 * Switches the app to a language code and returns a context carrying that locale, preferring a
 * language already stored in private preferences over the one passed in. setLocale stores its
 * context in a static field first, because both the preference read and saveLanguage go through
 * that field; saveLanguage therefore does nothing until setLocale has run once. The chosen code is
 * also copied into the shared SdkState.
 */
package com.dg.sdk.util.locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import com.dg.sdk.model.SdkState;

import java.util.Locale;

public class LocaleHelper {
    private static Context context;
    public static Context setLocale(Context context, String language) {
        // Must come before getSavedLanguage, which returns null while this field is still null.
        LocaleHelper.context=context;

        String savedLanguage = getSavedLanguage();
        // A stored value always wins, so a caller passing "ko" still gets whatever saveLanguage
        // last stored.
        if(savedLanguage != null){
            language = savedLanguage;
        }
        SdkState.getInstance().language =  language;

        Configuration config = context.getResources().getConfiguration();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        Locale locale = null;
        // Codes are matched exactly and case-sensitively; "default", "en", "vi" and "id" all
        // resolve to Locale.ENGLISH, and any other code is read as a language tag, "es" giving
        // Spanish.
        switch (language) {
            case "default":
                locale = Locale.ENGLISH;
                break;
            case "en":
                locale = Locale.ENGLISH;
                break;
            case "th":
                locale = new Locale("th", "TH");
                context.createConfigurationContext(config);
                break;
            case "vi":
                locale = Locale.ENGLISH;
                break;
            case "id":
                locale = Locale.ENGLISH;
                break;
            case "ko":
                locale = Locale.KOREA;
                break;
            case "ja":
                locale = Locale.JAPAN;
                break;
            case "zh-cn":
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "zh-hk":
                locale = Locale.TRADITIONAL_CHINESE;
                break;
            case "de":
                locale = new Locale("de", "DE");
                break;
            case "fr":
                locale = Locale.FRANCE;
                break;
            default:
                locale = Locale.forLanguageTag(language);
                break;
        }
        // The JVM-wide default is changed along with the resource configuration, so
        // Locale-dependent formatting follows the same choice.
        Locale.setDefault(locale);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            config.setLocale(locale);
        }else{
            config.locale = locale;
        }

        // On API 17 and later a new context is built from the updated configuration and kept in
        // the field in place of the caller's context; older devices update the existing resources
        // in place, and the field keeps the original context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            LocaleHelper.context = context.createConfigurationContext(config);
        } else {
            context.getResources().updateConfiguration(config, metrics);
        }
        return LocaleHelper.context;
    }

    private static String getSavedLanguage() {
        if (context == null) {
            return null;
        }
        SharedPreferences preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        return preferences.getString("lang", null);
    }

    public static void saveLanguage(String lang) {
        writeLanguage(lang);
    }

    private static void writeLanguage(String language) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // commit writes synchronously, so a setLocale call made right afterwards reads the new
        // value.
        editor.putString("lang", language);
        editor.commit();
    }

}
