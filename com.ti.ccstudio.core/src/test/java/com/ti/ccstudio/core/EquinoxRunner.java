/*
 * Lets JUnit test classes run against classes loaded from bundles. The constructor starts or
 * reuses the framework, reloads the named class through the host bundle and hands it to a standard
 * JUnit 4 runner; description and run simply delegate to it. Start-up is guarded by the static
 * context, which is set once under the class lock, so every test class in the JVM shares one
 * framework and one workspace. Candidate bundles are chosen by reading each one's manifest. A
 * shutdown hook saves the workspace and stops the framework when the JVM exits.
 */
package com.ti.ccstudio.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Runs a test class inside an Equinox host, started once per JVM with the bundles of the test
 * class path, the manifest-only stand-ins in stubs/ and target/test-classes as a fragment of
 * com.ti.ccstudio.core. The test class is loaded through com.ti.ccstudio.core.
 */
public class EquinoxRunner extends Runner {

    /**
     * Relative to the working directory. It is deleted and rebuilt on the first start, so nothing
     * left there by an earlier run survives.
     */
    public static final String HOST_DIR = "target/host";
    /**
     * Passed to p2 as eclipse.p2.profile; tests add and remove a profile with this id.
     */
    public static final String P2_PROFILE = "TestProfile";

    /**
     * Set by the first startHost call and never cleared; null means the framework is not running
     * yet.
     */
    private static BundleContext context;

    private final Runner runner;

    public EquinoxRunner(Class<?> testClass) throws Exception {
        // The class is reloaded by name through the bundle so the tests see the running bundles'
        // classes and shared state, not the copies on the JUnit class path.
        runner = new BlockJUnit4ClassRunner(startHost().loadClass(testClass.getName()));
    }

    @Override
    public Description getDescription() {
        return runner.getDescription();
    }

    @Override
    public void run(RunNotifier notifier) {
        runner.run(notifier);
    }

    private static synchronized Bundle startHost() throws Exception {
        if (context == null) {
            File host = new File(HOST_DIR).getAbsoluteFile();
            // Clears the previous run's install, configuration and workspace areas so each JVM
            // starts from empty directories.
            delete(host);
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("osgi.install.area", new File(host, "ccs/eclipse").toURI().toString());
            properties.put("osgi.configuration.area", new File(host, "configuration").toURI().toString());
            properties.put("osgi.instance.area", new File(host, "workspace").toURI().toString());
            // app makes the application class loader the parent of bundle class loaders. With boot
            // delegation limited to the listed packages, JUnit and Hamcrest types are shared with
            // the caller, so annotations and assertion errors are the same classes on both sides.
            properties.put("osgi.parentClassloader", "app");
            properties.put("osgi.compatibility.bootdelegation", "false");
            properties.put("org.osgi.framework.bootdelegation",
                    "org.junit,org.junit.*,org.hamcrest,org.hamcrest.*,junit.*,javax.*,org.xml.*,org.w3c.*");
            properties.put("eclipse.p2.profile", P2_PROFILE);
            properties.put("com.ti.common.core.testMode", "true");
            EclipseStarter.setInitialProperties(properties);
            // No arguments and no runnable: the framework only starts here, and bundles are
            // installed below.
            context = EclipseStarter.startup(new String[0], null);

            List<File> locations = new ArrayList<File>();
            // Any class path entry whose manifest has a Bundle-SymbolicName becomes a bundle;
            // entries without one are skipped below.
            for (String entry : System.getProperty("surefire.test.class.path").split(File.pathSeparator)) {
                locations.add(new File(entry));
            }
            for (File stub : new File("../stubs").listFiles()) {
                locations.add(stub);
            }
            for (File location : locations) {
                String name = symbolicName(location);
                // org.eclipse.osgi is left out because the running framework is that bundle
                // (bundle 0). The reference: prefix installs each location in place rather than
                // copying it.
                if (name != null && !name.equals("org.eclipse.osgi")) {
                    context.installBundle("reference:" + location.getAbsoluteFile().toURI());
                }
            }
            // null resolves every unresolved bundle in one pass, so fragments attach to their
            // hosts before any host starts.
            context.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(null);
            // Only these four are started explicitly, in this order, so the component runtime and
            // the p2 services are up before com.ti.ccstudio.core starts.
            for (String name : new String[] { "org.apache.felix.scr", "org.eclipse.equinox.p2.core",
                    "org.eclipse.equinox.p2.engine", "com.ti.ccstudio.core" }) {
                bundle(name).start();
            }
            // Reflection is needed because the workspace types live in bundles, not in this
            // class's loader. save(true, null) does a full save before shutdown; any failure is
            // only printed, since the JVM is already exiting.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    Object workspace = bundle("org.eclipse.core.resources")
                            .loadClass("org.eclipse.core.resources.ResourcesPlugin").getMethod("getWorkspace").invoke(null);
                    workspace.getClass().getMethod("save", boolean.class, bundle("org.eclipse.equinox.common")
                            .loadClass("org.eclipse.core.runtime.IProgressMonitor")).invoke(workspace, true, null);
                    EclipseStarter.shutdown();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }));
        }
        return bundle("com.ti.ccstudio.core");
    }

    /**
     * Linear scan over the installed bundles that returns the first match. A missing bundle throws
     * instead of returning null, so the failure shows at the call site.
     */
    private static Bundle bundle(String symbolicName) {
        for (Bundle b : context.getBundles()) {
            if (symbolicName.equals(b.getSymbolicName())) {
                return b;
            }
        }
        throw new IllegalStateException(symbolicName + " is not installed");
    }

    /**
     * Reads the manifest from a .jar file or from a directory's META-INF/MANIFEST.MF; anything
     * else yields null. Header parameters are dropped, so "a.b;singleton:=true" gives "a.b".
     */
    private static String symbolicName(File location) throws Exception {
        Manifest manifest = null;
        if (location.isFile() && location.getName().endsWith(".jar")) {
            try (JarFile jar = new JarFile(location)) {
                manifest = jar.getManifest();
            }
        }
        else if (new File(location, "META-INF/MANIFEST.MF").isFile()) {
            try (InputStream in = new FileInputStream(new File(location, "META-INF/MANIFEST.MF"))) {
                manifest = new Manifest(in);
            }
        }
        String name = (manifest != null) ? manifest.getMainAttributes().getValue("Bundle-SymbolicName") : null;
        return (name != null) ? name.split(";")[0].trim() : null;
    }

    /**
     * Depth-first: children go before their directory, because File.delete fails on a non-empty
     * directory. Failures are ignored, and a missing path is a no-op.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
