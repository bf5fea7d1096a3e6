/*
 * Checks the Windows-only lookups: the CCStudio 3 directory read through the reg command, and the
 * install overrides that move the product and target database directories while ccs_base stays
 * under the install area.
 */
package com.ti.ccstudio.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Runs in the host started as on Windows, with the stand-in reg command first on PATH and the
 * install overrides set (the surefire execution "win32").
 */
@RunWith(EquinoxRunner.class)
public class Win32PathManagerTest {

    @Test
    public void ccStudio3InstallDirComesFromTheRegistry() throws Exception {
        File ccs3 = new File("target/ccs3").getAbsoluteFile();
        // REG_STUB_FILE names the file the reg command answers from. The stored value is an
        // executable path, and the expected directory is that value with cc/bin/cc_app.exe
        // removed, e.g. target/ccs3/cc/bin/cc_app.exe gives target/ccs3.
        Files.writeString(new File(System.getenv("REG_STUB_FILE")).toPath(),
                "HKCR\\CLSID\\{DE4FA3E7-B47F-11D1-B009-0040055C1953}\\LocalServer32=" + ccs3 + "/cc/bin/cc_app.exe\n");
        assertEquals("win32", Platform.getOS());
        assertEquals(Path.fromOSString(ccs3.getPath()), PathManager.INSTANCE.findCCStudio3InstallDir());
    }

    @Test
    public void overridesMoveProductAndTargetDatabase() {
        PathManager pm = PathManager.INSTANCE;
        assertEquals(new Path("/opt/image"), pm.getProductDir());
        assertEquals(new Path("/opt/image/tools/compiler"), pm.getCodegenDir());
        assertEquals(new Path("/opt/image/utils"), pm.getUtilsDir());
        assertEquals(new Path("/opt/targetdb"), pm.getSystemSetupDatabaseDir());
        // ccs_base is not moved by the overrides and stays under the host's install area.
        assertEquals(Path.fromOSString(new File(EquinoxRunner.HOST_DIR, "ccs/ccs_base").getAbsolutePath()), pm.getCCSBaseDir());
    }
}
