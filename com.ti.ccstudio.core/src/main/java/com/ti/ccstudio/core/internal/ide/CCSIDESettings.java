package com.ti.ccstudio.core.internal.ide;

import com.ti.ccstudio.core.CCStudioPlugin;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.core.internal.IIDESettings;
import com.ti.common.core.internal.IPendingIDESettingsChange;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * <p>
 * CCS-specific implementation of the {@link IIDESettings} interface. User
 * settings are kept in the configuration location, shared settings in the
 * configuration folder of the installation.
 * </p>
 */
@SuppressWarnings("javadoc")
public class CCSIDESettings implements IIDESettings {

	/* ======================================================================
	 *  STATIC DEFINITIONS ==================================================
	 * ====================================================================== */

	private static final String FILE__CCS_PROPERTIES = "ccs.properties";
	private static final String STG__P2_PROFILE_TIMESTAMP = "P2_PROFILE_TIMESTAMP";

	/* ======================================================================
	 *  SETTINGS PROCESSING LOGIC ===========================================
	 * ====================================================================== */
	
	public static CCSIDESettings getInstance() {
		// The cast requires the common plugin's IDE services object to be this class or a
		// subclass.
		return (CCSIDESettings) CommonCorePlugin.getDefault().getIDEServices();
	}
	
	/**
	 * User settings are loaded first, because the p2 check may replace and persist them. Shared
	 * settings are loaded last.
	 */
	protected CCSIDESettings() {
		IPath configurationLocation = getConfigurationLocation();
		IPath sharedConfigurationLocation = getSharedConfigurationLocation();
		settings = loadSettings(configurationLocation, false);
		/*  Settings that have been stored via an Eclipse p2 provisioning operation
		 *  are recovered when the p2 profile has changed.
		 */
		CommonCorePlugin.P2Context p2 = CommonCorePlugin.getDefault().getCurrentP2Context();
		if(p2 != null) {
			String stg_lastP2ProfileTimestamp = settings.getProperty(STG__P2_PROFILE_TIMESTAMP);
			Long lastP2ProfileTimestamp = (stg_lastP2ProfileTimestamp != null)?
					Long.parseLong(stg_lastP2ProfileTimestamp) : null;
			if(lastP2ProfileTimestamp == null) {
				/*  No timestamp recorded yet: treat the profile as changed
				 *  and record its current timestamp.
				 */
				lastP2ProfileTimestamp = p2.profile.getTimestamp();
				hasP2ProfileChanged = true;
				settings.setProperty(STG__P2_PROFILE_TIMESTAMP, Long.toString(p2.profile.getTimestamp()));
				settings_dirty = true;
				persistSettings();
			}
			// The Long is unboxed here, so values are compared. When the timestamp was recorded
			// just above, both values are equal, and profile-captured settings are not applied on
			// that start.
			if(p2.profile.getTimestamp() != lastP2ProfileTimestamp) {
				hasP2ProfileChanged = true;
				// A changed profile without the captured flag only sets hasP2ProfileChanged.
				if(Boolean.parseBoolean(p2.profile.getProperty(PROP__SETTINGS_CAPTURED))) {
					/*	Settings captured in the profile replace the local ones.
					 */
					settings = new Properties();
					for(Map.Entry<String,String> e : p2.profile.getProperties().entrySet()) {
						String name = e.getKey();
						// Only keys in the namespace are kept, with the prefix stripped: "ccs:foo"
						// becomes "foo". Values are copied still encoded.
						if(!name.startsWith(PROP_NAMESPACE)) continue;
						name = name.substring(PROP_NAMESPACE.length());
						String encodedValue = e.getValue();
						settings.setProperty(name, encodedValue);
					}
					// The new timestamp is stored with the replaced settings, so the replacement
					// happens once per profile change.
					settings.setProperty(STG__P2_PROFILE_TIMESTAMP, Long.toString(p2.profile.getTimestamp()));
					settings_dirty = true;
					persistSettings();
				}
			}
		}
		// When both locations are the same path, shared settings stay empty. Otherwise the same
		// values would be merged twice in getSetting and trimmed away in setSetting.
		if(!configurationLocation.equals(sharedConfigurationLocation)) {
			sharedSettings = loadSettings(sharedConfigurationLocation, true);
		}
		else {
			sharedSettings = new Properties();
		}
	}
	
	/**
	 * Used by {@link PendingIDESettingsChange} to stage settings in memory.
	 */
	protected CCSIDESettings(Properties settings, Properties sharedSettings) {
		// No files are read. The given tables are used directly.
		this.settings = settings;
		this.sharedSettings = sharedSettings;
	}
	
