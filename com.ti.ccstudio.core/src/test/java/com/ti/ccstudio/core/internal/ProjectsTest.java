/*
 * Checks project natures, the open property tester and CCS project detection against real projects
 * in the host's workspace. Every project gets a distinct name: the workspace persists across tests
 * and test classes in the JVM, and creating a project whose name already exists throws.
 */
package com.ti.ccstudio.core.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.core.EquinoxRunner;
import com.ti.ccstudio.core.internal.ide.CCSIDEServices;

import java.io.ByteArrayInputStream;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.TestExpression;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class ProjectsTest {

    @Test
    public void systemNatureGoesFirstOnce() throws Exception {
        IProject project = project("nature", "org.example.nature");
        // Called twice, so the nature must be added only once, ahead of the existing nature.
        CCSSystemNature.addCCSSystemNature(project);
        CCSSystemNature.addCCSSystemNature(project);
        assertArrayEquals(new String[] { CCSSystemNature.ID, "org.example.nature" }, project.getDescription().getNatureIds());
        // getNature returning an instance shows the nature is registered, not just listed in the
        // description.
        assertTrue(project.getNature(CCSSystemNature.ID) instanceof CCSSystemNature);
    }

    @Test
    public void openPropertyTester() throws Exception {
        IProject project = project("tester");
        // Namespace com.ti.ccstudio.core, property open, with no arguments and no expected value,
        // so the tester's boolean result decides the outcome.
        TestExpression open = new TestExpression("com.ti.ccstudio.core", "open", null, null);
        assertEquals(EvaluationResult.TRUE, open.evaluate(new EvaluationContext(null, project)));
        project.close(null);
        assertEquals(EvaluationResult.FALSE, open.evaluate(new EvaluationContext(null, project)));
    }

    @Test
    public void ccsProjectDetection() throws Exception {
        // Either of the two nature ids is enough to make a project count.
        assertTrue(CCSIDEServices.isCCSProject(project("ccsNature", "com.ti.ccstudio.core.ccsNature")));
        assertTrue(CCSIDEServices.isCCSProject(project("managedNature", "com.ti.ccstudio.managedbuild.core.ccsNature")));
        // A .ccsproject file counts only above 150 bytes: 151 ASCII characters pass, 150 do not.
        assertTrue(CCSIDEServices.isCCSProject(file(project("bigCcsproject"), ".ccsproject", "x".repeat(151))));
        assertFalse(CCSIDEServices.isCCSProject(file(project("smallCcsproject"), ".ccsproject", "x".repeat(150))));
        String ccsRoot = "<?xml version=\"1.0\"?>\n<project id=\"com.ti.ccstudio.buildDefinitions.x\">\n";
        // For .cproject and .cdtbuild, the root project element's id must start with
        // com.ti.ccstudio.buildDefinitions; the same id on a nested element doesn't count.
        assertTrue(CCSIDEServices.isCCSProject(file(project("cproject"), ".cproject", ccsRoot)));
        assertFalse(CCSIDEServices.isCCSProject(file(project("otherCproject"), ".cproject",
                "<project id=\"org.example\">\n<x id=\"com.ti.ccstudio.buildDefinitions\"/>\n")));
        assertTrue(CCSIDEServices.isCCSProject(file(project("cdtbuild"), ".cdtbuild", ccsRoot)));
        IProject plain = project("plain", "org.example.nature");
        // The instance check also rejects a project that has only an unrelated nature.
        assertFalse(new CCSIDEServices().handlesProject(plain));
        // null is rejected, and so is a closed project, even one that has the nature.
        assertFalse(CCSIDEServices.isCCSProject(null));
        IProject closed = project("closed", "com.ti.ccstudio.core.ccsNature");
        closed.close(null);
        assertFalse(CCSIDEServices.isCCSProject(closed));
    }

    /**
     * Creates and opens a project with the given natures in the shared workspace; with no natures
     * it is a plain project.
     */
    private static IProject project(String name, String... natures) throws CoreException {
        IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(name);
        description.setNatureIds(natures);
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        project.create(description, null);
        project.open(null);
        return project;
    }

    private static IProject file(IProject project, String name, String content) throws CoreException {
        // Written with force set, using the platform default charset; for ASCII content the file's
        // size equals the string's length.
        project.getFile(name).create(new ByteArrayInputStream(content.getBytes()), true, null);
        return project;
    }
}
