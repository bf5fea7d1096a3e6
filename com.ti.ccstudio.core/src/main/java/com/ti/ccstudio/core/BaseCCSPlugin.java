package com.ti.ccstudio.core;

import com.ti.common.core.BaseTIPlugin;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * Base of the CCS plug-in activators: start sets the shared instance before doStart, stop clears
 * it.
 */
public abstract class BaseCCSPlugin extends BaseTIPlugin {

    protected abstract void singletonInit();

    protected abstract void singletonDispose();

    protected abstract void doStart(BundleContext context) throws Exception;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        singletonInit();
        doStart(context);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        singletonDispose();
        super.stop(context);
    }

    /**
     * The version of the com.ti.ccstudio.core bundle.
     */
    public static Version getCCSVersion() {
        return Platform.getBundle(CCStudioPlugin.PLUGIN_ID).getVersion();
    }
}