	/* ======================================================================
	 *  FILE SYSTEM RESOURCE UTILITIES ======================================
	 * ====================================================================== */

	public File getSettingsDirectory(Bundle owner) {
		if(owner == null) {
			return null;
		}
		return getConfigurationLocation().append(owner.getSymbolicName()).toFile();
	}
	
	/* ======================================================================
	 *  SHARED DATA PROCESSING UTILITIES ====================================
	 * ====================================================================== */

	/**
	 * Specifies whether the shared P2 profile (if any) has had an applicable change.
	 */
	private boolean hasP2ProfileChanged;

	/**
	 * @return whether the P2 profile has changed since the settings were last recorded
	 */
	public boolean hasP2ProfileChanged() {
		return hasP2ProfileChanged;
	}
	
	/**
	 * The user's copy wins over the shared copy. The result is null when neither exists, and owner
	 * must not be null.
	 */
	public File findFile_forReading(String fileName, Bundle owner) {
		File ownedFile = getConfigurationLocation().append(
				owner.getSymbolicName()).append(fileName).toFile();
		if(ownedFile.exists()) {
			return ownedFile;
		}
		File sharedFile = getSharedConfigurationLocation().append(
				owner.getSymbolicName()).append(fileName).toFile();
		if(sharedFile.exists()) {
			return sharedFile;
		}
		return null;
	}

	public File getFile_forWriting(String fileName, Bundle owner) {
		File file = getConfigurationLocation().append(
				owner.getSymbolicName()).append(fileName).toFile();
		// In development mode, writes go to the shared configuration when it is writable.
		if(Platform.inDevelopmentMode()) {
			if(getSharedConfigurationLocation().toFile().canWrite()) {
				file = getSharedConfigurationLocation().append(
						owner.getSymbolicName()).append(fileName).toFile();
			}
		}
		if(!file.getParentFile().exists()) {
			/*  Make sure the parent directories exist.
			 */
			file.getParentFile().mkdirs();
		}
		return file;
	}

	/* ======================================================================
	 *  SETTINGS PROCESSING LOGIC ===========================================
	 * ====================================================================== */

	protected static final String PROP__SETTINGS_CAPTURED = "CCS.SETTINGS_CAPTURED";
	protected static final String PROP_NAMESPACE = "ccs:";

	protected Properties sharedSettings; 
	protected Properties settings; // mutex: settings
	private boolean settings_dirty; // mutex: settings
	
	/**
	 * <p>
	 * Returns the bare string value for the given setting.
	 * </p>
	 * 
	 * <p>
	 * <em>Note:</em>
	 * The current implementation returns the last decoded setting.
	 * </p>
	 * 
	 * @param name Fully qualified name of the setting to retrieve.
	 * 
	 * @return String value of the setting, <code>null</code> if the 
	 *         setting is not assigned a value.
	 */
	public String getStringSetting(String name) {
		// The result is the last element in getSetting's order. With shared "a;" and user "b;c;",
		// it returns "c". With no user value, it returns the last shared value.
		Set<String> value = getSetting(name);
		if(value.isEmpty()) return null;
		return value.toArray(new String[value.size()])[value.size()-1];
	}

	/**
	 * <p>
	 * Sets the bare string value for the given setting.
	 * </p>
	 * 
	 * <p>
	 * <em>Note:</em>
	 * The current implementation stores the
	 * setting as a single-element set of values.
	 * </p>
	 * 
	 * @param name Fully qualified name of the setting to change.
	 * @param value Value to assign to the setting.
	 */
	public void setStringSetting(String name, String value) {
		/*  The whole set is replaced by the single value.
		 */
		setSetting(name, Collections.singleton(value));
	}
	
	public Set<String> getSetting(String name) {
		/*  Shared values come first.
		 */
		Set<String> value = new LinkedHashSet<String>();
		Set<String> sharedValue = decodeSetting(sharedSettings.getProperty(name));
		if(sharedValue != null) {
			value.addAll(sharedValue);
		}
		/*  The user's own values follow the shared ones.
		 */
		Set<String> userValue = decodeSetting(settings.getProperty(name));
		if(userValue != null) {
			value.addAll(userValue);
		}
		return value;
	}

