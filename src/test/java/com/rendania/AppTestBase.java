/*
 * Before each test, starts a fresh stub HTTP server on port 18080 serving stubs/data and gets the
 * app under Robolectric with a fixed Android ID. The server is stopped after each test.
 */
package com.rendania;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.rendania.stubs.StubServer;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the stub server on the baseurl port with the example data in stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected StubServer server;
    protected AppsBuilderApplication app;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(18080, new File("stubs/data"), folder.newFile());
        app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
        // A fixed Android ID makes the device registration request predictable.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper while background work goes on, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs at most 250 rounds of 20 ms, about five seconds. Each round idles the main looper
        // so that work posted with runOnUiThread runs. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }
}
