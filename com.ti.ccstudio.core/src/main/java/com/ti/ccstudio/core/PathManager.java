/*
 * Works out the product's directory layout once, when INSTANCE is built, starting from the debug
 * server directory and applying the "ccs.installImageDir" and "ccs.targetDBDir" system property
 * overrides. Getters return the cached paths, and a few resolve on demand, such as the target
 * database directory, the node executable and the user home. OS driver paths are read from plugin
 * preferences and fall back to a per-platform driver file found on disk. The setter stores a value
 * only when it differs from that disk default. toRelative and toAbsolute convert between absolute
 * paths and paths relative to the product directory.
 */
package com.ti.ccstudio.core;

import com.ti.common.core.BaseTIPlugin;
import com.ti.common.core.ICommonTypes.DeviceFamily;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;

/**
 * Represents a central repository for paths used to resolve relative paths. This class is
 * implemented as a singleton exposed through the public {@code INSTANCE}.
 */
// Implementation note: Hardcoded non-platform specific paths must NOT have
// leading separator(s). The class provides a public method toAbsolute() for
// translating relative paths into absolute ones and toRelative() for inverse.
//
public class PathManager {

    //
    // Public
    //

    public static final PathManager INSTANCE = new PathManager();

    //
    // Private
    //

    private final static String EMPTY_STRING = ""; //$NON-NLS-1$

    /**
     * Maps a family id to a driver file name. Only "TMS470" has an entry, so every other family
     * gets an empty string from findDefaultOSDriverPath.
     */
    private final static Map<String, String> ISA_FAMILY_IDS_TO_OS_DRIVER_NAMES__WIN32 = new HashMap<String, String>();
    static {
        ISA_FAMILY_IDS_TO_OS_DRIVER_NAMES__WIN32.put("TMS470", "LinuxDriver.dll");
    }
    private final static Map<String, String> ISA_FAMILY_IDS_TO_OS_DRIVER_NAMES__LINUX = new HashMap<String, String>();
    static {
        ISA_FAMILY_IDS_TO_OS_DRIVER_NAMES__LINUX.put("TMS470", "libLinuxDriver.so");
    }

    /**
     * Searched by getOSDriverPath; writes go through the plugin's own preferences in
     * setOSDriverPath.
     */
    private final static IPreferencesService preferences;

    static {
        preferences = Platform.getPreferencesService();
    }

    /**
     * Drains a child process's output on its own thread so the process cannot stall on a full pipe
     * while the caller waits for it to exit.
     */
    private static class StreamReader extends Thread {
        private InputStream is;
        private StringWriter sw;

        public StreamReader(InputStream is) {
            this.is = is;
            sw = new StringWriter();
        }

        @Override
        public void run() {
            // A read error ends the loop silently, and getResult then returns whatever was read up
            // to that point.
            try {
                int c = is.read();
                while (c != -1) {
                    sw.write(c);
                    c = is.read();
                }
            } catch (IOException e) {
            }
        }

        public String getResult() {
            return sw.toString();
        }
    }

    private IPath ccsInstallLocation;
    private IPath ccsBaseDirLocation;
    private IPath codegenDir;
    private IPath utilsDir;
    private IPath debugServerDir;
    private IPath systemSetupDir;
    private IPath targetDBDir;
    private IPath osDriversDir;
    // CCS 3.x installation location found through the registry.
    private IPath ccs3xInstallLocation;

    /**
     * Runs once, while the class is being initialized, because INSTANCE is built in a static
     * field.
     */
    private PathManager() {
        debugServerDir = new Path(BaseTIPlugin.setDSEnvironmentVariable());
        // Each value is the previous one minus its last segment; for example,
        // /opt/ccs/ccs_base/DebugServer gives /opt/ccs/ccs_base, which in turn gives /opt/ccs.
        ccsBaseDirLocation = debugServerDir.removeLastSegments(1).removeTrailingSeparator();
        ccsInstallLocation = ccsBaseDirLocation.removeLastSegments(1).removeTrailingSeparator();

        // A blank or whitespace-only override is ignored, and the derived location is kept.
        String ccsInstallLocation_override = System.getProperty("ccs.installImageDir");
        if (ccsInstallLocation_override != null && ccsInstallLocation_override.trim().length() != 0) {
            ccsInstallLocation = Path.fromOSString(ccsInstallLocation_override).removeTrailingSeparator();
        }

        // These two are derived after the override, so they follow it. The debug-server-based
        // directories below do not.
        codegenDir = ccsInstallLocation.append("tools/compiler");
        utilsDir = ccsInstallLocation.append("utils");

        // When this property is unset, targetDBDir stays null and getSystemSetupDatabaseDir
        // searches the disk instead.
        String targetDBDir_override = System.getProperty("ccs.targetDBDir");
        if (targetDBDir_override != null && targetDBDir_override.trim().length() != 0) {
            targetDBDir = Path.fromOSString(targetDBDir_override).removeTrailingSeparator();
        }

        IPath debugServerBinDir = debugServerDir.append("bin");
        systemSetupDir = debugServerBinDir;
        osDriversDir = debugServerBinDir;
    }

