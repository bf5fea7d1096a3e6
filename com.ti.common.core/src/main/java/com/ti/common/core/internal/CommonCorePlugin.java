/*
 * Activator of the common core bundle. start and stop set and clear the shared instance, so
 * getDefault returns null outside the bundle's active period. getIDEServices builds the
 * contributed IDE services lazily under the instance lock and caches them. getCurrentP2Context
 * looks up the p2 agent on every call and wraps the running profile. The static mode checks only
 * read system properties.
 */
package com.ti.common.core.internal;

import com.ti.common.core.BaseTIPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class CommonCorePlugin extends BaseTIPlugin {

	public static final String PLUGIN_ID = "com.ti.common.core"; //$NON-NLS-1$

	/**
	 * Launch flag that puts the IDE in test mode.
	 */
	public static final String PROP_TEST_MODE = "com.ti.common.core.testMode"; //$NON-NLS-1$

	/**
	 * The p2 profile the running IDE was provisioned from.
	 */
	public static class P2Context {
		public final IProfile profile;

		P2Context(IProfile profile) {
			this.profile = profile;
		}
	}

	private static CommonCorePlugin plugin;

	/**
	 * Stays null until an ideServices extension is instantiated successfully.
	 */
	private IIDEServices ideServices;

	public static CommonCorePlugin getDefault() {
		return plugin;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Published only after the superclass start completes.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before the superclass shuts down, so callers stop reaching a half-stopped
		// plug-in.
		plugin = null;
		super.stop(context);
	}

	/**
	 * The services contributed to the ideServices extension point, created once.
	 */
	public synchronized IIDEServices getIDEServices() {
		// When no extension can be created, the field stays null and the search runs again on the
		// next call.
		if(ideServices == null) {
			for(IConfigurationElement element : Platform.getExtensionRegistry().
					getConfigurationElementsFor(PLUGIN_ID, "ideServices")) { //$NON-NLS-1$
				try {
					// The first element whose class instantiates wins. A failure is logged, and
					// the loop tries the next element.
					ideServices = (IIDEServices) element.createExecutableExtension("class"); //$NON-NLS-1$
					break;
				}
				catch(CoreException cx) {
					doLog(cx);
				}
			}
		}
		return ideServices;
	}

	/**
	 * Null when no p2 agent runs or it has no SELF profile.
	 */
	public P2Context getCurrentP2Context() {
		BundleContext context = getBundle().getBundleContext();
		ServiceReference<IProvisioningAgent> ref = context.getServiceReference(IProvisioningAgent.class);
		// No registered provisioning agent means there is no p2 context.
		if(ref == null) {
			return null;
		}
		try {
			IProfileRegistry registry = context.getService(ref).getService(IProfileRegistry.class);
			// SELF is the profile of the running IDE.
			IProfile profile = (registry != null)? registry.getProfile(IProfileRegistry.SELF) : null;
			return (profile != null)? new P2Context(profile) : null;
		}
		finally {
			// Runs on every path after the reference is found, balancing the getService call.
			context.ungetService(ref);
		}
	}

	public static boolean inCleanMode() {
		// True only when the property is set to "true", ignoring case. An absent property gives
		// false.
		return Boolean.getBoolean("osgi.clean"); //$NON-NLS-1$
	}

	public static boolean inTestMode() {
		return Boolean.getBoolean(PROP_TEST_MODE);
	}
}
