package com.garneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.garneren.android.AddFriendsActivity;
import com.garneren.android.AuthenticateActivity;
import com.garneren.android.CreateAdventureActivity;
import com.garneren.android.R;
import com.garneren.backend.BackendStandIn.User;
import com.garneren.util.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowView;

/** The Facebook account fills the sign-up form and links Facebook friends on the stand-in. */
public class FacebookTest extends AppTestCase {

    /**
     * Builds the account as id, the fixed name "Al Lee", email, the friend's picture and a friends
     * array holding just that friend's fbid, which is how the friend gets linked later.
     */
    private static void signInToFacebook(String id, String email, User friend) throws Exception {
        System.setProperty(Session.ACCOUNT_PROPERTY, new JSONObject().put("id", id).put("name", "Al Lee")
                .put("email", email).put("picture", friend.picture).put("friends", new JSONArray().put(friend.fbid)).toString());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The shown list row holding the text, or null. */
    private static View row(ListView list, String text) {
        // Only children the ListView has laid out are scanned, so a row scrolled out of view also
        // gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ShadowView.innerText(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void useFacebookFillsSignUpAndLinksFriends() throws Exception {
        long n = System.nanoTime();
        User bo = newUser("Bo", "fb-bo" + n, "");
        String email = "fb" + n + "@example.com";
        signInToFacebook("fb-al" + n, email, bo);

        AuthenticateActivity a = Robolectric.setupActivity(AuthenticateActivity.class);
        View useFacebook = a.findViewById(R.id.btn_use_facebook);
        useFacebook.performClick();
        // The form is filled asynchronously, so the test waits for the full name before it reads
        // the email.
        waitFor(() -> "Al Lee".equals(text(a, R.id.edit_full_name)));
        assertEquals(email, text(a, R.id.edit_email));
        // After a successful fill the button is disabled; the last test checks that it stays
        // enabled when there is no account.
        assertFalse(useFacebook.isEnabled());

        ((TextView) a.findViewById(R.id.edit_password)).setText("secret");
        a.findViewById(R.id.btn_go).performClick();
        // The username step only exists once the first step has been submitted, so the test waits
        // for nav_next before using it.
        waitFor(() -> a.findViewById(R.id.nav_next) != null);
        ((TextView) a.findViewById(R.id.edit_username)).setText("al" + n);
        a.findViewById(R.id.nav_next).performClick();
        waitFor(() -> sBackend.findUserByEmail(email) != null);
        synchronized (sBackend) {
            User al = sBackend.findUserByEmail(email);
            assertEquals("fb-al" + n, al.fbid);
            assertTrue(al.friends.contains(bo));
        }
    }

    @Test
    public void findFriendsFromFacebookRowLinksAndReloads() throws Exception {
        long n = System.nanoTime();
        User bo = newUser("Bo", "fb-bo" + n, "");
        User me = newUser("Me");
        signInAs(me);
        // The Facebook email is set to me's email, so the account matches the signed-in user.
        signInToFacebook("fb-me" + n, me.email, bo);

        AddFriendsActivity a = Robolectric.setupActivity(AddFriendsActivity.class);
        ListView list = (ListView) a.findViewById(R.id.list);
        // Waiting for the header first makes sure the list has loaded, so the missing Bo row is a
        // real absence.
        waitFor(() -> row(list, "Friends on Insync") != null);
        assertNull(row(list, "Bo Lee"));
        row(list, "Find friends from Facebook").performClick();
        waitFor(() -> row(list, "Bo Lee") != null);
        // Once the friends are linked, the "Find friends from Facebook" row is replaced by the
        // friend's row.
        assertNull(row(list, "Find friends from Facebook"));
        synchronized (sBackend) {
            assertEquals("fb-me" + n, me.fbid);
        }

        // the open session is sent again from the create-adventure screen
        Prefs.with(app()).setLastTimeFbFriendsSent(0);
        // The timestamp was reset to 0 just before, so any positive value proves this screen sent
        // the friends again.
        Robolectric.setupActivity(CreateAdventureActivity.class);
        waitFor(() -> Prefs.with(app()).getLastTimeFbFriendsSent() > 0);
    }

    @Test
    public void withoutFacebookAccountNothingIsFilledOrSent() throws Exception {
        // No account property is set in this test before the Facebook button is clicked.
        AuthenticateActivity a = Robolectric.setupActivity(AuthenticateActivity.class);
        a.findViewById(R.id.btn_use_facebook).performClick();
        User me = newUser("Me");
        signInAs(me);
        AddFriendsActivity f = Robolectric.setupActivity(AddFriendsActivity.class);
        ListView list = (ListView) f.findViewById(R.id.list);
        waitFor(() -> row(list, "Friends on Insync") != null);
        row(list, "Find friends from Facebook").performClick();
        // The checks are negative and there is nothing to wait for, so the main looper is drained
        // to run any posted work first.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", text(a, R.id.edit_full_name));
        assertTrue(a.findViewById(R.id.btn_use_facebook).isEnabled());
        assertNotNull(row(list, "Find friends from Facebook"));
        assertEquals(0, Prefs.with(app()).getLastTimeFbFriendsSent());
        synchronized (sBackend) {
            assertEquals("", me.fbid);
        }
    }
}