	/**
	 * A null value clears the setting only when the user table has an entry; otherwise nothing
	 * happens. Values already present in the shared settings are not stored: shared {a} plus {a,b}
	 * stores "b;". Changes only mark the table dirty, and persistSettings writes them.
	 */
	public void setSetting(String name, Set<String> value) {
		boolean changed = false;
		synchronized(settings) {
			if(value == null && settings.containsKey(name)) {
				value = Collections.emptySet();
			}
			if(value != null) {
				Set<String> value_trimmed = new LinkedHashSet<String>(value);
				Set<String> sharedValue = decodeSetting(sharedSettings.getProperty(name));
				if(sharedValue != null) {
					value_trimmed.removeAll(sharedValue);
				}
				Set<String> userValue = decodeSetting(settings.getProperty(name));
				if(!value_trimmed.equals(userValue)) {
					changed = true;
					settings.setProperty(name, encodeSetting(value_trimmed));
				}
			}
			if(changed) {
				settings_dirty = true;
			}
		}
	}

	/**
	 * A Properties object is always returned. It is empty when the file is missing or cannot be
	 * read, and failures are logged.
	 */
	private static Properties loadSettings(IPath configurationLocation, boolean isSharedLocation) {
		File configLocation = configurationLocation.toFile();
		/*  We initialize the settings set up-front to
		 *  ensure uniform value for the returned one.
		 */
		Properties settings  = new Properties();
		InputStream in = null;
		try {
			File settingsFile = new File(configLocation, FILE__CCS_PROPERTIES);
			if(!settingsFile.exists()) {
				if(!isSharedLocation) {
					/*  Only create the file if settings write-back is permitted.
					 */
					settingsFile.createNewFile();
				}
				return settings;
			}
			FileInputStream fis = new FileInputStream(settingsFile);
			in = new BufferedInputStream(fis);
			FileChannel fc = fis.getChannel();
			// The shared lock over the whole file coordinates with the exclusive lock taken in
			// persistSettings.
			FileLock fl = fc.lock(0, Long.MAX_VALUE, true);
			try {
				settings.load(in);
			}
			finally {
				fl.release();
			}
		}
		catch(Exception e) {
			CCStudioPlugin.log(e);
		}
		finally {
			if(in != null) {
				try { in.close(); } catch (Exception e) { }
			}
		}
		return settings;
	}

	/**
	 * Nothing is written unless something changed. The dirty flag is cleared only after a
	 * successful store, so a failed write is retried by a later call.
	 */
	public void persistSettings() {
		synchronized(settings) {
			if(!settings_dirty) {
				return;
			}
			File configLocation = getConfigurationLocation().toFile();
			OutputStream out = null;
			try {
				File settingsFile = new File(configLocation, FILE__CCS_PROPERTIES);
				if(!settingsFile.exists()) {
					settingsFile.createNewFile();
				}
				// Opened for append so the file is emptied only once the exclusive lock is held.
				FileOutputStream fos = new FileOutputStream(settingsFile, true);
				out = new BufferedOutputStream(fos);
				FileChannel fc = fos.getChannel();
				FileLock fl = fc.lock();
				try {
					fc.truncate(0);
					settings.store(out, null);
					settings_dirty = false;
				}
				finally {
					fl.release();
				}
			}
			catch(Exception e) {
				CCStudioPlugin.log(e);
			}
			finally {
				if(out != null) {
					try { out.close(); } catch (Exception e) { }
				}
			}
		}
	}
	
	public IPendingIDESettingsChange newPendingSettingsChange() {
		return new PendingIDESettingsChange(this); 
	}
	
	/* ======================================================================
	 *  INTERNAL UTILITIES ==================================================
	 * ====================================================================== */
	
	private static IPath getConfigurationLocation() {
		// The configuration URL's path is used as a file system path.
		return Path.fromOSString(Platform.getConfigurationLocation().getURL().getPath());
	}
	
	private static IPath getSharedConfigurationLocation() {
		return Path.fromOSString(Platform.getInstallLocation().getURL().getPath()).
				append("configuration");
	}
	
	/**
	 * Each value is trimmed and terminated with ';', and null entries are skipped. {"a", " b ",
	 * ""} encodes as "a;b;<empty>;".
	 */
	private static String encodeSetting(Set<String> value) {
		if(value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for(String s : value) {
			if(s == null) continue;
			s = s.trim();
			if(s.isEmpty()) {
				/*  Empty values are written as "<empty>" so that
				 *  they survive decoding.
				 */
				s = "<empty>";
			}
			sb.append(s).append(';');
		}
		return sb.toString();
	}

	/**
	 * A null input returns null. Blank tokens are dropped, so "a;;<empty>;" decodes to {"a", ""}.
	 */
	private static Set<String> decodeSetting(String s) {
		if(s == null) {
			return null;
		}
		Set<String> value = new LinkedHashSet<String>();
		for(String token : s.split(";")) {
			token = token.trim();
			if(!token.isEmpty()) {
				if("<empty>".equals(token)) {
					token = "";
				}
				value.add(token);
			}
		}
		return value;
	}
}
