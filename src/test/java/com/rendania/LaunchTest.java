/*
 * Launch tests. A release launch registers, reads the app id and server, and shows the promo
 * popup. A demo build accepts another server, while a release build ignores it. A push launch
 * makes no request and sends no broadcast. DemoApplication swaps only the demo string, so the same
 * code takes its demo path.
 */
package com.rendania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class LaunchTest extends AppTestBase {

    /** The app as its demo build: the demo resource reads "1". */
    public static class DemoApplication extends AppsBuilderApplication {
        @Override
        public Resources getResources() {
            Resources resources = super.getResources();
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String getString(int id) {
                    // Every other resource id is answered by the real resources.
                    return id == R.string.demo ? "1" : super.getString(id);
                }
            };
        }
    }

    @Test
    public void releaseLaunchRegistersOnceAndShowsPromo() throws Exception {
        // Set before launch to check that a release launch turns it back off.
        app.setNoLandscape(true);
        final Activity activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();

        // Waits for both conditions, since the promo popup and registration finish on different
        // threads.
        waitFor(() -> activity.findViewById(R.id.promopopupContainer) != null && !AppsBuilderApplication.getAppsBuilderId(app).isEmpty());
        assertEquals("1", AppsBuilderApplication.getAppsBuilderId(app));
        assertEquals(1042, AppsBuilderApplication.getAppId());
        assertEquals("http://127.0.0.1:18080/", app.getServer());
        assertFalse(app.isDemoApp());
        assertFalse(app.noLandscape());
        // The first broadcast of the launch carries the gcm extra set to true.
        assertTrue(shadowOf(app).getBroadcastIntents().get(0).getBooleanExtra("gcm", false));
        // isFirstStart is true once after registration and false on the next call.
        assertTrue(app.isFirstStart(activity));
        assertFalse(app.isFirstStart(activity));

        View popup = activity.findViewById(R.id.promopopupContainer);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertTrue(shadowOf((WebView) popup.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data.contains("Welcome to Rendania"));

        // Across both launches the server sees three requests but only one registration, because
        // the first launch stored the id.
        Robolectric.buildActivity(AppsBuilderMain.class).setup();
        waitFor(() -> server.requests.size() == 3);
        assertEquals(1, server.requests.stream().filter(r -> r.equals("/device/register")).count());
    }

    @Test
    @Config(application = DemoApplication.class)
    public void demoLaunchKeepsTheServerItIsGiven() throws Exception {
        final List<AppsBuilderApplication.ABMode> modes = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppsBuilderApplication demo = (AppsBuilderApplication) activity.getApplication();
        // modes::add serves as the OnABModeListener, recording each mode init reports.
        demo.init(activity, modes::add);
        waitFor(() -> !AppsBuilderApplication.getAppsBuilderId(demo).isEmpty());

        assertEquals(AppsBuilderApplication.ABMode.DEMO, modes.get(0));
        demo.setServer(activity, "http://127.0.0.1:18080/demo/");
        assertEquals("http://127.0.0.1:18080/demo/", demo.getServer());
    }

    @Test
    public void releaseServerIsAlwaysBaseurl() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A release build keeps baseurl whatever server is passed.
        app.setServer(activity, "http://127.0.0.1:18080/demo/");
        assertEquals("http://127.0.0.1:18080/", app.getServer());
    }

    @Test
    public void pushLaunchRunsNothingElse() throws Exception {
        Intent push = new Intent().putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "");
        Robolectric.buildActivity(AppsBuilderMain.class, push).setup();
        // Gives any background thread time to run before checking that none did any work.
        Thread.sleep(300);

        assertTrue(server.requests.isEmpty());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
