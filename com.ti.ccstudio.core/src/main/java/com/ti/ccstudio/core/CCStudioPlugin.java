/*
 * Plugin activator that keeps its running instance in a static field from singletonInit until
 * singletonDispose, and sends every static status and logging helper through that instance. On
 * start it installs the log filters and then publishes the development, test and clean mode flags
 * as "ccs.*" system properties. The static helpers dereference getDefault() directly, so calling
 * them before init or after dispose throws NullPointerException.
 */
package com.ti.ccstudio.core;

import com.ti.ccstudio.core.internal.LogFilterManager;
import com.ti.common.core.internal.CommonCorePlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleContext;

public class CCStudioPlugin extends BaseCCSPlugin {

    public static final String PLUGIN_ID = "com.ti.ccstudio.core";

    private static CCStudioPlugin plugin;

    @Override
    protected void singletonInit() {
        plugin = this;
    }

    @Override
    protected void singletonDispose() {
        plugin = null;
    }

    public static CCStudioPlugin getDefault() {
        return plugin;
    }

    @Override
    protected void doStart(BundleContext context) throws Exception {
        // The call is guarded inside LogFilterManager, so a repeated start leaves the filters
        // already installed in place.
        LogFilterManager.INSTANCE.initialize();

        //Set system properties
        System.setProperty("ccs.inDevelopmentMode", Boolean.toString(Platform.inDevelopmentMode()));
        System.setProperty("ccs.inTestMode", Boolean.toString(CommonCorePlugin.inTestMode()));
        System.setProperty("ccs.inCleanMode", Boolean.toString(CommonCorePlugin.inCleanMode()));
    }

    public static IStatus createStatus(int severity, int code, String msg, Throwable t) {
        return getDefault().doCreateStatus(severity, code, msg, t);
    }

    public static void log(IStatus status) {
        getDefault().doLog(status);
    }

    public static void log(Throwable t) {
        getDefault().doLog(t);
    }

    public static void log(String message, Throwable t) {
        getDefault().doLog(message, t);
    }

}
