/*
 * Part of the host (Robolectric stands in for the device): runs the app in Robolectric's sandbox
 * with the served Apache HTTP client, not android-all's own copies of its classes, and starts the
 * site stand-in (once, outside the sandbox).
 */
package com.alrizo.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class AppRunner extends RobolectricTestRunner {

	public AppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		SiteServer.start();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass(SiteServer.class)
				.build();
	}
}
