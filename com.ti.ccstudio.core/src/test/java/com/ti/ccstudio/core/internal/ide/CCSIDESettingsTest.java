/*
 * Checks the settings store. Values live in ccs.properties in the user's configuration area,
 * merged with a read-only copy in the install area's configuration directory. Per-bundle files are
 * looked up in the user copy first and then in the shared one. Each CCSIDEServices reads the files
 * when it is constructed, so a new instance shows what an earlier one persisted. The tests write
 * into the host's real areas and remove what they create.
 */
package com.ti.ccstudio.core.internal.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.core.EquinoxRunner;
import com.ti.common.core.internal.IPendingIDESettingsChange;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

@RunWith(EquinoxRunner.class)
public class CCSIDESettingsTest {

    /**
     * The user area is the configuration location; the shared area is configuration under the
     * install location.
     */
    private static final File USER = new File(Platform.getConfigurationLocation().getURL().getPath());
    private static final File SHARED = new File(Platform.getInstallLocation().getURL().getPath(), "configuration");

    @Test
    public void settingsPersistAndReadBack() throws Exception {
        File file = new File(USER, "ccs.properties");
        file.delete();
        CCSIDEServices settings = new CCSIDEServices();
        // Constructing the services writes the user file when it is missing.
        assertTrue(file.isFile());
        // Values are trimmed: " a " comes back as "a", and the empty value is kept.
        settings.setSetting("test.roundTrip", Set.of(" a ", ""));
        settings.setStringSetting("test.string", "s");
        settings.persistSettings();
        assertTrue(Files.readString(file.toPath()).contains("test.roundTrip"));

        CCSIDEServices next = new CCSIDEServices();
        assertEquals(Set.of("a", ""), next.getSetting("test.roundTrip"));
        assertEquals("s", next.getStringSetting("test.string"));

        // After the file is deleted, setting the same value again and persisting doesn't recreate
        // it, so persist writes only when something changed.
        file.delete();
        settings.setStringSetting("test.string", "s");
        settings.persistSettings();
        assertFalse(file.exists());
    }

    @Test
    public void sharedValuesComeFirstAndAreNotStored() throws Exception {
        File sharedFile = new File(SHARED, "ccs.properties");
        SHARED.mkdirs();
        // The stored form is a semicolon-terminated list: "a;b;" reads as a, then b.
        Files.writeString(sharedFile.toPath(), "test.merge=a;b;\n");
        try {
            CCSIDEServices settings = new CCSIDEServices();
            assertEquals(List.of("a", "b"), List.copyOf(settings.getSetting("test.merge")));
            // getStringSetting gives the last element of the merged list, here b.
            assertEquals("b", settings.getStringSetting("test.merge"));

            settings.setSetting("test.merge", Set.of("a", "c"));
            // Only values not already shared are stored: setting {a, c} keeps "c;" locally, and
            // the merged read gives a, b, c, with c last.
            assertEquals("c;", settings.settings.getProperty("test.merge"));
            assertEquals(List.of("a", "b", "c"), List.copyOf(settings.getSetting("test.merge")));
            assertEquals("c", settings.getStringSetting("test.merge"));

            settings.setSetting("test.merge", null);
            // Setting null on a key that has shared values stores the empty string, and reading
            // falls back to the shared b. On a key with no values at all it stores nothing.
            assertEquals("", settings.settings.getProperty("test.merge"));
            assertEquals("b", settings.getStringSetting("test.merge"));
            settings.setSetting("test.unset", null);
            assertNull(settings.settings.getProperty("test.unset"));
            assertNull(settings.getStringSetting("test.unset"));

            settings.persistSettings();
            // The shared file is left untouched by persistSettings.
            assertEquals("test.merge=a;b;\n", Files.readString(sharedFile.toPath()));
        }
        finally {
            sharedFile.delete();
        }
    }

    @Test
    public void settingsFilesPreferTheUsersCopy() throws Exception {
        CCSIDESettings settings = CCSIDESettings.getInstance();
        Bundle owner = FrameworkUtil.getBundle(getClass());
        File user = new File(USER, owner.getSymbolicName() + "/test.xml");
        File shared = new File(SHARED, owner.getSymbolicName() + "/test.xml");
        // A bundle's user directory is its symbolic name under the user area; a null bundle gives
        // null.
        assertEquals(user.getParentFile(), settings.getSettingsDirectory(owner));
        assertNull(settings.getSettingsDirectory(null));
        assertNull(settings.findFile_forReading("test.xml", owner));

        shared.getParentFile().mkdirs();
        shared.createNewFile();
        try {
            // Reading falls back to the shared copy while no user copy exists. Writing targets the
            // user copy even then, and creates its directory.
            assertEquals(shared, settings.findFile_forReading("test.xml", owner));
            assertEquals(user, settings.getFile_forWriting("test.xml", owner));
            assertTrue(user.getParentFile().isDirectory());
            user.createNewFile();
            assertEquals(user, settings.findFile_forReading("test.xml", owner));
        }
        finally {
            shared.delete();
        }
    }

    @Test
    public void pendingChangeIsAppliedToTheMaster() throws Exception {
        // The pending change acts as a buffer: its writes and persist are visible through it, but
        // neither in the master nor on disk until apply.
        CCSIDEServices master = new CCSIDEServices();
        IPendingIDESettingsChange pending = master.newPendingSettingsChange();
        pending.setSetting("test.pending", Set.of("1"));
        pending.setStringSetting("test.pendingString", "2");
        // The later string setting replaces the earlier set for the same key.
        pending.setStringSetting("test.pending", "3");
        pending.persistSettings();
        assertEquals("3", pending.getStringSetting("test.pending"));
        assertTrue(master.getSetting("test.pending").isEmpty());
        assertTrue(new CCSIDEServices().getSetting("test.pendingString").isEmpty());

        pending.apply();
        // apply copies the values into the master and persists them; the new instance reads both
        // keys back.
        assertEquals("3", master.getStringSetting("test.pending"));
        CCSIDEServices next = new CCSIDEServices();
        assertEquals(Set.of("3"), next.getSetting("test.pending"));
        assertEquals("2", next.getStringSetting("test.pendingString"));
    }
}
