package com.ibm.cics.core.connections;

import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * Runs a real workbench (one window in the IDE's resource perspective, with the plug-in's contributions) in the
 * framework of {@link TestPlatform}, on the calling thread, which must be the thread of {@link Display#getDefault()}.
 * The check runs in the UI thread once the window is open; then the workbench closes, and what the check threw is
 * thrown from {@link #run}. A JVM can run several workbenches one after the other, but Eclipse adds the contributions to
 * the window's trim only to the first: a test of the trim must be the first to run a workbench in its JVM.
 */
public final class TestWorkbench {

	/** A check run inside the workbench. */
	public interface Check {
		void run(IWorkbenchWindow window) throws Exception;
	}

	private TestWorkbench() {
	}

	private static boolean started;

	public static void run(Check check) throws Exception {
		TestPlatform.start();
		if (!started) {
			BundleContext context = TestPlatform.bundle(TestPlatform.PLUGIN_ID).getBundleContext();
			// No class load from the class path activates a lazy bundle: start the bundles as their first use would.
			for (Bundle bundle : context.getBundles()) {
				if ((bundle.getState() & (Bundle.RESOLVED | Bundle.STARTING)) != 0 && bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
					bundle.start();
				}
			}
			// The workbench asks for the context of the application that runs it; here no application runs. (Registered
			// by the framework, so that a restart of the plug-in does not take it away.)
			context.getBundle(0).getBundleContext().registerService(IApplicationContext.class, new ApplicationContext(), null);
			started = true;
		}
		Display display = Display.getDefault();
		Throwable[] failure = new Throwable[1];
		PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {

			@Override
			public void initialize(IWorkbenchConfigurer configurer) {
				configurer.setSaveAndRestore(false);
			}

			@Override
			public String getInitialWindowPerspectiveId() {
				return "org.eclipse.ui.resourcePerspective"; //$NON-NLS-1$
			}

			@Override
			public void postStartup() {
				display.asyncExec(() -> {
					try {
						check.run(getWorkbenchConfigurer().getWorkbench().getActiveWorkbenchWindow());
					} catch (Throwable t) {
						failure[0] = t;
					} finally {
						getWorkbenchConfigurer().getWorkbench().close();
					}
				});
			}
		});
		if (failure[0] instanceof Exception) {
			throw (Exception) failure[0];
		} else if (failure[0] != null) {
			throw (Error) failure[0];
		}
	}

	/** The context of an application without branding. */
	private static final class ApplicationContext implements IApplicationContext {

		@Override
		public Map<String, Object> getArguments() {
			// each run starts from the plug-ins' contributions, not from the window the last run left
			return Map.of(APPLICATION_ARGS, new String[] { "-clearPersistedState", "-persistState", "false" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		@Override
		public void applicationRunning() {
		}

		@Override
		public String getBrandingApplication() {
			return null;
		}

		@Override
		public String getBrandingName() {
			return null;
		}

		@Override
		public String getBrandingDescription() {
			return null;
		}

		@Override
		public String getBrandingId() {
			return null;
		}

		@Override
		public String getBrandingProperty(String key) {
			return null;
		}

		@Override
		public Bundle getBrandingBundle() {
			return null;
		}

		@Override
		public void setResult(Object result, IApplication application) {
		}
	}

	/** Runs the UI thread's event loop until the condition holds, for at most 10 seconds; returns the condition. */
	public static boolean waitFor(BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.timerExec(50, () -> {
				});
				display.sleep();
			}
		}
		return condition.getAsBoolean();
	}

	/** The first control of the type under the composite, depth first, that matches; or null. */
	public static <T extends Control> T find(Composite composite, Class<T> type, Predicate<T> matches) {
		for (Control child : composite.getChildren()) {
			if (type.isInstance(child) && matches.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T found = find((Composite) child, type, matches);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
