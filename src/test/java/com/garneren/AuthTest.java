/*
 * Drives sign-up, log-in and the username screen under Robolectric against the shared backend, and
 * calls AuthenticationManager directly to check that each reply reaches the matching callback.
 * Accounts are made with newUser and given unique emails and usernames. Backend user fields are
 * read or changed under the sBackend lock, because requests are served on other threads. Checks
 * look at toasts, Prefs, dialogs and the next activity started. The toast helper clears the toast
 * record after each match, so a message that repeats in a later case must really be shown again.
 */
package com.garneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.garneren.android.AuthenticateActivity;
import com.garneren.android.MainActivity;
import com.garneren.android.R;
import com.garneren.android.UsernameActivity;
import com.garneren.api.AuthenticationManager;
import com.garneren.backend.BackendStandIn.User;
import com.garneren.fragment.AuthenticationFragment;
import com.garneren.util.Prefs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-up, log-in, username for an existing account, and the rules they rest on. */
public class AuthTest extends AppTestCase {

    /**
     * Activity and Dialog share findViewById but no common type, so the target is cast by kind.
     */
    private static void type(Object screen, int id, String text) {
        EditText edit = (EditText) (screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((Activity) screen).findViewById(id));
        edit.setText(text);
    }

    /**
     * Fills the three fields and submits at once; the caller checks the outcome.
     */
    private static void signUpForm(Activity a, String name, String email, String password) {
        type(a, R.id.edit_full_name, name);
        type(a, R.id.edit_email, email);
        type(a, R.id.edit_password, password);
        a.findViewById(R.id.btn_go).performClick();
    }

