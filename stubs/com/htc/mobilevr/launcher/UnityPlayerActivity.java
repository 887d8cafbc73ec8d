/*
 * Stand-in for the Unity VR launcher's activity (Unity is the host and is not rebuilt here). It
 * shows nothing. Started for an in-app purchase (action com.viveport.SDK.IAP), it plays the
 * purchase overlay's scripts: from its own thread, as the overlay does, it tells the plug-in that
 * the overlay scene is ready and launched, sends the PIN its user types, and ends the purchase.
 */
package com.htc.mobilevr.launcher;

import android.app.Activity;
import android.os.Bundle;

import com.htc.store.sdk.IMessageListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityPlayerActivity extends Activity {

    /** The purchase plug-in the launcher's scripts hold. */
    public static IMessageListener plugin;

    /** The PIN the user types in the overlay. */
    public static String pin = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!"com.viveport.SDK.IAP".equals(getIntent().getAction()) || plugin == null) {
            return;
        }
        final IMessageListener overlay = plugin;
        final String typed = pin;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    overlay.onMessageReceive(100500, "");
                    overlay.onMessageReceive(100506, new JSONObject().put("scene", "overlay").toString());
                    String paid = overlay.onMessageReceive(100505,
                            new JSONObject().put("key", "").put("pinCode", typed).toString());
                    int status = new JSONObject(paid).optInt("statusCode");
                    overlay.onMessageReceive(100504, new JSONObject().put("statusCode", status).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                finish();
            }
        }, "overlay").start();
    }
}
