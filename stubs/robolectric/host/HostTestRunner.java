/*
 * Host stand-in for the device's Apache HTTP client: android-all holds only a few of the
 * platform's org.apache.http classes (SSLSocketFactory among them), which don't fit the client
 * library beside them, so an https request through signpost's commons client fails. This runner
 * leaves the whole package to the test's class path, where the client library comes first, as a
 * device serves one whole client. Every test runs with it, so all share one sandbox.
 */
package host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostTestRunner extends RobolectricTestRunner {

	public HostTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.build();
	}
}
