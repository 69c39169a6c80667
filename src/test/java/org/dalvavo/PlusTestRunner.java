package org.dalvavo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test class against the plus app: its manifest and its resource apk. (The free app's
 * are Robolectric's default, com/android/tools/test_config.properties.)
 */
public class PlusTestRunner extends RobolectricTestRunner {

    public PlusTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** "plus" or "free". */
    protected String app() {
        return "plus";
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        if (!"plus".equals(app())) {
            return super.getBuildSystemApiProperties();
        }
        Properties properties = new Properties();
        try (InputStream in = getClass().getClassLoader()
                .getResourceAsStream("com/android/tools/plus_test_config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }
}
