package com.ti.common.core.internal;

import java.io.File;
import java.util.Set;

import org.osgi.framework.Bundle;

/**
 * Settings of the IDE: named sets of string values, and settings files owned by bundles.
 */
public interface IIDESettings {

	public File getSettingsDirectory(Bundle owner);

	public boolean hasP2ProfileChanged();

	public File findFile_forReading(String fileName, Bundle owner);

	public File getFile_forWriting(String fileName, Bundle owner);

	public String getStringSetting(String name);

	public void setStringSetting(String name, String value);

	public Set<String> getSetting(String name);

	public void setSetting(String name, Set<String> value);

	public void persistSettings();

	public IPendingIDESettingsChange newPendingSettingsChange();
}
