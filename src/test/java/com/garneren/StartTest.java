/*
 * Starts the launcher twice: without a stored auth token it shows the sign-up form in the
 * authentication fragment, and with one it forwards to the main screen and finishes itself.
 */
package com.garneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garneren.android.AuthenticateActivity;
import com.garneren.android.MainActivity;
import com.garneren.android.R;
import com.garneren.fragment.AuthenticationFragment;
import com.garneren.util.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher shows sign-up when signed out and the main screen when a token is stored. */
public class StartTest extends AppTestCase {

    @Test
    public void launcherShowsSignUpOrMain() {
        AuthenticateActivity signedOut = Robolectric.setupActivity(AuthenticateActivity.class);
        assertNotNull(signedOut.findViewById(R.id.edit_full_name));
        assertEquals(AuthenticationFragment.class, signedOut.getSupportFragmentManager()
                .findFragmentById(R.id.frame_container).getClass());

        // Any non-empty stored token is treated as signed in.
        Prefs.with(app()).setAuthToken("some token");
        AuthenticateActivity signedIn = Robolectric.setupActivity(AuthenticateActivity.class);
        Intent next = shadowOf(signedIn).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, signedIn.isFinishing());
    }
}
