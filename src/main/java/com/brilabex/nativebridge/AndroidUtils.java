/*
 * Static helpers that query device facts each time they are called: SDK level, the hardware name
 * from /proc/cpuinfo, the OpenGL ES version, total RAM, and a Go edition guess based on which lite
 * apps are system apps. They share no state, so each method can be called alone.
 */
package com.brilabex.nativebridge;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class AndroidUtils {
    public static int GetAndroidVersion(){
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns the text after "Hardware" on the first line of /proc/cpuinfo that has it, or "Failed"
     * when no line has it or the file cannot be read.
     */
    public static String getCpuName(){
        // The regex is a colon followed by whitespace. A split limit of 2 keeps any later colons
        // in the value, so "Hardware\t: A:B" gives "A:B".
        String divider = ":\\s+";
        String cpu_name = "Failed";
        try (FileReader fr = new FileReader("/proc/cpuinfo");
             BufferedReader br = new BufferedReader(fr)) {
            String line = "";
            // Reading stops at the hardware line; later revision or serial lines are skipped.
            while((line = br.readLine()) != null) {
                cpu_name = line;
                if (cpu_name.contains("Hardware")) break;
            }
            // This check is needed because the loop also ends at end of file, leaving the last
            // line in cpu_name.
            if (cpu_name.contains("Hardware")) {
                return cpu_name.split(divider, 2)[1];
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "Failed";
    }

    public static String getGlEsVersion(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();

        // The high 16 bits hold the major version. Only the low 4 bits are kept for the minor, so
        // 0x00030002 becomes "3.2".
        return ((info.reqGlEsVersion & 0xffff0000) >> 16) + "." + (info.reqGlEsVersion & 0xf);
    }

    public static long getTotalMemory(Context context) {
        ActivityManager mgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        mgr.getMemoryInfo(memInfo);
        // The value is in bytes.
        return memInfo.totalMem;
    }

    // Go edition devices ship the "lite" Google apps as system apps.
    public static boolean isAndroidGoEdition(Context context) {
        // The search-lite or assistant app alone is enough; otherwise the mail-lite and
        // video-mango apps must both be present. Non-short-circuit | means every check runs.
        final boolean gmLite, youtubeMango, searchLite;

        gmLite = isPreInstalledApp(context, "com.google.android.gm.lite");
        youtubeMango = isPreInstalledApp(context, "com.google.android.apps.youtube.mango");
        searchLite = isPreInstalledApp(context, "com.google.android.apps.searchlite");
        return searchLite | isPreInstalledApp(context, "com.google.android.apps.assistant") | (gmLite && youtubeMango);
    }

    private static boolean isPreInstalledApp(Context context, String packageName) {
        boolean result = false;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo appInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (appInfo != null) {
                // A system app later updated through the store sets FLAG_UPDATED_SYSTEM_APP
                // instead, so either flag counts as preinstalled.
                result = ((appInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0);
            }
        } catch (PackageManager.NameNotFoundException e) { /* not installed */ }
        return result;
    }

}
