package com.ibm.cics.core.connections;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Starts Equinox once for the test JVM, from the OSGi bundles on the test class path, with the stand-in bundle
 * ({@code stubs/}) and this plug-in (the project root) installed from their folders. The plug-in is then started the
 * way the host starts it, so {@code InternalConnectionsPlugin.start} builds the services.
 * <p>
 * Classes are delegated to the test class path (boot delegation), so a test uses the plug-in's classes directly and
 * gets the same objects the bundles use; {@link ClassPathBundles} tells the framework which bundle such a class
 * belongs to. The instance area (workspace) is a new temporary folder.
 */
public final class TestPlatform {

	public static final String PLUGIN_ID = "com.ibm.cics.core.connections"; //$NON-NLS-1$

	private static BundleContext context;

	private static Path workspace;

	private static Path root;

	/** Symbolic names of the bundle jars on the class path, by path. */
	private static final Map<String, String> BUNDLE_NAMES = new HashMap<>();

	private TestPlatform() {
	}

	/** Starts the framework and the plug-in if they are not running yet, and returns the plug-in. */
	public static synchronized ConnectionsPlugin start() throws Exception {
		if (context == null) {
			root = Path.of(System.getProperty("project.root", "..")).toRealPath(); //$NON-NLS-1$ //$NON-NLS-2$
			Path area = Files.createTempDirectory("cics-connections-test"); //$NON-NLS-1$
			workspace = Files.createDirectories(area.resolve("workspace")); //$NON-NLS-1$
			List<String> bundles = new ArrayList<>();
			for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) { //$NON-NLS-1$
				String name = bundleName(entry);
				// the framework runs from the class path; the stand-in bundle is installed from its folder below
				if (name != null) {
					BUNDLE_NAMES.put(Path.of(entry).toAbsolutePath().normalize().toString(), name);
				}
				if (name != null && !name.equals("org.eclipse.osgi") && !name.equals("com.ibm.cics.core.comm")) { //$NON-NLS-1$ //$NON-NLS-2$
					boolean start = name.equals("org.eclipse.core.runtime") || name.equals("org.apache.felix.scr"); //$NON-NLS-1$ //$NON-NLS-2$
					bundles.add("reference:file:" + entry + (start ? "@start" : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
			bundles.add("reference:file:" + batikBundle(area)); //$NON-NLS-1$
			bundles.add("reference:file:" + root.resolve("stubs")); //$NON-NLS-1$ //$NON-NLS-2$
			bundles.add("reference:file:" + root); //$NON-NLS-1$
			Map<String, String> props = new HashMap<>();
			props.put("osgi.bundles", String.join(",", bundles)); //$NON-NLS-1$ //$NON-NLS-2$
			props.put("osgi.configuration.area", area.resolve("configuration").toUri().toString()); //$NON-NLS-1$ //$NON-NLS-2$
			props.put("osgi.instance.area", workspace.toUri().toString()); //$NON-NLS-1$
			props.put("osgi.install.area", area.toUri().toString()); //$NON-NLS-1$
			props.put("osgi.clean", "true"); //$NON-NLS-1$ //$NON-NLS-2$
			props.put("osgi.noShutdown", "true"); //$NON-NLS-1$ //$NON-NLS-2$
			props.put("eclipse.ignoreApp", "true"); //$NON-NLS-1$ //$NON-NLS-2$
			props.put("osgi.parentClassloader", "app"); //$NON-NLS-1$ //$NON-NLS-2$
			props.put("org.osgi.framework.bootdelegation", "*"); //$NON-NLS-1$ //$NON-NLS-2$
			// jface asks for the SVG image capability of the SWT fragment that the workbench run installs
			props.put("org.osgi.framework.system.capabilities.extra", "eclipse.swt;image.format=svg"); //$NON-NLS-1$ //$NON-NLS-2$
			EclipseStarter.setInitialProperties(props);
			context = EclipseStarter.startup(new String[0], null);
			// Classes come from the class path, so no class load triggers a lazy start: start the runtime's
			// bundles and the stand-in bundle as the host would on first use.
			for (Bundle bundle : context.getBundles()) {
				String name = bundle.getSymbolicName();
				if (bundle.getHeaders().get("Bundle-Activator") != null && bundle.getState() != Bundle.INSTALLED //$NON-NLS-1$
						&& (name.startsWith("org.eclipse.equinox.") || name.startsWith("org.eclipse.core.runtime") //$NON-NLS-1$ //$NON-NLS-2$
								|| name.equals("org.eclipse.core.jobs") || name.equals("com.ibm.cics.core.comm"))) { //$NON-NLS-1$ //$NON-NLS-2$
					bundle.start();
				}
			}
		}
		Bundle plugin = bundle(PLUGIN_ID);
		if (plugin.getState() != Bundle.ACTIVE) {
			plugin.start();
		}
		return ConnectionsPlugin.getDefault();
	}

	/** Stops and starts the plug-in, as a restart of the workbench would; preferences and files stay. */
	public static ConnectionsPlugin restart() throws Exception {
		start();
		bundle(PLUGIN_ID).stop();
		return start();
	}

	/** The instance area (workspace) of the running framework. */
	public static Path workspace() {
		return workspace;
	}

	public static Bundle bundle(String symbolicName) {
		return bundle(symbolicName, context);
	}

	private static Bundle bundle(String symbolicName, BundleContext context) {
		for (Bundle bundle : context.getBundles()) {
			if (symbolicName.equals(bundle.getSymbolicName())) {
				return bundle;
			}
		}
		throw new IllegalStateException(symbolicName + " is not installed"); //$NON-NLS-1$
	}

	/**
	 * Finds the bundle of a class that was loaded from the class path (registered in META-INF/services), so that
	 * FrameworkUtil.getBundle works as it does in the host.
	 */
	public static final class ClassPathBundles implements FrameworkUtilHelper {
		@Override
		public Optional<Bundle> getBundle(Class<?> type) {
			BundleContext system = EclipseStarter.getSystemBundleContext();
			if (system == null || type.getProtectionDomain().getCodeSource() == null) {
				return Optional.empty();
			}
			try {
				Path path = Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
				String name = path.startsWith(root.resolve("stubs")) ? "com.ibm.cics.core.comm" //$NON-NLS-1$ //$NON-NLS-2$
						: path.startsWith(root) ? PLUGIN_ID : BUNDLE_NAMES.get(path.toString());
				return Optional.ofNullable(name == null ? null : bundle(name, system));
			} catch (URISyntaxException e) {
				return Optional.empty();
			}
		}
	}

	private static String bundleName(String entry) {
		if (!entry.endsWith(".jar")) { //$NON-NLS-1$
			return null;
		}
		try (JarFile jar = new JarFile(entry)) {
			Manifest manifest = jar.getManifest();
			String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName"); //$NON-NLS-1$
			return name == null ? null : name.split(";")[0].trim(); //$NON-NLS-1$
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The batik jars on Maven Central are no bundles; the CSS bundles ask for one named org.apache.batik.css. Its
	 * classes come from the class path, so a bundle with the manifest alone, exporting their packages, is enough here.
	 */
	private static Path batikBundle(Path area) throws IOException {
		Set<String> exports = new TreeSet<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) { //$NON-NLS-1$
			String file = Path.of(entry).getFileName().toString();
			if (file.startsWith("batik-") || file.startsWith("xml-apis-ext") || file.startsWith("xmlgraphics-commons")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				try (JarFile jar = new JarFile(entry)) {
					jar.stream().map(JarEntry::getName).filter(n -> n.endsWith(".class") && n.indexOf('/') > 0 && !n.startsWith("META-INF")) //$NON-NLS-1$ //$NON-NLS-2$
							.map(n -> n.substring(0, n.lastIndexOf('/')).replace('/', '.'))
							.forEach(p -> exports.add(p + ";version=\"" + (p.startsWith("org.w3c.") ? "1.3.0" : "1.19.0") + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				}
			}
		}
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0"); //$NON-NLS-1$
		attributes.putValue("Bundle-ManifestVersion", "2"); //$NON-NLS-1$ //$NON-NLS-2$
		attributes.putValue("Bundle-SymbolicName", "org.apache.batik.css"); //$NON-NLS-1$ //$NON-NLS-2$
		attributes.putValue("Bundle-Version", "1.19.0"); //$NON-NLS-1$ //$NON-NLS-2$
		attributes.putValue("Export-Package", String.join(",", exports)); //$NON-NLS-1$ //$NON-NLS-2$
		Path jar = area.resolve("org.apache.batik.css.jar"); //$NON-NLS-1$
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()), manifest)) {
			// the manifest is the whole bundle
		}
		return jar;
	}
}
