/*
 * Checks, inside the Equinox host, what starting the plug-in leaves behind: the shared instance, a
 * replaced log for org.eclipse.cdt.core, three system properties and the logging helpers. A
 * temporary platform log listener collects each status that reaches listeners, so the order,
 * severity and cause of every logged entry can be checked. It is removed in finally so later tests
 * in the same JVM don't receive these entries.
 */
package com.ti.ccstudio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.ti.common.core.internal.CommonCorePlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.internal.runtime.Log;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class CCStudioPluginTest {

    @Test
    public void startSetsPluginPropertiesAndLog() {
        assertNotNull(CCStudioPlugin.getDefault());
        // The test expects the CDT core bundle's log to be something other than the platform's
        // default Log class, i.e. replaced during start.
        assertNotSame(Log.class, Platform.getLog(Platform.getBundle("org.eclipse.cdt.core")).getClass());
        assertEquals(Boolean.toString(Platform.inDevelopmentMode()), System.getProperty("ccs.inDevelopmentMode"));
        assertEquals("true", System.getProperty("ccs.inTestMode"));
        assertEquals(Boolean.toString(CommonCorePlugin.inCleanMode()), System.getProperty("ccs.inCleanMode"));

        List<IStatus> logged = new ArrayList<IStatus>();
        ILogListener listener = (status, plugin) -> logged.add(status);
        Platform.addLogListener(listener);
        try {
            IStatus status = CCStudioPlugin.createStatus(IStatus.WARNING, 7, "start test", null);
            CCStudioPlugin.log(status);
            CCStudioPlugin.log("with cause", new IllegalStateException());
            assertEquals(CCStudioPlugin.PLUGIN_ID, status.getPlugin());
            // Two entries in call order: the status exactly as passed, then the
            // message-and-exception form, which must arrive at ERROR severity with the exception
            // kept as its cause.
            assertEquals(2, logged.size());
            assertEquals("start test", logged.get(0).getMessage());
            assertEquals(IStatus.ERROR, logged.get(1).getSeverity());
            assertTrue(logged.get(1).getException() instanceof IllegalStateException);
        }
        finally {
            Platform.removeLogListener(listener);
        }
    }
}