    private static void toast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Without the reset, a later case expecting the same text would pass on this old toast.
        ShadowToast.reset();
    }

    private static String next(Activity a) {
        // Each call takes the next launched intent off the activity's queue.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void signUpWithAvatarThenSendTheCode() throws Exception {
        RoboCursor phones = new RoboCursor();
        // Fake phone rows: display name, number (data1), a type (data2) and an empty label
        // (data3). Sign-up later uploads the number through ContactUtils.
        phones.setColumnNames(Arrays.asList("display_name", "data1", "data2", "data3"));
        phones.setResults(new Object[][] {{"Cy Dee", "+1 555 0100", 2, null}});
        shadowOf(app().getContentResolver()).setCursor(Phone.CONTENT_URI, phones);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 300x300 PNG served from a content Uri acts as the photo the user picked.
        Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));

        AuthenticateActivity a = Robolectric.setupActivity(AuthenticateActivity.class);
        // Hands the pick result straight to the sign-up fragment, using request code 1.
        a.getSupportFragmentManager().findFragmentById(R.id.frame_container)
                .onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));
        // the chooser opened again and cancelled keeps the picked photo
        a.findViewById(R.id.txt_add_photo).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // nanoTime keeps the email unique on the shared backend across tests and runs.
        String email = "al" + System.nanoTime() + "@example.com";
        signUpForm(a, "Al Lee", email, "secret");
        // nav_next exists only once sign-up has succeeded and the username screen is shown.
        waitFor(() -> a.findViewById(R.id.nav_next) != null);
        type(a, R.id.edit_username, "al" + System.nanoTime());
        a.findViewById(R.id.nav_next).performClick();
        // Saving the username leads to a dialog offering the phone check.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        User al = sBackend.findUserByEmail(email);
        Prefs prefs = Prefs.with(app());
        assertEquals(Arrays.asList(al.id, "Al", "Lee", al.authToken),
                Arrays.asList(prefs.getUserId(), prefs.getFirstName(), prefs.getLastName(), prefs.getAuthToken()));
        // The avatar uploads in the background; the backend picture then points to an upload.
        waitFor(() -> { synchronized (sBackend) { return al.picture.contains("/upload-"); } });

        // the view rebuilt (as on rotation) shows the dialog again and leaves for nowhere
        Fragment username = a.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // The picked Uri reached the username screen, so cancelling the second chooser did not
        // drop it.
        assertEquals(picked.toString(), username.getArguments().getString("avatar"));
        // Detaching and re-attaching rebuilds the fragment's view; the dialog must show again and
        // no activity may start.
        a.getSupportFragmentManager().beginTransaction().detach(username).commit();
        a.getSupportFragmentManager().executePendingTransactions();
        a.getSupportFragmentManager().beginTransaction().attach(username).commit();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The contact upload stores its send time when the reply arrives, so a nonzero time means
        // the contacts were sent.
        waitFor(() -> prefs.getLastTimeContactFriendsSent() > 0);
        synchronized (sBackend) {
            assertEquals("+1 555 0100", al.contacts.get(0).fieldValue);
        }
        // The verification SMS ends with the account's code in parentheses.
        assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText()
                .endsWith("(" + al.phoneVerificationCode + ")"));
        waitFor(() -> a.isFinishing());
        assertEquals(MainActivity.class.getName(), next(a));
    }

    @Test
    public void signUpChecksShowTheirMessages() throws Exception {
        String taken = newUser("Tak").email;
        AuthenticateActivity a = Robolectric.setupActivity(AuthenticateActivity.class);
        // Each row is name, email, password and the expected toast. "   x " fails the length
        // check, which only holds if the password is trimmed first. The last row is rejected by
        // the backend rather than on the device.
        String[][] cases = {
            {"Al Lee", "al@", "secret", "Email is not valid."},
            {"Al Lee", "al@example.com", "   x ", "Password is not long enough, must be at least 4 characters long."},
            {"Al", "al@example.com", "secret", "Full name must contain first name and last name."},
            {"A Lee", "al@example.com", "secret", "First name is not long enough, must be at least 2 characters long."},
            {"Al L", "al@example.com", "secret", "Last name is not long enough, must be at least 2 characters long."},
            {"Al Lee", taken, "secret", "That email is already taken."},
        };
        for (String[] c : cases) {
            signUpForm(a, c[0], c[1], c[2]);
            toast(c[3]);
        }
        // After every failure the sign-up form is still the screen shown.
        assertEquals(AuthenticationFragment.class, a.getSupportFragmentManager().findFragmentById(R.id.frame_container).getClass());

        assertTrue(AuthenticationFragment.isEmailValid("jo.ann-lee@mail.example.co.uk"));
        // Rejects null, empty, a leading space, a domain without a dot, a space inside the name
        // and an empty name before @.
        for (String bad : new String[] {null, "", " jo@example.com", "jo@example", "jo lee@example.com", "@example.com"}) {
            assertFalse(bad, AuthenticationFragment.isEmailValid(bad));
        }
    }

    /** Records every callback of the managers it is given to. */
    private static class Calls implements AuthenticationManager.OnVerifyAccountListener, AuthenticationManager.OnSignUpListener {
        final List<String> got = new CopyOnWriteArrayList<String>();
        public void onVerifiedAccount() { got.add("verified"); }
        public void onVerifyAccountFailed(String message) { got.add(message); }
        public void onSignedUp(String code) { got.add("signed up " + code); }
        public void onSignUpFailed(String message) { got.add(message); }
        public void onUsernameSaved(String code) { got.add("saved " + code); }
        public void onUsernameSaveFailed(String message) { got.add(message); }

        /**
         * Waits for the n-th callback and returns it, so each step checks only the newest reply.
         */
        String await(int n) throws Exception {
            waitFor(() -> got.size() >= n);
            return got.get(n - 1);
        }
    }

    @Test
    public void managerRepliesReachTheirCallbacks() throws Exception {
        User taken = newUser("Ver");
        Calls calls = new Calls();
        AuthenticationManager.verifyAccountInfo(app(), "free" + System.nanoTime() + "@example.com", "secret", "Al", "Lee", calls);
        assertEquals("verified", calls.await(1));
        AuthenticationManager.verifyAccountInfo(app(), taken.email, "secret", "Al", "Lee", calls);
        assertEquals("That email is already taken.", calls.await(2));
        AuthenticationManager.signUp(app(), taken.username, "new" + System.nanoTime() + "@example.com", "secret", "Al", "Lee",
                null, null, calls);
        assertEquals("That username is taken.", calls.await(3));
        // Prefs were cleared before the test, so there is no token and the save fails.
        AuthenticationManager.saveUsername(app(), "signedout", calls);
        assertEquals("Not signed in.", calls.await(4));

        Prefs prefs = Prefs.with(app());
        try {
            // A profile without authToken throws, and the user id stays empty, so no partial
            // profile is stored.
            AuthenticationManager.parseMyInfo(app(), new JSONObject(
                    "{requestData:{data:[{id:'9',firstName:'Al',lastName:'Lee',picture:'p'}]}}"));
            fail("a profile without authToken must not parse");
        } catch (JSONException expected) {
            assertEquals("", prefs.getUserId());
        }
        prefs.setAppVersion(7);
        prefs.setAuthToken("t");
        // Clearing keeps the stored app version but drops the token.
        prefs.clearAllPrefs();
        assertEquals(7, prefs.getAppVersion());
        assertEquals("", prefs.getAuthToken());
    }

    private static void logIn(AuthenticateActivity a, String email, String password) {
        // The log-in dialog is opened anew on each attempt.
        a.findViewById(R.id.txt_login).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        type(d, R.id.edit_email, email);
        type(d, R.id.edit_password, password);
        d.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void logInOpensMainOrUsernameScreen() throws Exception {
        User lo = newUser("Lo");
        AuthenticateActivity a = Robolectric.setupActivity(AuthenticateActivity.class);
        // A malformed email is refused on the device; the wrong password is refused by the
        // backend.
        logIn(a, "lo@", "secret");
        toast("Email is not valid.");
        logIn(a, lo.email, "wrong");
        toast("Log in failed.");
        logIn(a, lo.email, "secret");
        waitFor(() -> a.isFinishing());
        assertEquals(MainActivity.class.getName(), next(a));
        assertEquals(lo.authToken, Prefs.with(app()).getAuthToken());

        // an account from before usernames existed
        User old = newUser("Ol");
        synchronized (sBackend) {
            // A blank username makes this an account from before usernames existed, which log-in
            // sends to the username screen.
            old.username = "";
        }
        // Signs out locally so the second screen starts as a new log-in.
        Prefs.with(app()).clearAllPrefs();
        AuthenticateActivity b = Robolectric.setupActivity(AuthenticateActivity.class);
        logIn(b, old.email, "secret");
        waitFor(() -> b.isFinishing());
        assertEquals(UsernameActivity.class.getName(), next(b));
    }

    private static UsernameActivity username(String name) {
        UsernameActivity a = Robolectric.setupActivity(UsernameActivity.class);
        type(a, R.id.edit_username, name);
        a.findViewById(R.id.nav_next).performClick();
        return a;
    }

    @Test
    public void usernameScreenSavesNameThenOffersPhoneCheck() throws Exception {
        User un = newUser("Un");
        String other = newUser("Ot").username;
        signInAs(un);
        // Signed in, but with no username stored on the device.
        Prefs.with(app()).setUsername("");
        // Two characters is below the three-character minimum.
        username("ab");
        toast("Username must be at least 3 characters long.");
        username(other);
        toast("That username is taken.");

        String name = "un" + System.nanoTime();
        UsernameActivity a = username(name);
        // A "what's new" dialog shows first; the test waits for the next dialog, the phone check
        // offer, which only appears once the name is saved.
        AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != whatsNew);
        assertEquals(name, Prefs.with(app()).getUsername());
        synchronized (sBackend) {
            assertEquals(name, un.username);
        }
        // Declining the phone check goes straight to the main screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> a.isFinishing());
        assertEquals(MainActivity.class.getName(), next(a));

        // With contacts already saved, saving a username finishes to the main screen without the
        // offer.
        Prefs.with(app()).setSavedContacts(true);
        UsernameActivity b = username(name + "b");
        waitFor(() -> b.isFinishing());
        assertEquals(MainActivity.class.getName(), next(b));
    }
}
