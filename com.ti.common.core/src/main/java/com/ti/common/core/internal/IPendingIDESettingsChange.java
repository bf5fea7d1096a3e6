package com.ti.common.core.internal;

import org.eclipse.equinox.p2.engine.IProvisioningPlan;

/**
 * Settings changes staged apart from the master settings until {@link #apply()}.
 */
public interface IPendingIDESettingsChange extends IIDESettings {

	public void apply();

	public void captureSnapshot(IProvisioningPlan p2Plan);
}
