/*
 * Checks which errors the platform log drops for each bundle. Each test logs ERROR statuses
 * through a bundle's log, and a listener records the exception of every entry that reaches
 * listeners, so the list holds exactly the surviving entries in order. The listener is added
 * before each test and removed after it, so entries from other tests don't get in.
 */
package com.ti.ccstudio.core.internal;

import static org.junit.Assert.assertEquals;

import com.ti.ccstudio.core.EquinoxRunner;

import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class LogFilterManagerTest {

    private final List<Throwable> logged = new ArrayList<Throwable>();
    /**
     * Only the exception is recorded, so the assertions compare the surviving throwables
     * themselves; Throwable doesn't override equals, so List equality here is by identity.
     */
    private final ILogListener listener = (status, plugin) -> logged.add(status.getException());

    @Before
    public void listen() {
        Platform.addLogListener(listener);
    }

    @After
    public void stopListening() {
        Platform.removeLogListener(listener);
    }

    @Test
    public void cdtCoreDropsHoverInterruptsAndLoadingDescriptions() {
        // Both have TextViewerHoverManager.java in the first frame. Only the one whose last frame
        // is also that file is dropped, so the filter looks at the outermost frame.
        Throwable hover = trace(new ClosedByInterruptException(), "TextViewerHoverManager.java");
        Throwable notHover = trace(new ClosedByInterruptException(), "Other.java");
        // This message is matched on its exact text as written here; any other description error,
        // such as the next one, passes through.
        CoreException loading = new CoreException(Status.error("project description is being loadded"));
        CoreException other = new CoreException(Status.error("project description is broken"));

        log("org.eclipse.cdt.core", hover, notHover, loading, other);

        assertEquals(List.of(notHover, other), logged);
    }

    @Test
    public void installedBundlesDropTheirAcceptedMessages() {
        // Dropped only when both conflicting handlers are org.eclipse.ui ones; a handler outside
        // that namespace keeps the entry.
        CoreException conflict = new CoreException(Status.error(
                "Conflicting handlers for x: {org.eclipse.ui.a} vs {org.eclipse.ui.b}"));
        CoreException otherConflict = new CoreException(Status.error(
                "Conflicting handlers for x: {org.eclipse.ui.a} vs {com.example.b}"));
        log("org.eclipse.ui.workbench", conflict, otherConflict);

        // For egit only the missing BuiltinLFS class is dropped; another missing class is logged.
        ClassNotFoundException lfs = new ClassNotFoundException("org.eclipse.jgit.lfs.BuiltinLFS");
        ClassNotFoundException otherClass = new ClassNotFoundException("org.eclipse.jgit.Other");
        log("org.eclipse.egit.core", lfs, otherClass);

        NullPointerException buildConsole = new NullPointerException();
        // This NPE is dropped only when its first frame is BuildConsolePage.propertyChange; an NPE
        // with any other stack is kept.
        buildConsole.setStackTrace(new StackTraceElement[] { new StackTraceElement(
                "org.eclipse.cdt.internal.ui.buildconsole.BuildConsolePage", "propertyChange", "BuildConsolePage.java", 1) });
        NullPointerException otherNPE = new NullPointerException();
        log("org.eclipse.ui.console", buildConsole, otherNPE);

        assertEquals(List.of(otherConflict, otherClass, otherNPE), logged);
    }

    /**
     * Builds a two-frame stack whose first frame is always the hover manager and whose last frame
     * is in the given file.
     */
    private static Throwable trace(Throwable t, String outermostFile) {
        t.setStackTrace(new StackTraceElement[] { new StackTraceElement("A", "a", "TextViewerHoverManager.java", 1),
                new StackTraceElement("B", "run", outermostFile, 2) });
        return t;
    }

    /**
     * Each exception goes out as its own ERROR status from the named bundle, so that bundle's
     * filters apply to it.
     */
    private static void log(String bundle, Throwable... exceptions) {
        for (Throwable t : exceptions) {
            Platform.getLog(Platform.getBundle(bundle)).log(new Status(IStatus.ERROR, bundle, "logged", t));
        }
    }
}
