/*
 * Holds process-wide state for the app and starts it up. init either reports PUSH mode at once or
 * resets the layout and logout flags, reads the demo and GPS flags from resources, starts location
 * retrieval, broadcasts a "gcm" request, registers the device and reports DEMO or RELEASE. The
 * Volley image queue, image loader, location client, app id and application JSON live in static
 * fields, so every instance and caller shares them. Most persisted values share one private
 * SharedPreferences file, and category lookups walk the JSON's "categories" and "child" arrays by
 * a list of indexes. For Facebook login, facebookLoginClicked must store the activity and listener
 * before the session callback reaches facebookView.
 */
package com.rendania;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.rendania.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing Session.StatusCallback lets the class pass itself as the callback for every session
 * open request, so each session state change arrives at call.
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {

    private static final String TAG = "AppsBuilderApplication"; 
    public static final String AB_BROADCAST = "com.appsbuilder.intent.action.broadcast";
    public static final String AB_SERVICES = "com.appsbuilder.intent.action.services";
    public static final String AB_NOTIFICATION_PUSH_INTENT = "com.rendania.PUSH_INTENT";

    public static final String AB_SHARED_PREFERENCES = "com.rendania.AB_SHARED_PREFERENCES";

    public static final int AB_NOTIFICATION_AUDIO = 0;
    public static final int AB_NOTIFICATION_PUSH = 1;

	/**
	 * Created lazily on the first getImageLoader call and then reused for the life of the process,
	 * whatever activity later calls pass in.
	 */
	private static ImageLoader mImageLoader;
    private static RequestQueue requestImgQueue;
    private static ImageLoader.ImageCache mImageCache;
    /**
     * Public so that AppsBuilderExtra.setUserLocationRetrieve can assign it; it stays null until
     * that method runs.
     */
    public static LocationClient mLocationClient;
    /**
     * Holds 0 until setAppId runs, which init does only in RELEASE mode.
     */
    private static int APP_ID;
    /**
     * In-memory copy of the JSON that setJsonApp persists under the "json" key; getJsonApp reloads
     * it from preferences when it is null.
     */
    private static JSONObject jsonApp;
    /**
     * 4 * 1024 * 1024 = 4,194,304, passed to BitmapLruImageCache as its size when the image loader
     * is first built.
     */
    private static final int MEMORY_CACHE = 4 * 1024 * 1024;
    public static final int MENU_LOGOUT = 0xFFFFF1;
    private static WebView advWebView;

    // ================================
    //  TAB OR SLIDE MENU
    // ================================
    private boolean isLayoutTab;
    private boolean isLayoutFixedMenu = false;
    private boolean isLayoutTabSlide = false;

    // ================================
    //  OTHER PROPERTIES
    // ================================
    private String server;
    private boolean demo;
    private boolean noLandscape;
    private boolean gpsEnabled;
    /**
     * Set to true when facebookLoginClicked starts an open request; facebookView reads it together
     * with session.isClosed().
     */
    public boolean facebookSessionStarted = false;
    /**
     * authCallback and activity are null until facebookLoginClicked stores them, and facebookView
     * relies on both once the session opens.
     */
    private OnABAuthListener authCallback;
    private Activity activity;
    private boolean buttonMenuLogout;
    private boolean buttonMenuLogoutHome;
    private MediaPlayer player;
    private JSONObject feeds;

	
    /**
     * Init App
     * @param activityContext the launching activity
     * @param listener receives the mode the application starts in
     */

    public void init(Activity activityContext, AppsBuilderMain.OnABModeListener listener) {

        // Any non-null string extra under this key counts, even an empty one. That path skips all
        // the setup below, so the flags keep whatever values they already had.
        boolean isPushNotification = activityContext.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null;

        if (isPushNotification) {
            listener.callback(ABMode.PUSH);
        } else {

            // Reset the layout flags to their defaults
            setAppLayoutTab(false);
            setAppLayoutFixedMenu(false);
            setAppLayoutTabSlide(false);
            setButtonLogout(false, false);
            setNoLandscape(false);
            // Only the exact resource text "1" turns demo mode on; any other value, such as "0",
            // leaves it off.
            setAppDemo(getString(R.string.demo).equals("1"));
            // Passing null makes setServer fall back to the baseurl resource and persist it.
            setServer(activityContext, null);
            setGpsEnabled(getString(R.string.gps).equals("1"));

            // Runs after setGpsEnabled because the location code reads getGpsEnabled to decide
            // whether to request GPS updates.
            new AppsBuilderExtra().initUserLocationRetrieve(activityContext, this);

            // Sends the AB_BROADCAST action with a "gcm" extra set to true to any receiver
            // registered for it.
            Intent intent = new Intent(AppsBuilderApplication.AB_BROADCAST);
            intent.putExtra("gcm", true);
            sendBroadcast(intent);

            Utilities.registerDevice(activityContext);

            if (this.isDemoApp()) {
                listener.callback(ABMode.DEMO);
            } else {
                // The app_id resource is parsed as an int, so a non-numeric value throws
                // NumberFormatException before the RELEASE callback. In demo mode APP_ID keeps its
                // previous value.
                setAppId(activityContext, Integer.parseInt(getString(R.string.app_id)));
                listener.callback(ABMode.RELEASE);
            }
        }
    }

    /**
     * DEMO and RELEASE come from the resource-driven branch of init, and PUSH comes from a launch
     * intent that carries the push extra.
     */
    public static enum ABMode {
        DEMO,
        RELEASE,
        PUSH
    }

    public static enum ABResult {
        SUCCESS,
        FAILED
    }

    public MessageBar getAbMessageBar(Activity activity, boolean isToastUsed) {
        return new MessageBar(activity, isToastUsed);
    }

    /**
     * Creating the client through AppsBuilderExtra assigns the static field and calls connect.
     * Connection is asynchronous, so the returned client may not be connected yet.
     */
    public static LocationClient getGoogleServicesLocationClient(Context context) {
    	if (mLocationClient == null) {
    		new AppsBuilderExtra().setUserLocationRetrieve(context);
    	}
    	return mLocationClient;
    }
    
    /**
     * Set true if the application is in  Demo mode
     * 
     * @param value
     */
    private void setAppDemo(boolean value) {
    	demo = value;
    }
    
    /**
     * Return true if the application is in Demo mode
     * 
     * @return
     */
    public boolean isDemoApp() {
    	return demo;
    }

    public static RequestQueue getRequestImgQueue(Activity activity) {
    	
        // Built once, with a disk cache under the app cache directory at path_cache formatted with
        // app_id plus "/images". It is started at once so added requests run straight away.
        if (requestImgQueue == null) {
        	String cachePath = String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id));
            requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), cachePath + "/images")), new BasicNetwork(new HurlStack()));
            requestImgQueue.start();
        }

        return requestImgQueue;
    }

    public static void addImageRequest(Activity activity, ImageRequest imgRequest) {
        getRequestImgQueue(activity).add(imgRequest);
    }

    public static ImageLoader getImageLoader(Activity activity) {
    	
        // The loader reuses the shared queue, so its requests and those from addImageRequest go
        // through the same network and disk cache.
        if (mImageLoader == null) {
            mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
            mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
        }

        return mImageLoader;
    }
    
    /**
     * Return true if landscape orientation is disabled
     */
    public boolean noLandscape() {
    	return noLandscape;
    }
    
    public void setNoLandscape(boolean value) {
    	noLandscape = value;
    }

    private void setGpsEnabled(Boolean value) {
        gpsEnabled = value;
    }

    public boolean getGpsEnabled() {
        return gpsEnabled;
    }

    /**
     * Enable button logout in main menu
     */
    public void setButtonLogout(boolean value, boolean _buttonMenuLogoutHome) {
        buttonMenuLogout = value;
        buttonMenuLogoutHome = _buttonMenuLogoutHome;
    }

    public boolean getButtonLogoutEnabled() {
        return buttonMenuLogout;
    }


    /**
     * Check if the logout button is shown in the home menu
     * @return
     */
    public boolean isButtonMenuLogoutHome() {
        return buttonMenuLogoutHome;
    }

    /**
     * Check if the current layout is Tabs
     * @return
     */
    public boolean isAppLayoutTab() {
        return isLayoutTab;
    }

    /**
     * Set whether the menu tabs are fixed
     * @param value
     */
    public void setAppLayoutFixedMenu(Boolean value) {
        isLayoutFixedMenu = value;
    }

    /**
     * Check if the current menu tab is a fixed menu
     * @return
     */
    public boolean isAppLayoutFixedMenu() {
        return isLayoutFixedMenu;
    }

    /**
     * Set the type of layout
     * @param value
     */
    public void setAppLayoutTab(Boolean value) {
        isLayoutTab = value;
    }

    public boolean isAppLayoutTabSlide() {
        return isLayoutTabSlide;
    }

    public void setAppLayoutTabSlide(Boolean value) {
        isLayoutTabSlide = value;
    }


    public void setTimeoutAuthentication(Context activity) {

        // Stores the current time in epoch milliseconds under "auth_timeout", and commit writes it
        // synchronously.
        Date date = new Date();

        SharedPreferences prefs = activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("auth_timeout", date.getTime()).commit();
    }

    public long getTimeoutAuthentication(Context activity) {

        SharedPreferences prefs = activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        // Returns -1 when no timestamp has been stored yet.
        return prefs.getLong("auth_timeout", -1);
    }


    /**
     * Return true if the application is launched for the first time.
     * @param context
     * @return
     */
    public boolean isFirstStart(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        // The default is false, so this returns true only after some code has stored true under
        // "first_start". A true read clears the flag, so the next call returns false.
        boolean first = prefs.getBoolean("first_start", false);

        if (first) {
            prefs.edit().putBoolean("first_start", false).commit();
        }

        return first;
    }

    static public void setAppsBuilderId(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putString("appsbuilderid", value).commit();
    }

    static public String getAppsBuilderId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getString("appsbuilderid", "");
    }
    
    /**
     * Set the App Id
     * @param id
     */
    public void setAppId(Activity activityContext, int id) {        
        // The id goes into a static field, so the static getAppId can read it without an instance.
        APP_ID = id;
    }

    /**
     * Set the server address, falling back to the default one when empty
     */
    public void setServer(Activity activityContext, String value) {
    	// A null or empty value falls back to the baseurl resource. Either way the result is
    	// persisted under "server" so that getServer can reload it in demo mode after a restart.
    	if (value == null || TextUtils.isEmpty(value))  {
    		server = activityContext.getString(R.string.baseurl);
    	} else {
    		server = value;
    	}

        SharedPreferences prefs = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("server", server).commit();

    }

    /**
     * Returns the server address
     * @return
     */
    public String getServer() {
        // Outside demo mode this overwrites the field with baseurl every time, so any value from
        // setServer is ignored. In demo mode a null field is reloaded from preferences, with
        // baseurl as the default.
        if (!isDemoApp()) {
            server = getString(R.string.baseurl);
        } else {
            if (server == null) {
                SharedPreferences prefs = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
                server = prefs.getString("server", getString(R.string.baseurl));
            }
        }

    	return server;
    }
    
    /**
     * Get the App id
     * @return
     */
    public static int getAppId() {
    	return APP_ID;
    }
    
    /**
     * Set the JSON file that contains all the info about the application
     * @param value
     */
    public void setJsonApp(Activity activityContext, JSONObject value) {
        // A null value clears the cache and then throws on toString before anything is persisted.
        jsonApp = value;

        SharedPreferences prefs = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("json", value.toString()).commit();
    }
    
    /**
     * Get the JSON file that contain all the info about the Application
     * @return
     */
    public JSONObject getJsonApp(Activity activityContext) {

        // When nothing is stored under "json" the parse fails, the exception is printed, the cache
        // stays null and null is returned.
        if (jsonApp == null) {
            SharedPreferences prefs =getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
            String sInfos = prefs.getString("json", "");
            try {
                jsonApp = new JSONObject(sInfos);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    	return jsonApp;
    }

    /**
     * Facebook authentication check for autologin
     * @param value
     */
    public void setFacebookPreferences(boolean value) {
        // Read back by getFacebookAuthenticate, which defaults to false; facebookView sets it to
        // true and onClickLogout resets it.
        SharedPreferences prefs = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        prefs.edit().putBoolean("facebookAuth", value).commit();
    }

    /**
     * Facebook authentication check for autologin
     * @return
     */
    public boolean getFacebookAuthenticate() {
        SharedPreferences prefs = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return prefs.getBoolean("facebookAuth", false);
    } 
    
    public WebView getAdvWebView() {
    	return advWebView;
    }

    public void setAdvWebView(WebView value) {
        // Static, so every instance of the application sees the same WebView.
        advWebView = value;
    }

    public void setMailingListRegistered(boolean value) {
        SharedPreferences prefs = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        prefs.edit().putBoolean("mailing_list", value).commit();
    }

    public boolean getMailingListRegistered() {
        SharedPreferences prefs = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return prefs.getBoolean("mailing_list", false);
    }

    public MediaPlayer getMediaPlayer() {
        // Created once and returned on every later call, so all callers share one player.
        if (player == null) {
            player = new MediaPlayer();
        }
        return player;
    }

	public interface OnSuccessListener {
		public void callback(boolean success);
    }
	
	public interface OnJobCompleteListener {
		public void callback(ABResult result);
    }

    public interface OnABAuthListener {
        public void onAuthListener(ABResult response);

    }

    public interface OnAsyncJSONDownloadCompleteListener {    
    	public void onAsyncDownloadComplete(JSONObject jobj);
    }
    
    public interface OnAsyncDownloadCompleteListener {    
    	public void onAsyncDownloadComplete(DownloadData response);
    }
    
    public interface OnAsyncDownloadQueueCompleteListener {    
    	public void onAsyncDownloadComplete(Utilities.FileRequestQueue queue);
    }

    public interface ABSwipeToRefreshListener {
    	void onRefresh();
    }
    
    /**
     * Download Data structure
     *
     */
    static final class DownloadData {
    	public String _result;
    	public Bundle _args;
    }

    /**
     * Succeeds when the application JSON has a non-empty "categories" array
     * @param activityContext
     * @return
     */
    public ABResult checkForIntegrity(Activity activityContext, JSONObject json) {
        // Stays FAILED unless the JSON has a non-empty "categories" array. For example,
        // {"categories":[]} gives FAILED and {"categories":[{}]} gives SUCCESS. The activity
        // argument is not read.
        ABResult ret = ABResult.FAILED;

        if (json != null) {
            if (json.has("categories")) {
                if (json.optJSONArray("categories").length() > 0) {
                    ret = ABResult.SUCCESS;
                }
            }
        }

        return ret;

    }

    /**
     * Logout user for Login view
     * @param activity
     * @param listener
     */
    public void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
        // Delegates entirely to Utilities.logout, which reports through the given listener.
        Utilities.logout(activity, listener);
    }

    /**
     * Runs the app authentication check when the page options enable it,
     * otherwise reports success straight away
     * @param activity
     */
    public void checkAuthApp(final Activity activity, final View view, final JSONObject json, final OnABAuthListener listener, final boolean isHome) {
        // Looks for pageoption.auth. When "pageoption" is not an object, optJSONObject returns
        // null and the chained call throws a NullPointerException; the catch handles it and
        // authItem stays null.
        JSONObject authItem = null;
        boolean isEnable = false;

        try {
            if (json != null && json.has("pageoption")) {
                authItem = json.optJSONObject("pageoption").optJSONObject("auth");
            }

            if (authItem != null) {
                // A missing "enable" key defaults to true, so an auth object such as {} still
                // turns the check on.
                isEnable = authItem.optBoolean("enable", true);
            }

        } catch (NullPointerException nullPointerException) {
            nullPointerException.printStackTrace();
        }

        // An enabled check runs on the UI thread. Otherwise the listener gets SUCCESS
        // synchronously on the calling thread, for example when json is null or has no
        // "pageoption".
        if (authItem != null && isEnable) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utilities.checkForAppAuth(activity, view, listener, isHome);
                }
            });

        } else {
            listener.onAuthListener(ABResult.SUCCESS);
        }
    }

    /**
     * Shows the promo popup when the server returns a message
     * @param activity
     * @param listener
     */
    public void getForPromoPopup(final Activity activity, final OnJobCompleteListener listener) {

        // The URL is the server address followed by the get_promo_popup path formatted with the
        // app id.
        Utilities.hideSoftwareKeyboard(activity);

        String url = getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId());

        Utilities.getRemoteFile(activity, url, null, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
            @Override
            public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) {

                try {
                    JSONObject obj = new JSONObject(response._result);
                    final String content = obj.optString("message");

                    // A missing or empty "message" means there is no popup, so the job completes
                    // with SUCCESS at once.
                    if (TextUtils.isEmpty(content)) {
                        listener.callback(ABResult.SUCCESS);
                    } else {
                        final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
                        // Posting to the content view runs the inflation on the UI thread, because
                        // the download callback may arrive on another thread.
                        container.post(new Runnable() {
                            @Override
                            public void run() {
                                LayoutInflater mPopupInflater = activity.getLayoutInflater();
                                // Inflating with the container as root attaches the popup to the
                                // content view and returns the root, so the popup container is
                                // then found by id.
                                final View mContainer = mPopupInflater.inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
                                mContainer.setVisibility(View.VISIBLE);

                                WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
                                TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
                                mButton.setText("OK");
                                mButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mContainer.setVisibility(View.INVISIBLE);
                                        // The listener fires only when the user dismisses the
                                        // popup, so the caller waits until then.
                                        listener.callback(ABResult.SUCCESS);
                                    }
                                });

                                // Using the server as base URL lets relative links and images in
                                // the message resolve against it.
                                mWebView.loadDataWithBaseURL(getServer(), content, "text/html", "utf-8", null);
                            }
                        });
                    }
                } catch (Exception e) {
                    // A parse failure, such as a non-JSON response, is printed and still reported
                    // as SUCCESS. Every path that reaches this listener reports SUCCESS.
                    e.printStackTrace();
                    listener.callback(ABResult.SUCCESS);
                }
            }
        }, false);
    }
    
    /**
     * Replaces the children of the category found at the given position path
     * @param activity
     * @param position
     * @param newData
     */
    public void addContentToTree(Activity activity, ArrayList<Integer> position, JSONArray newData) {

    	// Each index but the last steps into a "child" array, and the last selects the object
    	// whose "child" is replaced. For example, [2, 0] sets categories[2].child[0].child to
    	// newData. Only the cached JSON changes, nothing is written back to preferences, and a
    	// null or empty position does nothing.
    	if (position != null && position.size() != 0) {
    		try {
                JSONArray toValue = getJsonApp(activity).getJSONArray("categories");
    			for (int i=0; i <= position.size()-2; i++) {
    				toValue = toValue.getJSONObject(position.get(i)).getJSONArray("child");
    			}
    			toValue.getJSONObject(position.get(position.size()-1)).put("child", newData);
    		} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    }

    /**
     * Returns the category at the given position path, or the whole
     * application JSON when no position is given
     * @param activity
     * @param position
     * @return
     */
    public static JSONObject getABCategory(Activity activity, ArrayList<Integer> position) {    	
    	// Walks the same index path as addContentToTree; for example, [1] returns categories[1]. A
    	// null or empty position returns the whole application JSON.
    	JSONObject toReturn = ((AppsBuilderApplication) activity.getApplication()).getJsonApp(activity);
    	
    	if (position != null && position.size() != 0) {
    		try {
    			try {
    				JSONArray toValue = toReturn.getJSONArray("categories");
        			for (int i=0; i <= position.size()-2; i++) {
        				toValue = toValue.getJSONObject(position.get(i)).getJSONArray("child");
        			}
        			toReturn = toValue.getJSONObject(position.get(position.size()-1));
        		} catch (NullPointerException nullPointerException) {
        			nullPointerException.printStackTrace();
        			toReturn = null;
        		}
			} catch (JSONException e) {
				e.printStackTrace();
				toReturn = null;
			}
    	}
    	
    	return toReturn;
    }

    /**
     *
     * @param onAuthListener
     */
    public void facebookLoginClicked(Activity activity, String fbId, Bundle savedInstanceState, OnABAuthListener onAuthListener) {

        // Stores the activity and listener for facebookView, which uses them when the session
        // opens.
        this.activity = activity;
        authCallback = onAuthListener;
        Session session = null;

        if (savedInstanceState != null) {
            // A session saved in the bundle is restored first, and a new one is built with the
            // given application id only when none could be restored.
            session = Session.restoreSession(activity, null, this, savedInstanceState);
        }

        if (session == null) {
            session = new Session.Builder(activity).setApplicationId(fbId).build();
        }

        Session.setActiveSession(session);
        // A session with a cached token is opened straight away, without a network check.
        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
            session.openForRead(new Session.OpenRequest(activity).setCallback(this));
        }

        // Sessions that are new, closed or failed are opened only when a network is available. An
        // unopened, unclosed session gets openForRead, and otherwise openActiveSession is called
        // with the login UI allowed.
        if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
            if (Utilities.isNetworkAvailable(activity)) {
                if (!session.isOpened() && !session.isClosed()) {
                    facebookSessionStarted = true;
                    session.openForRead(new Session.OpenRequest(activity).setCallback(this));
                } else {
                    Session.openActiveSession(activity, true, this);
                    facebookSessionStarted = true;
                }
            } else {
                // Without a network the user sees a toast-style message and no open is attempted.
                getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
            }
        }
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        // Every state change goes to facebookView, whatever the exception argument holds.
        facebookView(session);
    }

    private void facebookView(Session session) {
        // Each callback with an open session stores the facebookAuth flag and starts a background
        // registration. It reports SUCCESS at once, without waiting for the registration, so
        // repeated open callbacks repeat both steps.
        if (session.isOpened()) {
            setFacebookPreferences(true);
            new Thread(new Runnable() {
                public void run() {

                    AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();

                    HashMap<String, String> args = new HashMap<String, String>();
                    // Get the url query
                    String url = app.getServer() + getString(R.string.facebook_register);
                    // Pass the Facebook access token to the registration call
                    args.put("access_token", session.getAccessToken());
                    // The access token from the session is posted to the facebook_register URL,
                    // and no listener is given, so the response is not handled here.
                    Utilities.getRemoteFile(AppsBuilderApplication.this.getApplicationContext(), url, args, null, false);
                }
            }).start();
            authCallback.onAuthListener(ABResult.SUCCESS);
        } else if (facebookSessionStarted && session.isClosed()) {
        }
    }

    public void onClickLogout(Activity activity) {
        Session session = Session.getActiveSession();
        // Only an active session that is not already closed is closed. Closing also clears the
        // cached token and the stored facebookAuth flag.
        if (session != null && !session.isClosed()) {
            session.closeAndClearTokenInformation();
            setFacebookPreferences(false);
        }
    }

}
