package com.ti.ccstudio.core.internal.ide;

import com.ti.ccstudio.core.CCStudioPlugin;
import com.ti.ccstudio.core.PathManager;
import com.ti.common.core.internal.IIDEServices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Version;

/**
 * CCS-specific implementation of the {@link IIDEServices} interface. 
 */
@SuppressWarnings("javadoc")
public class CCSIDEServices extends CCSIDESettings implements IIDEServices {

	/* ======================================================================
	 *  INITIALIZATION PROCESSING UTILITIES =================================
	 * ====================================================================== */

	/**
	 * Waits for a single initialization participant to become ready. When the
	 * last waiter is done, the deferred runnables are run in a system job.
	 */
	private class InitializationWaiter implements Runnable {

		/**
		 * The waiter hands itself to the participant on construction. run() is the participant's
		 * callback once it has finished initializing.
		 */
		public InitializationWaiter(IIDEInitializationParticipant participant) {
			participant.runWhenReady(this);
		}

		@Override
		public void run() {
			// Waiter bookkeeping uses the enclosing services instance as its lock, the same lock
			// that runWhenReady holds while it builds the waiter set.
			synchronized(CCSIDEServices.this) {
				initializationWaiters.remove(this);
				// Each waiter removes itself. Only the one that empties the set schedules the job,
				// so it is scheduled once.
				if(!initializationWaiters.isEmpty()) {
					return;
				}
				/*  All participants are ready: run the deferred operations
				 *  in a separate system job.
				 */
				Job j = new Job("Running deferred IDE operations") {
					protected IStatus run(IProgressMonitor monitor) {
						List<Runnable> deferredRunnables_copy;
						// The loop repeats until the queue is seen empty under the lock. Runnables
						// queued while a batch is running are picked up by the next pass.
						// isInitialized is set in the same critical section as the final empty
						// check, so no runnable can be queued after that check.
						for( ; ; ) {
							deferredRunnables_copy = new LinkedList<Runnable>();
							synchronized(CCSIDEServices.this) {
								if(deferredRunnables.isEmpty()) {
									isInitialized = true;
									break;
								}
								deferredRunnables_copy.addAll(deferredRunnables);
								deferredRunnables.clear();
							}
							// The batch runs outside the lock, so other threads calling
							// runWhenReady are not blocked while it runs.
							for(Runnable r : deferredRunnables_copy) {
								try {
									r.run();
								}
								catch(RuntimeException x) {
									// A failing runnable is logged; the others still run.
									CCStudioPlugin.log(x);
								}
							}
						}
						return Status.OK_STATUS;
					}
				};
				j.setSystem(true);
				j.schedule();
			}
		}
	}

	/* ======================================================================
	 *  STATIC INFORMATION UTILITIES ========================================
	 * ====================================================================== */

	/**
	 * <p>
	 * Returns whether a given {@link IProject} is a CCS project.
	 * </p>
	 * 
	 * @param project Project for which to check the nature.
	 * @return whether that project has the CCS project nature.
	 */
	public static boolean isCCSProject(IProject project) {
		if(project == null) return false;
		if(!project.isAccessible()) return false;
		try {
			// The nature checks come first. The file checks below apply only when neither nature
			// is present.
			if(project.hasNature("com.ti.ccstudio.core.ccsNature")) {
				return true;
			}
			if(project.hasNature("com.ti.ccstudio.managedbuild.core.ccsNature")) {
				return true;
			}
			IFile ccsProjectFile = project.getFile(".ccsproject");
			if(ccsProjectFile.exists()) {
				/*  The presence of this file with some content indicates non-zero
				 *  contribution from CCS.
				 */
				return (ccsProjectFile.getLocation().toFile().length() > 150);
			}
			// When both files exist, .cproject is read and .cdtbuild is ignored.
			IFile cProjectFile = project.getFile(".cproject");
			IFile cdtBuildFile = project.getFile(".cdtbuild");
			BufferedReader in = null;
			if(cProjectFile.exists()) {
				in = new BufferedReader(new InputStreamReader(cProjectFile.getContents()));
			}
			else if(cdtBuildFile.exists()) {
				in = new BufferedReader(new InputStreamReader(cdtBuildFile.getContents()));
			}
			if(in == null) {
				/*  Neither a .cproject nor a .cdtbuild file is present,
				 *  so this is not a CCS project.
				 */
				return false;
			}
			try {
				String line = in.readLine();
				while(line != null) {
					// The first line that contains "<project " decides the result, and the rest of
					// the file is not read.
					if(line.contains("<project ")) {
						/*  The presence of a ti.ccstudio.buildDefinitions namespace 
						 *  on the root element of the file indicates this as a CCS 
						 *  project.
						 */
						return line.contains("com.ti.ccstudio.buildDefinitions");
					}
					line = in.readLine();
				}
				return false;
			}
			finally {
				try { in.close(); } catch (IOException e) { }
			}
		}
		catch(Exception x) {
			// Any failure, such as reading the file contents, is logged and reported as not a CCS
			// project.
			CCStudioPlugin.log(x);
			return false;
		}
	}

