/*
 * Checks SystemInfo's locale, font scale, telephony and user-agent values with Robolectric,
 * including the mapping of Chinese locales and the order in which the SIM and network country
 * codes are tried.
 */
package com.brilabex.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The default Locale is JVM-wide, so it is saved here and restored after each test to keep
     * later tests on the original locale.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Test
    public void reportsLocaleAndSystemFacts() {
        RuntimeEnvironment.setFontScale(1.5f);
        Locale.setDefault(new Locale("fr", "CA"));
        shadowOf(telephony()).setSimCountryIso("gb");

        assertEquals(1.5f, SystemInfo.getFontScale(context), 0f);
        assertEquals("fr", SystemInfo.getLanguage());
        assertEquals("CA", SystemInfo.getSettingCountryCode());
        assertEquals("gb", SystemInfo.getSimCountryCode(context));
        assertEquals("", SystemInfo.getStoreCountryCode());
        String agent = SystemInfo.getUserAgent(context);
        // The user agent is the WebView default for this context.
        assertEquals(WebSettings.getDefaultUserAgent(context), agent);
        assertFalse(agent.isEmpty());
    }

    @Test
    public void chineseLocalesMapToHongKongOrMainland() {
        // Traditional Chinese is zh_TW and, like zh_HK, maps to zh-hk; simplified Chinese, zh_CN,
        // maps to zh-cn.
        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        assertEquals("zh-hk", SystemInfo.getLanguage());
        Locale.setDefault(new Locale("zh", "HK"));
        assertEquals("zh-hk", SystemInfo.getLanguage());
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertEquals("zh-cn", SystemInfo.getLanguage());
    }

    @Test
    public void simCountryWinsAndNetworkCountryIsTheFallback() {
        // Surrounding spaces are trimmed, and a SIM country wins over the network one. An empty
        // SIM code falls back to the network code, and with both codes empty the result is empty.
        shadowOf(telephony()).setSimCountryIso(" de ");
        shadowOf(telephony()).setNetworkCountryIso("fr");
        assertEquals("de", SystemInfo.getSimCountryCode(context));

        shadowOf(telephony()).setSimCountryIso("");
        shadowOf(telephony()).setNetworkCountryIso(" fr ");
        assertEquals("fr", SystemInfo.getSimCountryCode(context));

        shadowOf(telephony()).setNetworkCountryIso("");
        assertEquals("", SystemInfo.getSimCountryCode(context));
    }
}
