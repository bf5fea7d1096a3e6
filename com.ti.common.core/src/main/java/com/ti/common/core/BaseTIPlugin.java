/*
 * Gives TI plug-in activators shared status creation, logging and preferences, all keyed by the
 * bundle's symbolic name. The doLog overloads funnel into one another: a Throwable becomes an
 * ERROR status carrying its message, and that status is written to the plug-in log.
 * setDSEnvironmentVariable is static and separate: it derives a path from the install location.
 */
package com.ti.common.core;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * Shared base of the TI plug-in activators: status creation, logging and preferences.
 */
public abstract class BaseTIPlugin extends Plugin {

    public static final String DEBUG_SERVER_ROOT = "DEBUGSERVER_ROOT"; //$NON-NLS-1$

    /**
     * Publishes the DebugServer directory, {@code <install>/../ccs_base/DebugServer}, as the
     * system property DEBUGSERVER_ROOT and returns it.
     */
    public static String setDSEnvironmentVariable() {
        IPath installDir = Path.fromOSString(Platform.getInstallLocation().getURL().getPath());
        // For an install at /opt/ccs/eclipse this names /opt/ccs/eclipse/../ccs_base/DebugServer,
        // the ccs_base directory beside the install.
        String debugServerDir = installDir.append("../ccs_base/DebugServer").toOSString(); //$NON-NLS-1$
        System.setProperty(DEBUG_SERVER_ROOT, debugServerDir);
        return debugServerDir;
    }

    protected IStatus doCreateStatus(int severity, int code, String msg, Throwable t) {
        return new Status(severity, getBundle().getSymbolicName(), code, msg, t);
    }

    protected void doLog(IStatus status) {
        getLog().log(status);
    }

    protected void doLog(Throwable t) {
        // The throwable's own message becomes the status text.
        doLog(t.getMessage(), t);
    }

    protected void doLog(String message, Throwable t) {
        // Logged throwables always get ERROR severity and status code IStatus.OK (0).
        doLog(doCreateStatus(IStatus.ERROR, IStatus.OK, message, t));
    }

    /**
     * The plug-in's instance-scope preferences.
     */
    public IEclipsePreferences getPreferences() {
        // The node name matches the plug-in id used in created statuses.
        return InstanceScope.INSTANCE.getNode(getBundle().getSymbolicName());
    }
}
