/*
 * Checks how the IDE services are contributed and how runWhenReady defers work until the
 * initialization participants report ready. The services create the nested Participant from the
 * test fragment's contribution. Its static fields let a test capture the ready callback or make
 * creation fail, so a test that changes them restores them in finally.
 */
package com.ti.ccstudio.core.internal.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.core.CCStudioPlugin;
import com.ti.ccstudio.core.EquinoxRunner;
import com.ti.ccstudio.core.PathManager;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.core.internal.IIDEServices;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class CCSIDEServicesTest {

    /**
     * The participant the test fragment contributes; it keeps the callback until the test calls it.
     */
    public static class Participant implements IIDEInitializationParticipant {
        /**
         * Cleared by one test to make construction throw; it must be set back, because later
         * services create the same class.
         */
        static boolean contributed = true;
        /**
         * Holds the last callback passed in; a test runs it to signal readiness.
         */
        static Runnable whenReady;

        public Participant() {
            // A participant that can't be created is skipped, as if none were contributed.
            if (!contributed) throw new IllegalStateException("no participant");
        }

        @Override
        public void runWhenReady(Runnable r) {
            whenReady = r;
        }
    }

    @Test
    public void servicesAreContributedOnceAndAnswer() {
        // The same object comes back on every call and also serves as the CCSIDESettings instance.
        IIDEServices services = CommonCorePlugin.getDefault().getIDEServices();
        assertTrue(services instanceof CCSIDEServices);
        assertSame(services, CommonCorePlugin.getDefault().getIDEServices());
        assertSame(services, CCSIDESettings.getInstance());
        assertEquals(Platform.getBundle(CCStudioPlugin.PLUGIN_ID).getVersion(), services.getVersion());
        // The install location is the parent of the product directory.
        assertEquals(PathManager.INSTANCE.getProductDir().removeLastSegments(1), services.getInstallLocation());
        assertEquals(PathManager.INSTANCE.getUtilsDir(), services.getUtilsLocation());
        assertEquals(PathManager.INSTANCE.getCCSBaseDir(), services.getBasePackageRepository());
    }

    @Test
    public void runWhenReadyWaitsForParticipants() throws Exception {
        CCSIDEServices services = new CCSIDEServices();
        CountDownLatch deferred = new CountDownLatch(1);
        boolean[] inSystemJob = new boolean[1];
        // The first deferred operation throws, which shows that one failure doesn't stop the next
        // operation from running.
        services.runWhenReady(() -> {
            throw new IllegalStateException("a failing deferred operation");
        });
        services.runWhenReady(() -> {
            inSystemJob[0] = Job.getJobManager().currentJob().isSystem();
            deferred.countDown();
        });
        // Nothing may run before the participant's callback; 200 ms without a count-down is taken
        // as still waiting.
        assertFalse(deferred.await(200, TimeUnit.MILLISECONDS));

        // Running the captured callback releases the queued operations, which run in a system job.
        Participant.whenReady.run();
        assertTrue(deferred.await(10, TimeUnit.SECONDS));
        assertTrue(inSystemJob[0]);

        CountDownLatch later = new CountDownLatch(1);
        // Once ready, new operations run without waiting.
        services.runWhenReady(later::countDown);
        assertTrue(later.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void runWhenReadyRunsWithoutParticipants() throws Exception {
        Participant.contributed = false;
        CountDownLatch ran = new CountDownLatch(1);
        try {
            // The flag is restored right after the call. The latch then shows the operation ran
            // even though no participant existed.
            new CCSIDEServices().runWhenReady(ran::countDown);
        } finally {
            Participant.contributed = true;
        }
        assertTrue(ran.await(10, TimeUnit.SECONDS));
    }
}
