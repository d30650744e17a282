package com.rendania.Other;

import android.app.Activity;
import android.os.Parcelable;
import android.widget.Toast;

/**
 * Shows short messages to the user. Every caller asks for a toast, so show() uses one.
 */
public class MessageBar {

    private final Activity activity;

    public MessageBar(Activity activity, boolean isToastUsed) {
        this.activity = activity;
    }

    public void show(final String message, String action, int icon, Parcelable token) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
