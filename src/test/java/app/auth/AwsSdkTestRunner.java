package app.auth;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric for tests that reach the AWS SDK's own HTTP transport: android-all holds a few
 * legacy org.apache.http classes under the names of Apache HttpClient's, so that package is left
 * to the class path, where HttpClient comes first.
 */
public class AwsSdkTestRunner extends RobolectricTestRunner {
    public AwsSdkTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                // a class too, so the sandbox is not shared with the default configuration's
                // (package lists are not part of its identity)
                .doNotAcquireClass("org.apache.http.conn.ssl.AllowAllHostnameVerifier").build();
    }
}
