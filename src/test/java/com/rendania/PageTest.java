/*
 * Drives AppsBuilderFragmentActionView through a plain Activity and the stub server. The page
 * opens the URI from its arguments as an ACTION_VIEW intent, adds sms_body only for the SMS itype,
 * and pops its history on pause. With page login enabled, a form blocks the page until the server
 * accepts a login. That login then holds for later pages until logout.
 */
package com.rendania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PageTest extends AppTestBase {

    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    private final Activity activity = controller.get();

    /** Opens an action page whose JSON is categories[0], with or without page login. */
    private void openPage(boolean auth, String uri, String itype) throws Exception {
        // One category whose pageoption.auth.enable turns page login on or off; position [0]
        // points the page at it.
        app.setJsonApp(activity, new JSONObject("{\"categories\":[{\"pageoption\":{\"auth\":{\"enable\":" + auth + "}}}]}"));
        Bundle args = new Bundle();
        args.putIntegerArrayList("position", new ArrayList<>(Arrays.asList(0)));
        args.putString("uri", uri);
        args.putString("itype", itype);
        args.putString("sms_body", "See you at 8");
        AppsBuilderFragmentActionView page = new AppsBuilderFragmentActionView();
        page.setArguments(args);
        // Added with a back stack entry so the pause check can see it removed. Running pending
        // transactions makes the page's onActivityCreated run before openPage returns.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, page).addToBackStack(null).commit();
        activity.getFragmentManager().executePendingTransactions();
    }

    private void login(String username, String password) {
        ((TextView) activity.findViewById(R.id.username)).setText(username);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        // Pressing the form's button runs the login check set up in Utilities.checkForAppAuth.
        activity.findViewById(R.id.loginButton).performClick();
    }

    @Test
    public void actionPageOpensItsUriAndLeavesTheHistoryOnPause() throws Exception {
        openPage(false, "sms:5550100", "SMS");

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("sms:5550100", opened.getDataString());
        assertEquals("See you at 8", opened.getStringExtra("sms_body"));

        // Pausing the activity is what makes the page pop its history.
        controller.pause();
        activity.getFragmentManager().executePendingTransactions();
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void actionPageWithoutUriOrOtherItypeAddsNothing() throws Exception {
        openPage(false, "", null);
        // An empty uri starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        openPage(false, "geo:45.46,9.19", "map");
        // An itype other than SMS starts the activity with no extras, so sms_body is not passed.
        assertNull(shadowOf(activity).getNextStartedActivity().getExtras());
    }

    @Test
    public void pageLoginChecksTheServerAndIsRememberedUntilLogout() throws Exception {
        openPage(true, "tel:5550100", null);
        login("mario", "");
        // A blank password is rejected locally, and no request is sent.
        assertEquals("Enter your username and password", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests.isEmpty());

        login("mario", "wrong");
        // The server's message for a wrong password is shown, and the page stays closed.
        waitFor(() -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());

        login("mario", "rossi2024");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("tel:5550100", shadowOf(activity).getNextStartedActivity().getDataString());
        // After a good login the form has been removed from the page.
        assertNull(activity.findViewById(R.id.loginButton));

        openPage(true, "tel:5550100", null);
        // The stored login opens the next page without a form.
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        final StringBuilder answer = new StringBuilder();
        app.logout(activity, response -> answer.append(response._result));
        // Once the server has answered the logout, the next page shows the form again.
        waitFor(() -> answer.toString().contains("true"));
        openPage(true, "tel:5550100", null);
        assertNotNull(activity.findViewById(R.id.loginButton));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
