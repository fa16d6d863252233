package com.garneren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.facebook.Session;
import com.garneren.api.ApiManager;
import com.garneren.backend.BackendStandIn;
import com.garneren.util.Prefs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app under Robolectric against the backend stand-in, started once and set as the app's
 * endpoint before the app first reads it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static BackendStandIn sBackend;

    @Before
    public void startBackendAndSignOut() throws Exception {
        if (sBackend == null) {
            sBackend = BackendStandIn.start();
            System.setProperty("garneren.api.url", sBackend.getUrl());
        }
        // replies to an earlier test's requests must not reach this one
        Field queue = ApiManager.class.getDeclaredField("mMainRequestQueue");
        queue.setAccessible(true);
        ((RequestQueue) queue.get(ApiManager.getInstance(app()))).cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        System.clearProperty(Session.ACCOUNT_PROPERTY);
        Session.setActiveSession(null);
        Prefs.with(app()).clearAllPrefs();
    }

    private static int sUserCount;

    /** Posts a form to the stand-in as another device would: key, value, key, value... */
    protected static JSONObject post(String... keysAndValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(sBackend.getUrl()).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(reply);
        }
        return new JSONObject(reply.toString("UTF-8"));
    }

    /** Signs up a new account on the stand-in (unique email and username) with a Facebook id and friends. */
    protected static BackendStandIn.User newUser(String firstName, String fbId, String friendsFbIds) throws Exception {
        int n = ++sUserCount;
        post("f", "signUp", "authToken", "", "email", firstName.toLowerCase() + n + "@example.com", "password", "secret",
                "firstName", firstName, "lastName", "Lee", "fbid", fbId, "username", firstName.toLowerCase() + n,
                "friendsFbids", friendsFbIds);
        return sBackend.findUserByEmail(firstName.toLowerCase() + n + "@example.com");
    }

    protected static BackendStandIn.User newUser(String firstName) throws Exception {
        return newUser(firstName, "0", "");
    }

    /** Stores the account in Prefs as a sign-up or log-in on this device would. */
    protected static void signInAs(BackendStandIn.User user) {
        Prefs prefs = Prefs.with(app());
        prefs.setAuthToken(user.authToken);
        prefs.setUserId(user.id);
        prefs.setFirstName(user.firstName);
        prefs.setLastName(user.lastName);
        prefs.setAvatarUrl(user.picture);
        prefs.setUsername(user.username);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and its clock) until the condition holds: replies arrive on other threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
