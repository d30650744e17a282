/*
 * Static helpers shared by the activities and pages: blocking HTTP downloads, device registration,
 * network and Play services checks, keyboard and back stack handling, and page login and logout.
 * getRemoteFile is the hub. It does its request on the calling thread and then calls the listener
 * on that same thread, so registerDevice, the login form and logout each call it from a new
 * thread. Results reach views only through runOnUiThread, as in the login form. checkForAppAuth
 * shows its form only when neither a stored login time nor a Facebook login is present.
 */
package com.rendania;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Utilities {

    public static class FileRequestQueue {
    }

    /**
     * Registers the device with the server once, storing the id it answers
     */
    public static void registerDevice(final Activity activity) {
        // Runs on its own thread because getRemoteFile blocks until the server answers, so the
        // caller returns at once.
        new Thread(new Runnable() {
            public void run() {
                // A stored id means registration already happened, so a later launch sends no
                // request. An id is stored only from a parsed answer, so a failed attempt is tried
                // again on the next call.
                if (!TextUtils.isEmpty(AppsBuilderApplication.getAppsBuilderId(activity))) {
                    return;
                }

                AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                HashMap<String, String> args = new HashMap<String, String>();
                // The Android ID goes out as the form field device, which getRemoteFile sends as a
                // POST body of the form device=<id>.
                args.put("device", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
                getRemoteFile(activity, app.getServer() + activity.getString(R.string.register_device), args, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
                    @Override
                    public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) {
                        try {
                            // The answer must be JSON with a string id. A null _result from a
                            // failed download, or a missing key, throws here and leaves nothing
                            // stored.
                            AppsBuilderApplication.setAppsBuilderId(activity, new JSONObject(response._result).getString("id"));
                            // Written only after the id is stored, so first_start is raised for
                            // the registration that stored the id.
                            activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("first_start", true).commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, false);
            }
        }).start();
    }

    public static boolean servicesConnected(Context context) {
        // Any other status, such as a missing or outdated Play services install, counts as not
        // connected.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, which reads as unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Downloads url on the calling thread: a GET, or a form POST when args are given. The listener
     * gets the body text, or a null _result on any failure.
     */
    public static void getRemoteFile(Context context, String url, HashMap<String, String> args, AppsBuilderApplication.OnAsyncDownloadCompleteListener listener, boolean useCache) {
        // Created before the try so that the listener is still called when the request fails, with
        // _result left null.
        AppsBuilderApplication.DownloadData data = new AppsBuilderApplication.DownloadData();

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (args != null) {
                StringBuilder form = new StringBuilder();
                // Each key and value is URL-encoded and the pairs are joined with &. For example,
                // username "a b" and password "x" give username=a+b&password=x, in HashMap
                // iteration order. A null value is sent as the text null.
                for (Map.Entry<String, String> arg : args.entrySet()) {
                    form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(arg.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(arg.getValue()), "UTF-8"));
                }
                // Asking for output turns the request into a POST; without args the connection
                // stays a GET.
                connection.setDoOutput(true);
                connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
            }

            // HTTP error statuses make this throw, so they end with a null _result just like
            // network failures.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4096-byte chunks until end of stream. Decoding waits until the whole body
            // is collected, so a multi-byte UTF-8 character split between chunks is not garbled.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            data._result = body.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Called on the caller's thread, so a listener that touches views must switch to the UI
        // thread itself.
        if (listener != null) {
            listener.onAsyncDownloadComplete(data);
        }
    }

    public static void hideSoftwareKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void startActivity(Activity activity, Intent intent, boolean finish, boolean animate) {
        activity.startActivity(intent);
    }

    /**
     * Pops the page being left from the back stack, or every page when all is true
     */
    public static void clearHistory(Activity activity, boolean all) {
        FragmentManager manager = activity.getFragmentManager();
        // popBackStack only schedules the pops; they take effect when the fragment manager next
        // runs pending transactions. A null name with the inclusive flag removes every entry.
        if (all) {
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            manager.popBackStack();
        }
    }

    /**
     * The page login: passes at once with a stored login or Facebook autologin, otherwise shows a
     * login form over the page
     */
    public static void checkForAppAuth(final Activity activity, View view, final AppsBuilderApplication.OnABAuthListener listener, boolean isHome) {
        final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();

        // Any stored value other than -1, or an active Facebook login, passes at once without
        // touching the view.
        if (app.getTimeoutAuthentication(activity) != -1 || app.getFacebookAuthenticate()) {
            listener.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
            return;
        }

        // Otherwise the page's view must be a ViewGroup. The form is inflated against it for its
        // layout params, then added on top as its last child.
        final ViewGroup page = (ViewGroup) view;
        final View form = activity.getLayoutInflater().inflate(R.layout.login, page, false);
        page.addView(form);

        form.findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final HashMap<String, String> args = new HashMap<String, String>();
                args.put("username", ((TextView) form.findViewById(R.id.username)).getText().toString());
                args.put("password", ((TextView) form.findViewById(R.id.password)).getText().toString());

                // Blank fields are rejected before any thread starts, so no request reaches the
                // server.
                if (TextUtils.isEmpty(args.get("username")) || TextUtils.isEmpty(args.get("password"))) {
                    app.getAbMessageBar(activity, true).show("Enter your username and password", "OK", -1, null);
                    return;
                }

                new Thread(new Runnable() {
                    public void run() {
                        getRemoteFile(activity, app.getServer() + activity.getString(R.string.login), args, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
                            @Override
                            public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) {
                                // Starts empty so that a null or non-JSON answer still yields
                                // success false and the default message Login failed.
                                JSONObject answer = new JSONObject();
                                try {
                                    answer = new JSONObject(response._result);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                final boolean success = answer.optBoolean("success");
                                // A message sent by the server, when present, is shown in place of
                                // the default.
                                final String message = answer.optString("message", "Login failed");
                                // The form and the listener are touched only on the UI thread; the
                                // download ran on the worker thread.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (success) {
                                            // Stores the login so later pages pass the check
                                            // above, then removes the form and reports SUCCESS. A
                                            // failure leaves the form up for another try, and each
                                            // failed try reports FAILED.
                                            app.setTimeoutAuthentication(activity);
                                            page.removeView(form);
                                            listener.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
                                        } else {
                                            app.getAbMessageBar(activity, true).show(message, "OK", -1, null);
                                            listener.onAuthListener(AppsBuilderApplication.ABResult.FAILED);
                                        }
                                    }
                                });
                            }
                        }, false);
                    }
                }).start();
            }
        });

        form.findViewById(R.id.facebookButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.facebookLoginClicked(activity, activity.getString(R.string.facebook_app_id), null, new AppsBuilderApplication.OnABAuthListener() {
                    @Override
                    public void onAuthListener(AppsBuilderApplication.ABResult response) {
                        // Only a successful Facebook login removes the form and reaches the
                        // listener; any other result is dropped and the form stays up.
                        if (response == AppsBuilderApplication.ABResult.SUCCESS) {
                            page.removeView(form);
                            listener.onAuthListener(response);
                        }
                    }
                });
            }
        });
    }

    /**
     * Ends the login: the stored login is removed and the server is told
     */
    public static void logout(final Activity activity, final AppsBuilderApplication.OnAsyncDownloadCompleteListener listener) {
        final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        // Removed before the request, so the page login is forgotten even if the server cannot be
        // reached.
        activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("auth_timeout").commit();

        new Thread(new Runnable() {
            public void run() {
                // With no form args logout is a GET, and the listener gets the server's answer on
                // this worker thread.
                getRemoteFile(activity, app.getServer() + activity.getString(R.string.logout), null, listener, false);
            }
        }).start();
    }
}
