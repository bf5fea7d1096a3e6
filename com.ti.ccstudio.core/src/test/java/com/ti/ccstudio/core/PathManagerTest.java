/*
 * Checks how PathManager derives its directories from the host's install area and how its disk
 * probes and preferences interact. The install area is target/host/ccs/eclipse, and the product
 * directory is its parent, target/host/ccs; the other directories hang off that. Tests that create
 * files remove them in finally, because the singleton and the host directory are shared by every
 * test class in the JVM.
 */
package com.ti.ccstudio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ti.common.core.BaseTIPlugin;
import com.ti.common.core.ICommonTypes.DeviceFamily;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class PathManagerTest {

    /**
     * Absolute form of target/host, matching the areas EquinoxRunner configures.
     */
    private static final IPath ROOT = Path.fromOSString(new File(EquinoxRunner.HOST_DIR).getAbsolutePath());
    private static final IPath PRODUCT = ROOT.append("ccs");
    private static final IPath DEBUG_SERVER = PRODUCT.append("ccs_base/DebugServer");

    private final PathManager pm = PathManager.INSTANCE;

    @Test
    public void layoutFollowsInstallArea() {
        // Only the returned string is checked: it must be the OS form of the DebugServer path.
        assertEquals(DEBUG_SERVER.toOSString(), BaseTIPlugin.setDSEnvironmentVariable());
        assertEquals(DEBUG_SERVER, pm.getDebugServerDir());
        assertEquals(PRODUCT.append("ccs_base"), pm.getCCSBaseDir());
        assertEquals(PRODUCT, pm.getProductDir());
        assertEquals(PRODUCT.append("tools/compiler"), pm.getCodegenDir());
        assertEquals(PRODUCT.append("utils"), pm.getUtilsDir());
        // System setup and OS drivers both resolve to DebugServer/bin.
        assertEquals(DEBUG_SERVER.append("bin"), pm.getSystemSetupDir());
        assertEquals(DEBUG_SERVER.append("bin"), pm.getOSDriversDir());
        assertEquals(PRODUCT.append("tools/node/node"), pm.getNodeToolPath());
        assertEquals(Path.fromOSString(System.getProperty("user.home")), pm.getUserHomeDir());
        // Null is expected in this host; the registry lookup is exercised only in the win32 run.
        assertNull(pm.findCCStudio3InstallDir());
    }

    @Test
    public void targetDatabaseIsCommonTargetdbWhenPresent() {
        File common = PRODUCT.append("ccs_base/common/targetdb").toFile();
        // With no ccs_base/common/targetdb on disk the database falls back to
        // DebugServer/drivers/TargetDB. Creating the directory changes the answer, so the lookup
        // checks the disk on each call.
        assertEquals(DEBUG_SERVER.append("drivers/TargetDB"), pm.getSystemSetupDatabaseDir());
        assertTrue(common.mkdirs());
        try {
            assertEquals(PRODUCT.append("ccs_base/common/targetdb"), pm.getSystemSetupDatabaseDir());
        }
        finally {
            // Removes only the targetdb leaf; the common parent made by mkdirs stays for the rest
            // of the JVM.
            common.delete();
        }
    }

    @Test
    public void osDriverPathFromDiskOrPreference() throws Exception {
        File driver = DEBUG_SERVER.append("bin/libLinuxDriver.so").toFile();
        String key = PathManager.composeOSDriverPreferenceKey(DeviceFamily.TMS470);
        // null and UNKNOWN give null. A known family with neither a driver file nor a preference
        // gives the empty string.
        assertNull(pm.getOSDriverPath(null));
        assertNull(pm.getOSDriverPath(DeviceFamily.UNKNOWN));
        assertEquals("", pm.getOSDriverPath(DeviceFamily.TMS470));
        driver.getParentFile().mkdirs();
        assertTrue(driver.createNewFile());
        try {
            // Once the file exists on disk, its path is returned.
            assertEquals(driver.getPath(), pm.getOSDriverPath(DeviceFamily.TMS470));

            // A path that differs from the on-disk default is stored in the plug-in's preferences
            // under the composed key, and from then on wins over the file.
            pm.setOSDriverPath(DeviceFamily.TMS470, "/opt/other.so");
            assertEquals("/opt/other.so", Platform.getPreferencesService().getString(CCStudioPlugin.PLUGIN_ID, key, null, null));
            assertEquals("/opt/other.so", pm.getOSDriverPath(DeviceFamily.TMS470));
            // Setting the path back to the on-disk default removes the key instead of storing it.
            pm.setOSDriverPath(DeviceFamily.TMS470, driver.getPath());
            assertNull(CCStudioPlugin.getDefault().getPreferences().get(key, null));

            pm.setOSDriverPath(DeviceFamily.TMS470, "/opt/other.so");
            // null also clears the preference, so the lookup falls back to the file.
            pm.setOSDriverPath(DeviceFamily.TMS470, null);
            assertEquals(driver.getPath(), pm.getOSDriverPath(DeviceFamily.TMS470));
        }
        finally {
            driver.delete();
        }
    }

    @Test
    public void pathConversion() {
        IPath ref = new Path("/ref/dir");
        // Paths under the product directory convert to relative form and back; relative ones
        // resolve against the product directory.
        assertEquals("tools/compiler", pm.toRelative(PRODUCT.append("tools/compiler").toString()));
        assertEquals(PRODUCT.append("tools/compiler").toString(), pm.toAbsolute("tools/compiler"));
        // Static forms: a path outside the reference stays absolute, an already relative one is
        // returned unchanged, and empty and null pass through as they are.
        assertEquals("a/b", PathManager.toRelative("/ref/dir/a/b", ref));
        assertEquals("/elsewhere/a", PathManager.toRelative("/elsewhere/a", ref));
        assertEquals("a/b", PathManager.toRelative("a/b", ref));
        assertEquals("", PathManager.toRelative("", ref));
        assertNull(PathManager.toRelative(null, ref));
        assertEquals("/ref/dir/a/b", PathManager.toAbsolute("a/b", ref));
        assertEquals("/elsewhere/a", PathManager.toAbsolute("/elsewhere/a", ref));
        assertEquals("", PathManager.toAbsolute("", ref));
        assertNull(PathManager.toAbsolute(null, ref));
    }

    @Test
    public void osDriverPreferenceKeys() {
        // The key has the form OSDriverPreferences.<family>.path, and a key without the
        // OSDriverPreferences. part is rejected.
        assertEquals("OSDriverPreferences.TMS470.path", PathManager.composeOSDriverPreferenceKey(DeviceFamily.TMS470));
        assertTrue(PathManager.isOSDriverPreference(PathManager.composeOSDriverPreferenceKey(DeviceFamily.TMS470)));
        assertFalse(PathManager.isOSDriverPreference("TMS470.path"));
    }
}
