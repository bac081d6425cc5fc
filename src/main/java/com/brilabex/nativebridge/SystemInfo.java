package com.brilabex.nativebridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebSettings;

import java.util.Locale;

/**
 * Static helpers that read the current locale, font scale, telephony country and WebView user
 * agent on each call, with fallbacks when a source is missing.
 */
public class SystemInfo {

    public static float getFontScale(Context context){
        return  context.getResources().getConfiguration().fontScale;
    }

    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        if (null == locale) {
            return "";
        }

        String sysLang = locale.toString();
        // "zh_TW" or "zh_HK" give "zh-hk", and any other Chinese locale, such as "zh_CN" or
        // "zh_MO", gives "zh-cn". Other languages return just the language code, so "en_US" gives
        // "en".
        if (sysLang.contains("zh_") || sysLang.equals("zh")) {
            if (sysLang.contains("zh_TW") || sysLang.contains("zh_HK")) {
                return "zh-hk";
            }
            return "zh-cn";
        } else {
            return Locale.getDefault().getLanguage();
        }
    }

    public static String getSettingCountryCode() {
        // Empty when the default locale has no region.
        return Locale.getDefault().getCountry().trim();
    }

    public static String getSimCountryCode(Context context) {
        // The SIM country is tried first, then the network country. The result is null when there
        // is no telephony service and may be empty when both sources are empty.
        String cc = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            cc = tm.getSimCountryIso();
            if (TextUtils.isEmpty(cc)) {
                cc = tm.getNetworkCountryIso();
                if (!TextUtils.isEmpty(cc)) {
                    cc = cc.trim();
                }
            } else {
                cc = cc.trim();
            }
        }
        return cc;
    }

    public static String getStoreCountryCode() {
        return "";
    }

    @SuppressLint("NewApi")
    public static String getUserAgent(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception ignore) {
            return "unknown";
        }
    }

}