	public Version getVersion() {
		return CCStudioPlugin.getCCSVersion();
	}

	public IPath getInstallLocation() {
		// The installation directory is taken as the parent of the product directory.
		return PathManager.INSTANCE.getProductDir().removeLastSegments(1);
	}

	public IPath getUtilsLocation() {
		return PathManager.INSTANCE.getUtilsDir();
	}

	public IPath getBasePackageRepository() {
		return PathManager.INSTANCE.getCCSBaseDir();
	}

	public boolean handlesProject(IProject project) {
		return isCCSProject(project);
	}
	
	/* ======================================================================
	 *  INITIALIZATION PROCESSING LOGIC =====================================
	 * ====================================================================== */

	private boolean isInitializing;
	private boolean isInitialized;

	private Set<IIDEInitializationParticipant> initializationParticipants; // mutex: this
	private Set<InitializationWaiter> initializationWaiters; // mutex: this
	private final List<Runnable> deferredRunnables = new LinkedList<Runnable>();
	
	/**
	 * Before initialization completes, r is queued, and the first such call starts waiting on
	 * every participant; with none, it completes initialization. After completion, each r runs
	 * in its own system job.
	 */
	public void runWhenReady(final Runnable r) {
		boolean doRun = false;
		synchronized(this) {
			if(isInitialized) {
				doRun = true;
			}
			else {
				deferredRunnables.add(r);
				// isInitializing is never reset, so participants are collected and waited on only
				// once.
				if(!isInitializing) {
					isInitializing = true;
					initializationWaiters = new LinkedHashSet<InitializationWaiter>();
					for(IIDEInitializationParticipant participant : getInitializationParticipants()) {
						initializationWaiters.add(new InitializationWaiter(participant));
					}
					// With no participant to wait on, initialization is complete at once.
					if(initializationWaiters.isEmpty()) {
						deferredRunnables.clear();
						isInitialized = true;
						doRun = true;
					}
				}
			}
		}
		if(doRun) {
			/*  The IDE has already been initialized, so the requested
			 *  action is run in a system job.
			 */
			new Job("") {
				{
					setSystem(true);
				}
				protected IStatus run(IProgressMonitor monitor) {
					r.run();
					return Status.OK_STATUS;
				}
			}.schedule();
		}
	}

	/**
	 * Participants are created lazily, once, from the extension point. Entries that fail to
	 * instantiate are logged and skipped.
	 */
	private synchronized Set<IIDEInitializationParticipant> getInitializationParticipants() {
		if(initializationParticipants == null) {
			initializationParticipants = new LinkedHashSet<IIDEInitializationParticipant>();
			IExtensionPoint ep = Platform.getExtensionRegistry().
					getExtensionPoint("com.ti.ccstudio.core.ideInitializationParticipants");
			for(IExtension e : ep.getExtensions()) {
				for(IConfigurationElement elemParticipant : e.getConfigurationElements()) {
					try {
						initializationParticipants.add((IIDEInitializationParticipant) 
								elemParticipant.createExecutableExtension("class"));
					}
					catch(CoreException cx) {
						CCStudioPlugin.log(cx);
					}
				}
			}
		}
		return initializationParticipants;
	}
}
