/*
 * Checks the device facts AndroidUtils reports. Robolectric shadows supply the GL ES version,
 * memory and installed packages, and the host's own cpuinfo file or a mocked FileReader supplies
 * the CPU name. The Go-edition test walks through which preinstalled lite apps make
 * isAndroidGoEdition true.
 */
package com.brilabex.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.FileReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedConstruction;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ActivityManager am =
        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

    /**
     * reqGlEsVersion holds the major version in the upper 16 bits and the minor version in the
     * lower 16 bits, so 0x00030002 is read back as "3.2".
     */
    private void setGlEs(int reqGlEsVersion) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = reqGlEsVersion;
        shadowOf(am).setDeviceConfigurationInfo(info);
    }

    /**
     * The flags decide whether the package counts as preinstalled; in the cases below, both
     * FLAG_SYSTEM and FLAG_UPDATED_SYSTEM_APP count.
     */
    private void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void reportsDeviceFacts() throws Exception {
        setGlEs(0x00030002);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4L << 30 is 4 GiB, or 4294967296 bytes.
        memory.totalMem = 4L << 30;
        shadowOf(am).setMemoryInfo(memory);
        install("com.google.android.apps.searchlite", ApplicationInfo.FLAG_SYSTEM);

        // Robolectric runs on the host, so the expected name is taken from the host's
        // /proc/cpuinfo in the same way: the text after the colon on the first Hardware line, or
        // Failed when there is no such line.
        List<String> cpuinfo = Files.readAllLines(Paths.get("/proc/cpuinfo"));
        String cpu = cpuinfo.stream().filter(line -> line.contains("Hardware")).findFirst()
            .map(line -> line.split(":\\s+", 2)[1]).orElse("Failed");

        assertEquals(35, AndroidUtils.GetAndroidVersion());
        assertEquals(cpu, AndroidUtils.getCpuName());
        assertEquals("3.2", AndroidUtils.getGlEsVersion(context));
        assertEquals(4L << 30, AndroidUtils.getTotalMemory(context));
        assertTrue(AndroidUtils.isAndroidGoEdition(context));
    }

    @Test
    public void goEditionNeedsPreinstalledLiteApps() {
        assertFalse("nothing installed", AndroidUtils.isAndroidGoEdition(context));

        // assistant with the updated-system-app flag counts on its own; it is removed so that the
        // next cases start from nothing.
        install("com.google.android.apps.assistant", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        assertTrue("assistant alone", AndroidUtils.isAndroidGoEdition(context));
        shadowOf(context.getPackageManager()).removePackage("com.google.android.apps.assistant");

        install("com.google.android.apps.searchlite", 0);
        assertFalse("user-installed searchlite", AndroidUtils.isAndroidGoEdition(context));

        // searchlite stays installed here without a system flag, so the gm.lite cases also show
        // that a user-installed searchlite does not tip the result.
        install("com.google.android.gm.lite", ApplicationInfo.FLAG_SYSTEM);
        assertFalse("gm.lite without youtube.mango", AndroidUtils.isAndroidGoEdition(context));
        install("com.google.android.apps.youtube.mango", ApplicationInfo.FLAG_SYSTEM);
        assertTrue("gm.lite with youtube.mango", AndroidUtils.isAndroidGoEdition(context));
    }

    @Test
    public void cpuNameComesFromTheHardwareLineWhereverItStands() {
        StringReader cpuinfo = new StringReader("processor\t: 0\nHardware\t: Qualcomm\nRevision\t: 0000\n");
        // Every FileReader built inside the try block reads from the string instead of a file,
        // through the read(char[], int, int) call that buffered readers use. getCpuName therefore
        // finds Hardware on the second line rather than the first.
        try (MockedConstruction<FileReader> file = mockConstruction(FileReader.class, (reader, creation) ->
                when(reader.read(any(char[].class), anyInt(), anyInt())).thenAnswer(call ->
                    cpuinfo.read((char[]) call.getArgument(0), call.getArgument(1), call.getArgument(2))))) {
            assertEquals("Qualcomm", AndroidUtils.getCpuName());
        }
    }
}
