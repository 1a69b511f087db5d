import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.ParentRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs each test inside MicroEmulator's headless device: the test class, and the game classes it
 * uses, are loaded by the emulator's MIDlet class loader as the emulator loads a MIDlet, so MIDP
 * classes work and the game finds its files. Every test method gets a loader of its own, as every
 * start of a MIDlet does, so no static state passes from one test to the next.
 */
public final class EmulatorRunner extends ParentRunner {
	/**
	 * Started by the first load call and kept for every test after it, so the device is set up
	 * only once.
	 */
	private static Common emulator;
	private final List children = new ArrayList();

	public EmulatorRunner(Class testClass) throws InitializationError {
		super(testClass);
		Method[] methods = testClass.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getAnnotation(Test.class) != null) {
				final String name = methods[i].getName();
				children.add(new BlockJUnit4ClassRunner(load(testClass)) {
					// The copy's class holds every test method; this child keeps only the one
					// named, so each method runs once, under its own loader.
					protected List getChildren() {
						List all = super.getChildren();
						List one = new ArrayList();
						for (int m = 0; m < all.size(); m++) {
							if (((FrameworkMethod) all.get(m)).getName().equals(name)) {
								one.add(all.get(m));
							}
						}
						return one;
					}
				});
			}
		}
	}

	protected List getChildren() {
		return children;
	}

	protected Description describeChild(Object child) {
		return ((Runner) child).getDescription();
	}

	protected void runChild(Object child, RunNotifier notifier) {
		((Runner) child).run(notifier);
	}

	private static Class load(Class testClass) throws InitializationError {
		try {
			if (emulator == null) {
				Headless headless = new Headless();
				// Headless keeps its Common in a private field, read here by the name "emulator".
				Field field = Headless.class.getDeclaredField("emulator");
				field.setAccessible(true);
				emulator = (Common) field.get(headless);
				List params = new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--logCallLocation", "false",
						"--resizableDevice", "240", "320" }));
				emulator.initParams(params, new DeviceEntry("Default device", null,
						"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
				// MIDP classes reach the emulator through this static bridge, so it is set before
				// any test class is loaded.
				MIDletBridge.setMicroEmulator(emulator);
			}
			// Each call makes a new loader, so the game classes it loads start with fresh static
			// state.
			MIDletClassLoader loader = new MIDletClassLoader(EmulatorRunner.class.getClassLoader()) {
				// JUnit and the emulator stay the runner's: the test's annotations and the running device are theirs
				public boolean classLoadByParent(String name) {
					return name.startsWith("org.junit.") || name.startsWith("org.hamcrest.") || name.startsWith("org.microemu.")
							|| super.classLoadByParent(name);
				}
			};
			MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
			config.setDelegationType("delegating");
			config.addAppClass("GameMidlet");
			// The test class must come from this loader, so that its references to game classes
			// resolve through it and not through the parent.
			config.addAppClass(testClass.getName());
			loader.configure(config, true);
			// The game's resources are read through the loader set here; each call replaces it.
			MIDletResourceLoader.classLoader = loader;
			// The class returned is this loader's copy, not the testClass passed in.
			return loader.loadClass(testClass.getName());
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}
}
