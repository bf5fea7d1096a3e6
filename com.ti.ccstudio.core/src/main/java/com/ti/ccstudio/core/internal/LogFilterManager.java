/*
 * Filters noisy log messages by replacing entries in the platform's private per-bundle log map
 * with wrappers that drop matching statuses. initialize reads the "logs" field of InternalPlatform
 * through reflection, and registerFilters then wraps the Log of each chosen bundle in an XLog
 * paired with an ILogFilter. Anything the filter rejects is forwarded to the original Log, and
 * ignored statuses are never written. Setup runs at most once, and any reflection or setup error
 * is logged, leaving the remaining filters unregistered.
 */
package com.ti.ccstudio.core.internal;

import com.ti.ccstudio.core.CCStudioPlugin;

import java.lang.reflect.Field;
import java.nio.channels.ClosedByInterruptException;
import java.util.Map;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.internal.runtime.Log;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.log.Logger;
import org.osgi.framework.Bundle;

// This class cooperates with Eclipse kernel to remove accepted plug-in messages
// from the log-view and application log file.
public class LogFilterManager {

    public static final LogFilterManager INSTANCE = new LogFilterManager();

    /**
     * The platform's own map, captured once, so replacing an entry affects every later getLog call
     * for that bundle.
     */
    private Map<Bundle, Log>    logs;
    private boolean             isInitialized;

    public synchronized void initialize() {
        if (this.isInitialized) {
            return;
        }
        // Set before the try block, so a failed setup is not retried on a later call.
        this.isInitialized = true;
        try {
            Field f_logs = InternalPlatform.class.getDeclaredField("logs"); //$NON-NLS-1$
            f_logs.setAccessible(true);
            this.logs = (Map<Bundle, Log>) f_logs.get(InternalPlatform.getDefault());
            registerFilters();
        }
        catch (Exception x) {
            CCStudioPlugin.log(x);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------

    private interface ILogFilter {
        /**
         * True means the status is dropped and never reaches the wrapped log.
         */
        boolean shouldIgnore(IStatus s);
    }

    // A wrapper for Log class to filter out accepted messages
    private static class XLog extends Log {
        private final Log delegate;
        private final ILogFilter filter;

        /**
         * The superclass needs the bundle and Logger of the wrapped log, and the Logger is read
         * from Log's private "logger" field. A null delegate throws here.
         */
        public XLog(Log delegate, ILogFilter filter) throws Exception {
            super(delegate.getBundle(), extractLogger(delegate));
            this.delegate = delegate;
            this.filter = filter;
        }

        @Override
        public void log(IStatus s) {
            // Only log(IStatus) is overridden, so this is the only filtered path.
            if (!this.filter.shouldIgnore(s)) {
                this.delegate.log(s);
            }
        }

        private static Logger extractLogger(Log log) throws Exception {
            Field f_logger = Log.class.getDeclaredField("logger"); //$NON-NLS-1$
            f_logger.setAccessible(true);
            return (Logger)f_logger.get(log);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------

    private LogFilterManager() {}

    private void registerFilters() throws Exception {
        // Drops a ClosedByInterruptException when the last stack frame, the bottom of the call
        // stack, is in TextViewerHoverManager.java.
        registerFilter(CCorePlugin.getDefault().getBundle(), new ILogFilter() {
            @Override
            public boolean shouldIgnore(IStatus s) {
                if (s.getException() instanceof ClosedByInterruptException) {
                    StackTraceElement[] trace = s.getException().getStackTrace();
                    if ("TextViewerHoverManager.java".equals(trace[trace.length - 1].getFileName())) //$NON-NLS-1$
                        return true;
                }
                return false;
            }
        });

        registerFilter(Platform.getBundle("org.eclipse.ui.workbench"), new ILogFilter() { //$NON-NLS-1$
            @Override
            public boolean shouldIgnore(IStatus s) {
                // Check 1: injection errors raised from MinMaxAddon
                if (s.getException() != null) {
                    // Matched by class name rather than by type.
                    if (s.getException().getClass().getName().equals("org.eclipse.e4.core.di.InjectionException")) { //$NON-NLS-1$
                        // Any frame in MinMaxAddon.java is enough to drop the status.
                        StackTraceElement[] trace = s.getException().getStackTrace();
                        for (int i = 0; i < trace.length; i++) {
                            if ("MinMaxAddon.java".equals(trace[i].getFileName())) //$NON-NLS-1$
                                return true;
                        }
                    }
                }
                // Check 2: conflicting handlers between org.eclipse.ui contributions
                if (s.getException() instanceof CoreException) {
                    // Matches messages such as "Conflicting handlers for x: {org.eclipse.ui.a} vs
                    // {org.eclipse.ui.b}", where both sides mention org.eclipse.ui.
                    if (s.getException().getMessage().matches("Conflicting handlers .*org\\.eclipse\\.ui.* vs .*org\\.eclipse\\.ui.*")) { //$NON-NLS-1$
                        return true;
                    }
                }
                return false;
            }
        });

        // Ignore failures to load the org.eclipse.jgit.lfs.BuiltinLFS class.
        registerFilter(Platform.getBundle("org.eclipse.egit.core"), new ILogFilter() {
            @Override
            public boolean shouldIgnore(IStatus s) {
                if (s.getException() instanceof ClassNotFoundException) {
                    // Only a ClassNotFoundException whose message names that class is dropped.
                    if (s.getException().getMessage().contains("org.eclipse.jgit.lfs.BuiltinLFS")) { //$NON-NLS-1$
                        return true;
                    }
                }
                return false;
            }
        });

        registerFilter(Platform.getBundle("org.eclipse.cdt.core"), new ILogFilter() { //$NON-NLS-1$
            @Override
            public boolean shouldIgnore(IStatus s) {
                if (s.getException() instanceof CoreException) {
                    // Matches by message substring, with the text exactly as spelled here.
                    if (s.getException().getMessage().contains("description is being loadded")) { //$NON-NLS-1$
                        return true;
                    }
                }
                return false;
            }
        });

        // Ignore exceptions raised from BuildConsolePage.propertyChange.
        registerFilter(Platform.getBundle("org.eclipse.ui.console"), new ILogFilter() { //$NON-NLS-1$
            @Override
            public boolean shouldIgnore(IStatus s) {
                // Because && binds tighter than ||, this reads as a NullPointerException, or a
                // non-null exception whose class is named org.eclipse.swt.SWTException.
                if (s.getException() instanceof NullPointerException || s.getException() != null && s.getException().getClass().getName().equals("org.eclipse.swt.SWTException")) { //$NON-NLS-1$
                    StackTraceElement[] trace = s.getException().getStackTrace();
                    for (int i = 0; i < trace.length; i++) {
                        // The class name and the method name must match on the same frame.
                        if ("org.eclipse.cdt.internal.ui.buildconsole.BuildConsolePage".equals(trace[i].getClassName()) //$NON-NLS-1$
                                && "propertyChange".equals(trace[i].getMethodName())) { //$NON-NLS-1$
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    private void registerFilter(Bundle bundle, ILogFilter filter) throws Exception {
        // Skip bundles that are not installed
        if (bundle == null) {
            return;
        }
        // Registering a bundle twice chains the filters, since XLog hands what passes to the
        // earlier wrapper.
        InternalPlatform.getDefault().getLog(bundle); // Create the log before checking for a registered log
        Log existingLog = this.logs.get(bundle);
        this.logs.put(bundle, new XLog(existingLog, filter));
    }

}
