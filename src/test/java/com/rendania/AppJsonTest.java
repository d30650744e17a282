/*
 * Checks how the app JSON is stored and walked. A category is addressed by a list of indexes: the
 * first goes into categories, and each later one goes into the child array of the node reached.
 * Also checks that bad paths find and change nothing, and that integrity fails without categories.
 */
package com.rendania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppJsonTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();

    @Test
    public void appJsonIsKeptAndItsTreeWalkedByPosition() throws Exception {
        app.setJsonApp(activity, new JSONObject("{\"categories\":[{\"id\":0},{\"id\":1},{\"id\":2,\"child\":[{\"id\":20}]}]}"));
        // A new process reads the JSON back from preferences.
        Field cached = AppsBuilderApplication.class.getDeclaredField("jsonApp");
        cached.setAccessible(true);
        // jsonApp is static, so setting it on a null target clears the in-memory copy and makes
        // getJsonApp reload what setJsonApp saved.
        cached.set(null, null);

        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, app.checkForIntegrity(activity, app.getJsonApp(activity)));
        // path(2, 0) is categories[2] and then its child[0], the node with id 20.
        assertEquals(20, AppsBuilderApplication.getABCategory(activity, path(2, 0)).getInt("id"));
        assertEquals(1, AppsBuilderApplication.getABCategory(activity, path(1)).getInt("id"));
        // A null path returns the whole app JSON.
        assertEquals(app.getJsonApp(activity), AppsBuilderApplication.getABCategory(activity, null));

        // The array becomes the child of node (2, 0), so index 0 below that node is id 200.
        app.addContentToTree(activity, path(2, 0), new JSONArray("[{\"id\":200}]"));
        assertEquals(200, AppsBuilderApplication.getABCategory(activity, path(2, 0, 0)).getInt("id"));
    }

    @Test
    public void badPathsChangeAndFindNothing() throws Exception {
        app.setJsonApp(activity, new JSONObject("{\"categories\":[{\"id\":0}]}"));
        String before = app.getJsonApp(activity).toString();

        assertNull(AppsBuilderApplication.getABCategory(activity, path(3)));
        // Category 0 has no child array, so this path leads nowhere and the JSON text stays the
        // same.
        app.addContentToTree(activity, path(0, 0), new JSONArray());
        assertEquals(before, app.getJsonApp(activity).toString());
    }

    @Test
    public void integrityNeedsCategories() throws Exception {
        assertEquals(AppsBuilderApplication.ABResult.FAILED, app.checkForIntegrity(activity, null));
        assertEquals(AppsBuilderApplication.ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{}")));
        assertEquals(AppsBuilderApplication.ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{\"categories\":[]}")));
    }

    private static ArrayList<Integer> path(Integer... indexes) {
        return new ArrayList<>(Arrays.asList(indexes));
    }
}