    /**
     * Has no body. A call only makes sure the class has been initialized and INSTANCE built.
     */
    public void initialize() {
    };

    /**
     * Corresponds to the product installation directory.
     */
    public IPath getProductDir() {
        return ccsInstallLocation;
    }

    /**
     * Corresponds to the base directory of Code Composer Studio.
     */
    public IPath getCCSBaseDir() {
        return ccsBaseDirLocation;
    }

    public IPath getDebugServerDir() {
        return debugServerDir;
    }

    public IPath getSystemSetupDir() {
        return systemSetupDir;
    }

    /**
     * Tries the "common/targetdb" directory two levels above the bin directory first. If that is
     * not an existing directory, it returns the "drivers/TargetDB" path without checking that it
     * exists.
     */
    public IPath getSystemSetupDatabaseDir() {
        if (targetDBDir != null) {
            return targetDBDir;
        }
        else {
            IPath targetDbPath = getSystemSetupDir().append("../../common/targetdb");
            if (!targetDbPath.toFile().isDirectory()) {
                targetDbPath = getSystemSetupDir().append("../drivers/TargetDB");
            }
            return targetDbPath;
        }
    }

    public IPath getCodegenDir() {
        return codegenDir;
    }

    public IPath getUtilsDir() {
        return utilsDir;
    }

    /**
     * The file name depends on Platform.getOS(): "node.exe" on win32 and "node" everywhere else.
     */
    public IPath getNodeToolPath() {
        IPath nodeToolDir = getProductDir().append("tools/node");
        if ("win32".equals(Platform.getOS())) {
            return nodeToolDir.append("node.exe");
        }
        else {
            return nodeToolDir.append("node");
        }
    }

    public IPath getOSDriversDir() {
        return osDriversDir;
    }

    /**
     * Returns null when the "user.home" property is missing.
     */
    public IPath getUserHomeDir() {
        String userHome = System.getProperty("user.home");
        if (userHome == null) {
            return null;
        }
        return Path.fromOSString(userHome);
    }

    /**
     * This method uses the Windows Registry to find the Code Composer Studio 3.x installation
     * location, based on the registered path of cc_app.exe.
     */
    public IPath findCCStudio3InstallDir() {
        // Returns null on every platform except win32, because the lookup shells out to reg.exe.
        if (!"win32".equals(Platform.getOS())) {
            return null;
        }

        // Path.EMPTY is stored before the lookup, so a failed or unmatched query is never
        // repeated, and later calls get the empty path rather than null.
        if (ccs3xInstallLocation == null) {
            ccs3xInstallLocation = Path.EMPTY;

            String command = "reg query \"HKCR\\CLSID\\{DE4FA3E7-B47F-11D1-B009-0040055C1953}\\LocalServer32\" /ve";

            try {
                Process proc = Runtime.getRuntime().exec(command);
                StreamReader sr = new StreamReader(proc.getInputStream());
                sr.start();
                // waitFor and then join make sure the reader has finished before its text is read.
                proc.waitFor();
                sr.join();
                String result = sr.getResult();
                // Takes everything after the first "REG_SZ" marker, trimmed. If there is no
                // marker, the value is empty and fails the check below.
                int i = result.indexOf("REG_SZ");
                String value;
                if (i != -1) {
                    value = result.substring(i + "REG_SZ".length()).trim();
                }
                else {
                    value = EMPTY_STRING;
                }

                if (value.endsWith("cc_app.exe")) {
                    File file = new File(value);
                    IPath path = Path.fromOSString(file.getAbsolutePath());
                    // For a value such as C:\CCStudio_v3.3\cc\bin\cc_app.exe, dropping the last
                    // three segments leaves C:\CCStudio_v3.3.
                    path = path.removeLastSegments(3);

                    if (path.isAbsolute()) {
                        ccs3xInstallLocation = path;
                    }
                }
            }
            catch (Exception e) {
            }
        }

        return ccs3xInstallLocation;
    }

