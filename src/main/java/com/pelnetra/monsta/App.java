/*
 * Handles all of the app's traffic with the messaging server. Every public request method goes
 * through post, which builds a JSON body from the device ID plus name-value pairs and queues it on
 * one Volley queue that all callers share. Answers come back on the listeners the caller passes,
 * and saveBalance copies an answer's counts into shared preferences, where the screens read them.
 * The static context is set only in onCreate, so code that uses it needs the application to exist
 * first.
 */
package com.pelnetra.monsta;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application: holds the app context and talks to the messaging server. Every request is a
 * JSON POST that carries this device's ID, so the server keeps one balance per device, and every
 * answer that succeeds is the device's balance as {"sms": n, "email": n}.
 */
public class App extends Application {
    /**
     * The tag is "App". SendTest counts failed requests by the log entries under this tag.
     */
    private static final String TAG = App.class.getSimpleName();

    public static Context context;
    private static RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Held statically so that callbacks which outlive a screen, such as the billing ones,
        // still have a context for preferences and toasts.
        context = this;
    }

    public static String getDeviceID(Context context) {
        // The tests write a fixed value into this setting, so every request they cause carries
        // that ID.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void getBalance(Context context, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(context, "balance", listener, errorListener);
    }

    /**
     * Stores the counts of a server answer in "SenditPrefsFile" under "sms" and "email".
     */
    public static void saveBalance(Context context, JSONObject balance) {
        // optInt gives 0 for a missing or non-numeric count, so a partial answer sets that balance
        // to 0 instead of failing.
        context.getSharedPreferences("SenditPrefsFile", Context.MODE_PRIVATE).edit()
                .putInt("sms", balance.optInt("sms"))
                .putInt("email", balance.optInt("email"))
                .apply();
    }

    public static void sendSms(Context context, String text, String to, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(context, "sms", listener, errorListener, "text", text, "to", to);
    }

    public static void sendEmail(Context context, String sender, String subject, String text, String to, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(context, "email", listener, errorListener, "sender", sender, "subject", subject, "text", text, "to", to);
    }

    /**
     * Reports a paid purchase of a message pack, so that the server credits it to this device.
     */
    public static void creditPurchase(Context context, String pack, String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(context, "purchase", listener, errorListener, "pack", pack, "token", token);
    }

    public static void crashlyticsLog(VolleyError error, Activity activity) {
        // Only writes an error-level log entry that holds the request's error.
        Log.e(TAG, "Request failed", error);
    }

    /**
     * Posts this device's ID and the given name and value pairs as JSON to the server's path.
     */
    private static void post(Context context, String path, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String... fields) {
        JSONObject body = new JSONObject();
        try {
            body.put("device", getDeviceID(context));
            // fields must come in name-value pairs, because the loop steps by two and reads
            // fields[i + 1]. For example, sendSms passes "text", its text, "to", its number.
            for (int i = 0; i < fields.length; i += 2) {
                body.put(fields[i], fields[i + 1]);
            }
        } catch (JSONException e) {
            // Rethrown unchecked so that callers need no try block.
            throw new IllegalArgumentException(e);
        }
        if (requestQueue == null) {
            // Created once, from the application context, so the shared static queue does not keep
            // the caller's activity alive.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        // The URL is server_url with the path appended directly, so server_url must already end
        // with whatever separator the path needs.
        requestQueue.add(new JsonObjectRequest(Request.Method.POST, context.getString(R.string.server_url) + path, body, listener, errorListener));
    }
}
