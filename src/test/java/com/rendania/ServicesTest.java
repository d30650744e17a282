/*
 * Service tests against the stub server: the promo popup and its OK button, image loading through
 * the memory cache, and the location listener's clock difference. They also cover the Play
 * services location client and Facebook login from a cached token or from a new session.
 * forgetFacebook runs before each test because the Facebook SDK keeps a static session and context
 * that Robolectric does not reset.
 */
package com.rendania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ServicesTest extends AppTestBase {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<AppsBuilderApplication.ABResult> results = new ArrayList<>();

    @Before
    public void forgetFacebook() throws Exception {
        // Robolectric resets Android's state between tests, not Facebook's.
        Session.setActiveSession(null);
        // staticContext is static, so it is cleared by setting it on a null target.
        Field context = Session.class.getDeclaredField("staticContext");
        context.setAccessible(true);
        context.set(null, null);
    }

    @Test
    public void promoPopupOkHidesItAndContinues() throws Exception {
        // App 1042 has a promo message in the stub data, so the callback waits until OK is
        // pressed.
        app.setAppId(activity, 1042);
        // Called on the test thread here, whereas the launcher runs it on a thread of its own.
        app.getForPromoPopup(activity, results::add);
        waitFor(() -> activity.findViewById(R.id.mbButton) != null);
        assertTrue(results.isEmpty());

        activity.findViewById(R.id.mbButton).performClick();
        // OK hides the container rather than removing it, then reports exactly once.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.promopopupContainer).getVisibility());
        assertEquals(1, results.size());
    }

    @Test
    public void promoPopupWithoutMessageOrServerContinues() throws Exception {
        // App 7 has no message, so the listener is called without a popup. With the server
        // stopped, the second call does the same.
        app.setAppId(activity, 7);
        app.getForPromoPopup(activity, results::add);
        server.stop();
        app.getForPromoPopup(activity, results::add);

        assertEquals(2, results.size());
        assertNull(activity.findViewById(R.id.promopopupContainer));
    }

    @Test
    public void imagesComeFromTheServerThenFromTheMemoryCache() throws Exception {
        final String url = app.getServer() + "images/logo.png";
        final List<Bitmap> images = new ArrayList<>();
        // A max width and height of 0 leave the image unscaled, so it keeps the stub image's width
        // of 8 pixels.
        AppsBuilderApplication.addImageRequest(activity, new ImageRequest(url, images::add, 0, 0, null, null));
        waitFor(() -> images.size() == 1);
        assertEquals(8, images.get(0).getWidth());

        ImageLoader loader = AppsBuilderApplication.getImageLoader(activity);
        ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            }

            public void onErrorResponse(VolleyError error) {
            }
        };
        loader.get(url, listener);
        // isCached with 0, 0 matches the cache key of the unscaled request made by get.
        waitFor(() -> loader.isCached(url, 0, 0));
        server.stop();
        // With the server down the bitmap can only come from the memory cache, and get returns it
        // at once.
        assertEquals(8, loader.get(url, listener).getBitmap().getWidth());
    }

    @Test
    public void onlyGpsFixesSetTheClockDifference() throws Exception {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Reset so the assertion sees only what the simulated fixes set.
        AppsBuilderExtra.setGpsTimeDifference(0);
        app.init(activity, mode -> { });
        waitFor(() -> !AppsBuilderApplication.getAppsBuilderId(app).isEmpty());

        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        // A network fix a minute ahead of the clock must not change the difference.
        network.setTime(System.currentTimeMillis() + 60000);
        shadowOf(manager).simulateLocation(network);
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setTime(System.currentTimeMillis() - 30000);
        // A GPS fix 30 s behind the clock sets the difference near -30000 ms. The ±1000 ms window
        // allows for time passing between setTime and the listener.
        shadowOf(manager).simulateLocation(gps);
        shadowOf(activity.getMainLooper()).idle();

        assertTrue(AppsBuilderExtra.gpsTimeDifference < -29000 && AppsBuilderExtra.gpsTimeDifference > -31000);
        // Without Play services installed, no location client is made.
        assertNull(AppsBuilderApplication.mLocationClient);
    }

    @Test
    public void playServicesConnectTheLocationClient() {
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        // Installing the Play services package is enough for the location client to be created and
        // connected here.
        shadowOf(activity.getPackageManager()).installPackage(services);

        new AppsBuilderExtra().initUserLocationRetrieve(activity, app);
        assertTrue(AppsBuilderApplication.mLocationClient.isConnected());
    }

    @Test
    public void cachedFacebookTokenLogsInAndRegistersWithTheServer() throws Exception {
        // A token valid for an hour is cached where the Facebook SDK looks first, so the login
        // opens without starting the login activity.
        Bundle token = new Bundle();
        TokenCachingStrategy.putToken(token, "cached-token");
        TokenCachingStrategy.putExpirationDate(token, new Date(System.currentTimeMillis() + 3600000));
        TokenCachingStrategy.putSource(token, AccessTokenSource.FACEBOOK_APPLICATION_WEB);
        new SharedPreferencesTokenCachingStrategy(app).save(token);

        app.facebookLoginClicked(activity, "1042", null, results::add);
        // The app posts the cached token to the stub server, and SUCCESS is reported.
        waitFor(() -> server.facebookTokens.contains("cached-token"));
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, results.get(0));
        assertTrue(app.getFacebookAuthenticate());
        results.clear();
        // With a Facebook login, the page auth check passes at once even with a null view.
        app.checkAuthApp(activity, null, new JSONObject("{\"pageoption\":{\"auth\":{}}}"), results::add, false);
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, results.get(0));

        app.onClickLogout(activity);
        assertFalse(app.getFacebookAuthenticate());

        // A second logout without an active session must not throw.
        Session.setActiveSession(null);
        app.onClickLogout(activity);
    }

    @Test
    public void newFacebookSessionStartsTheLoginOnlyWithNetwork() {
        app.facebookLoginClicked(activity, "1042", null, results::add);
        // With no cached token, a new session starts the Facebook LoginActivity.
        assertEquals("com.facebook.LoginActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Session.setActiveSession(null);
        // Without an active network the app shows a toast, starts nothing, and never calls back.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.facebookLoginClicked(activity, "1042", null, results::add);
        assertEquals("Check your internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(results.isEmpty());
    }
}
