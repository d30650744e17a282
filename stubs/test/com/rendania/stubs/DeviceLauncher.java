package com.rendania.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.rendania.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the device: starts the stub server with the data in stubs/data, starts the app's
 * launcher Activity from the launcher intent as Android would, lets the main looper and the
 * background work settle, and prints what a person would see. Run it with the README's start
 * command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLauncher {

    @Test
    public void launch() throws Exception {
        StubServer server = new StubServer(18080, new File("stubs/data"), new File("target/stub-devices.properties"));
        Application application = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9a1e07d4b3c8");

        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        System.out.println("device: started " + activity.getClass().getName());
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        View popup = activity.findViewById(R.id.promopopupContainer);
        if (popup != null && popup.getVisibility() == View.VISIBLE) {
            System.out.println("device: promo popup shows: " + shadowOf((WebView) popup.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data);
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("device: toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Intent started; (started = shadowOf(application).getNextStartedActivity()) != null; ) {
            System.out.println("device: activity started: " + started);
        }
        server.stop();
    }
}
