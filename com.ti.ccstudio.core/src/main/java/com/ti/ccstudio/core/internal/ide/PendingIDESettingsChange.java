package com.ti.ccstudio.core.internal.ide;

import com.ti.common.core.internal.IPendingIDESettingsChange;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.equinox.p2.engine.IProvisioningPlan;

/**
 * <p>
 * Implements an aggregation mechanism for multiple changes to IDE
 * settings. Changes are staged on a copy of the settings and applied
 * to the master copy on {@link #apply()}.
 * </p>
 */
public class PendingIDESettingsChange extends CCSIDESettings implements IPendingIDESettingsChange {

	private final CCSIDESettings masterCopy;
	private final Map<String,Set<String>> changedSettings = new LinkedHashMap<String, Set<String>>();

	/**
	 * Both tables are copied, so staged changes leave the master untouched until apply().
	 */
	protected PendingIDESettingsChange(CCSIDESettings masterCopy) {
		super(clone(masterCopy.settings),
			  clone(masterCopy.sharedSettings)); 
		this.masterCopy = masterCopy;
	}

	@Override
	public void setSetting(String name, Set<String> value) {
		super.setSetting(name, value);
		// The raw requested value, possibly null, is kept. apply() replays it through the master's
		// setSetting, which trims it against the master's shared settings.
		changedSettings.put(name, value);
	}
	
	/**
	 * <p>
	 * Does nothing; staged changes are persisted by {@link #apply()}.
	 * </p>
	 */
	@Override
	public void persistSettings() {
	}
	
	public void captureSnapshot(IProvisioningPlan p2Plan) {
		// Staged user settings are exported with encoded values under the "ccs:" prefix, the form
		// the CCSIDESettings constructor reads back.
		for(Map.Entry<Object, Object> e : settings.entrySet()) {
			p2Plan.setProfileProperty(PROP_NAMESPACE + e.getKey(), (String) e.getValue());
		}
		/*  The captured flag is set after all values have been recorded.
		 */
		p2Plan.setProfileProperty(PROP__SETTINGS_CAPTURED, Boolean.TRUE.toString());
	}

	/**
	 * Changes are replayed in first-set order. For each name, only the last staged value remains.
	 */
	public void apply() {
		for(Map.Entry<String, Set<String>> e : changedSettings.entrySet()) {
			masterCopy.setSetting(e.getKey(), e.getValue());
		}
		masterCopy.persistSettings();
	}

	/* ======================================================================
	 *  INTERNAL UTILITIES ==================================================
	 * ====================================================================== */

	private static Properties clone(Properties pp) {
		Properties pp_new = new Properties();
		for(@SuppressWarnings("rawtypes")
			Enumeration e = pp.propertyNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			pp_new.setProperty(name, pp.getProperty(name));
		}
		return pp_new;
	}

}
