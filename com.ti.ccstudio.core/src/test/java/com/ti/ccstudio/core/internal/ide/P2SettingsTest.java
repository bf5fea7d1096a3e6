/*
 * Checks how the settings store reacts to changes of the running p2 profile. A recorded profile
 * timestamp detects a change, and settings captured into the profile as ccs: properties are
 * restored on the next start after it. Each test first adds the profile named by
 * EquinoxRunner.P2_PROFILE and deletes the user ccs.properties. Afterwards it removes the profile
 * and releases the agent service.
 */
package com.ti.ccstudio.core.internal.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.core.EquinoxRunner;
import com.ti.common.core.internal.CommonCorePlugin;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

@RunWith(EquinoxRunner.class)
public class P2SettingsTest {

    private final BundleContext context = FrameworkUtil.getBundle(getClass()).getBundleContext();
    private ServiceReference<IProvisioningAgent> agentRef;
    private IProfileRegistry registry;
    private IEngine engine;

    @Before
    public void addProfile() throws Exception {
        agentRef = context.getServiceReference(IProvisioningAgent.class);
        IProvisioningAgent agent = context.getService(agentRef);
        registry = agent.getService(IProfileRegistry.class);
        engine = agent.getService(IEngine.class);
        // No p2 context is expected before the profile is added; once it is added, the current
        // context is that profile.
        assertNull(CommonCorePlugin.getDefault().getCurrentP2Context());
        // First start with the profile: no timestamp recorded yet.
        new File(Platform.getConfigurationLocation().getURL().getPath(), "ccs.properties").delete();
        registry.addProfile(EquinoxRunner.P2_PROFILE);
    }

    @After
    public void removeProfile() {
        registry.removeProfile(EquinoxRunner.P2_PROFILE);
        context.ungetService(agentRef);
    }

    @Test
    public void capturedSettingsAreRestoredAfterProfileChange() throws Exception {
        IProfile profile = CommonCorePlugin.getDefault().getCurrentP2Context().profile;
        assertEquals(EquinoxRunner.P2_PROFILE, profile.getProfileId());
        CCSIDEServices first = new CCSIDEServices();
        // A fresh store with no recorded timestamp counts as changed and records the profile's
        // timestamp.
        assertTrue(first.hasP2ProfileChanged());
        assertEquals(Long.toString(profile.getTimestamp()), first.getStringSetting("P2_PROFILE_TIMESTAMP"));

        first.setStringSetting("test.p2", "captured");
        IProvisioningPlan plan = engine.createPlan(profile, null);
        // Capturing into the plan adds each setting as a ccs:-prefixed profile property in the
        // stored semicolon-terminated form, plus the captured flag. Performing the plan gives the
        // profile a new timestamp.
        first.newPendingSettingsChange().captureSnapshot(plan);
        assertTrue(engine.perform(plan, null).isOK());
        IProfile changed = registry.getProfile(EquinoxRunner.P2_PROFILE);
        assertEquals("captured;", changed.getProperty("ccs:test.p2"));
        assertEquals("true", changed.getProperty(CCSIDESettings.PROP__SETTINGS_CAPTURED));
        assertNotEquals(first.getStringSetting("P2_PROFILE_TIMESTAMP"), Long.toString(changed.getTimestamp()));

        // The local value written after the capture loses: the next store sees a different
        // timestamp, restores the captured values from the profile and records the new timestamp.
        first.setStringSetting("test.p2", "local");
        first.persistSettings();
        CCSIDEServices next = new CCSIDEServices();
        assertTrue(next.hasP2ProfileChanged());
        assertEquals("captured", next.getStringSetting("test.p2"));
        assertEquals(Long.toString(changed.getTimestamp()), next.getStringSetting("P2_PROFILE_TIMESTAMP"));

        // A further store finds the recorded timestamp matching, reports no change and keeps the
        // restored value.
        CCSIDEServices later = new CCSIDEServices();
        assertFalse(later.hasP2ProfileChanged());
        assertEquals("captured", later.getStringSetting("test.p2"));
    }

    @Test
    public void changeWithoutCapturedFlagKeepsUserSettings() throws Exception {
        CCSIDEServices first = new CCSIDEServices();
        first.setStringSetting("test.p2kept", "mine");
        first.persistSettings();
        IProvisioningPlan plan = engine.createPlan(registry.getProfile(EquinoxRunner.P2_PROFILE), null);
        // A profile change without the captured flag still counts as a change but leaves the local
        // settings as they are.
        plan.setProfileProperty("unrelated", "value");
        assertTrue(engine.perform(plan, null).isOK());

        CCSIDEServices next = new CCSIDEServices();
        assertTrue(next.hasP2ProfileChanged());
        assertEquals("mine", next.getStringSetting("test.p2kept"));
    }
}
