package com.ti.common.core.internal;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Version;

/**
 * Services of the IDE product, contributed through the extension point
 * com.ti.common.core.ideServices.
 */
public interface IIDEServices extends IIDESettings {

	public Version getVersion();

	public IPath getInstallLocation();

	public IPath getUtilsLocation();

	public IPath getBasePackageRepository();

	public boolean handlesProject(IProject project);

	public void runWhenReady(Runnable r);
}
