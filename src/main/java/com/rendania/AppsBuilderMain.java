package com.rendania;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;

/**
 * The launcher Activity: starts the application and, outside push mode, shows the promo popup.
 */
public class AppsBuilderMain extends Activity {

    public interface OnABModeListener {
        void callback(AppsBuilderApplication.ABMode mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The promo popup looks up the content view from another thread: the window's views are
        // made here first.
        getWindow().getDecorView();

        final AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
        app.init(this, new OnABModeListener() {
            @Override
            public void callback(AppsBuilderApplication.ABMode mode) {
                if (mode != AppsBuilderApplication.ABMode.PUSH) {
                    // The promo download is synchronous, so it runs off the UI thread.
                    new Thread(new Runnable() {
                        public void run() {
                            app.getForPromoPopup(AppsBuilderMain.this, new AppsBuilderApplication.OnJobCompleteListener() {
                                @Override
                                public void callback(AppsBuilderApplication.ABResult result) {
                                }
                            });
                        }
                    }).start();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }
}
