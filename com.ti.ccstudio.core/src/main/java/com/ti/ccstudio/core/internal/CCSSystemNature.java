/*
 * Marker project nature whose configure and deconfigure do nothing. The static helper puts its ID
 * at the front of a project's nature list inside a workspace operation. The description is saved
 * with AVOID_NATURE_CONFIG, so adding the nature does not call configure. CoreExceptions from the
 * check or the update are logged rather than rethrown.
 */
package com.ti.ccstudio.core.internal;

import com.ti.ccstudio.core.CCStudioPlugin;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class CCSSystemNature implements IProjectNature {

    public final static String ID = "com.ti.ccstudio.core.ccsSystemNature";

    private IProject project;

    /**
     * Adds the CCSSystemNature to the passed-in project, as long as it hasn't been added already.
     */
    public static void addCCSSystemNature(final IProject project) {
        try {
            // Returns early if the nature is already present, so the ID is never listed twice.
            if (project.hasNature(ID)) {
                return;
            }

            IWorkspace ws = ResourcesPlugin.getWorkspace();
            // Holds the modify rule on this project only. AVOID_UPDATE postpones resource change
            // notifications until the runnable ends.
            ws.run(new IWorkspaceRunnable() {
                @Override
                public void run(IProgressMonitor monitor) throws CoreException {
                    IProjectDescription projectDescription = project.getDescription();

                    List<String> natures = new LinkedList<String>(Arrays.asList(projectDescription.getNatureIds()));
                    // Index 0 makes this the project's first nature ID.
                    natures.add(0, ID);
                    projectDescription.setNatureIds(natures.toArray(new String[natures.size()]));

                    project.setDescription(projectDescription, IResource.AVOID_NATURE_CONFIG, monitor);
                }
            }, ws.getRuleFactory().modifyRule(project), IWorkspace.AVOID_UPDATE, null);
        }
        catch (CoreException cx) {
            CCStudioPlugin.log(cx);
        }
    }


    @Override
    public void setProject(IProject project) {
        this.project = project;
    }

    @Override
    public IProject getProject() {
        return project;
    }

    @Override
    public void configure() throws CoreException {
    }

    @Override
    public void deconfigure() throws CoreException {
    }

}