    public String getOSDriverPath(DeviceFamily family) {
        if (family == null || family == DeviceFamily.UNKNOWN) {
            return null;
        }
        // A null default here means "no preference set", and only then is the disk default looked
        // up. A stored empty string is returned as it is.
        String path = preferences.getString(CCStudioPlugin.PLUGIN_ID, composeOSDriverPreferenceKey(family), null, null);
        if (path == null) {
            path = findDefaultOSDriverPath(family);
        }
        return path;
    }

    public void setOSDriverPath(DeviceFamily family, String path) {
        // A null path, or one equal to the disk default, removes the key, so the preference keeps
        // following the default.
        if (path != null && !path.equals(findDefaultOSDriverPath(family))) {
            CCStudioPlugin.getDefault().getPreferences().put(composeOSDriverPreferenceKey(family), path);
        }
        else {
            CCStudioPlugin.getDefault().getPreferences().remove(composeOSDriverPreferenceKey(family));
        }
    }

    /**
     * Returns the default path found on disk for the specified OS driver of the given ISA family on
     * the current platform. Returns an empty string if no driver is found, and null on unsupported
     * platforms. This value is used to compute the default values for OS driver preferences.
     */
    private String findDefaultOSDriverPath(DeviceFamily family) {
        // Only win32 and linux have a table. Other platforms fall through and get null.
        Map<String, String> lookupTable = null;
        if ("win32".equals(Platform.getOS())) {
            lookupTable = ISA_FAMILY_IDS_TO_OS_DRIVER_NAMES__WIN32;
        }
        else if ("linux".equals(Platform.getOS())) {
            lookupTable = ISA_FAMILY_IDS_TO_OS_DRIVER_NAMES__LINUX;
        }
        if (lookupTable != null) {
            String driverName = lookupTable.get(family.id());
            if (driverName == null) {
                return EMPTY_STRING;
            }
            // The driver must be an existing regular file in the OS drivers directory; otherwise
            // the result is an empty string.
            File file = new File(getOSDriversDir().append(driverName).toString());
            if (!file.isFile()) {
                return EMPTY_STRING;
            }
            return Path.fromOSString(file.getPath()).toString();
        }
        return null;
    }

    public String toRelative(String pathString) {
        return toRelative(pathString, getProductDir());
    }

    /**
     * Relative or empty input is returned normalized but not otherwise changed.
     */
    public static String toRelative(String pathString, IPath referenceDir) {
        if (pathString == null) {
            return null;
        }
        IPath path = new Path(pathString);
        if (!path.isAbsolute() || path.isEmpty()) {
            return path.toString();
        }
        URI valueURI = path.toFile().toURI();
        URI referenceDirURI = referenceDir.toFile().toURI();
        // For example, /opt/ccs/tools/x against /opt/ccs gives "tools/x". When the reference is
        // not a prefix, relativize returns the URI unchanged, so the absolute path comes back.
        return referenceDirURI.relativize(valueURI).getPath();
    }

    public String toAbsolute(String pathString) {
        return toAbsolute(pathString, getProductDir());
    }

    public static String toAbsolute(String pathString, IPath referenceDir) {
        if (pathString == null) {
            return null;
        }
        IPath path = new Path(pathString);
        // Absolute or empty input is returned as it is. A relative path such as "tools/x" against
        // /opt/ccs becomes /opt/ccs/tools/x.
        if (path.isAbsolute() || path.isEmpty()) {
            return path.toString();
        }
        return referenceDir.append(path).toString();
    }

    public static String composeOSDriverPreferenceKey(DeviceFamily family) {
        // For family id "TMS470" this gives "OSDriverPreferences.TMS470.path", which
        // isOSDriverPreference recognizes by its prefix.
        return MessageFormat.format("OSDriverPreferences.{0}.path", family.id());
    }

    public static boolean isOSDriverPreference(String preferenceKey) {
        return preferenceKey.startsWith("OSDriverPreferences.");
    }

}
