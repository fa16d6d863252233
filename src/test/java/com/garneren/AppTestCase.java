package com.garneren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.Session;
import com.garneren.backend.BackendStandIn;
import com.garneren.util.Prefs;

import java.time.Duration;
import java.util.concurrent.Callable;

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
        System.clearProperty(Session.ACCOUNT_PROPERTY);
        Session.setActiveSession(null);
        Prefs.with(app()).clearAllPrefs();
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
