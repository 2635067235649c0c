/*
 * Runs the app's tests under Robolectric, but keeps the org.apache.http, backend and social
 * packages out of Robolectric's instrumenting class loader, so the JVM's own loader loads them
 * once and their static state lasts from one test to the next.
 */
package com.alvotra.android.fitapp4you;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with httpclient 4.5 and the stand-in servers loaded once for the whole JVM: the
 * old org.apache.http classes of android-all stay out of the app's way, and every test sees the
 * same running servers and what they hold.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from Robolectric's own configuration for the method, so only these three
        // exclusions are added; the trailing dot limits each prefix to that package and its
        // subpackages.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("backend.")
                .doNotAcquirePackage("social.")
                .build();
    }
}
