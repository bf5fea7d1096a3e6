/*
 * Stand-in for CDT's core plug-in, which Maven Central does not serve. It holds only what
 * com.ti.ccstudio.core calls: the activator and its shared instance.
 */
package org.eclipse.cdt.core;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class CCorePlugin extends Plugin {

    private static CCorePlugin plugin;

    public static CCorePlugin getDefault() {
        return plugin;
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }
}
