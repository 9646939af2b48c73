/*
 * A Robolectric runner for the app's tests. It keeps org.apache.http out of the instrumented
 * sandbox, and it offers idleUntil for waiting on work that reports back through the main looper.
 */
package com.lantalix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the app under Robolectric with httpclient 4.5 taken from the test class path rather than
 * android-all's own older org.apache.http classes (those break TLS inside the sandbox).
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// This starts from Robolectric's default configuration for each test method and only adds
		// the package exclusion.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").build();
	}

	/** Runs the main looper until the condition holds (the app's network threads post back to it). */
	public static void idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Each pass runs the tasks already posted to the main looper, so work posted by
			// background threads gets processed.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The deadline is checked after the condition and measured in wall-clock time, so the
			// condition always gets one last check before the AssertionError.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met within " + timeoutMs + " ms");
			}
			// The 50 ms sleep gives background threads time to post their results before the next
			// pass.
			Thread.sleep(50);
		}
	}
}
