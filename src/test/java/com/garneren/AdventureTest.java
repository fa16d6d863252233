/*
 * Drives the adventure-creation screen and the friend picker under Robolectric against the backend
 * that AppTestCase starts. Each test first calls signInWithFriends, which creates three accounts
 * and saves contacts so the picker has two account friends and one plain contact. The tests act
 * through views, menus and activity results, wait with waitFor for replies that arrive
 * asynchronously, and read backend data under the sBackend lock. The last test checks how
 * AdventureManager parses an adventure and how Friend.matches compares names, then uses the rows
 * helper to check which header and finder rows the picker shows under each combination of Prefs
 * flags and Facebook session.
 */
package com.garneren;

import static com.garneren.MainTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garneren.android.AddFriendsActivity;
import com.garneren.android.CreateAdventureActivity;
import com.garneren.android.R;
import com.garneren.api.AdventureManager;
import com.garneren.backend.BackendStandIn;
import com.facebook.Session;
import com.garneren.fragment.AddFriendsFragment;
import com.garneren.model.Adventure;
import com.garneren.model.Friend;
import com.garneren.util.Prefs;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Creating an adventure with friends, and picking a friend. */
public class AdventureTest extends AppTestCase {

    /**
     * Reassigned by every signInWithFriends call, so each test gets fresh accounts on the shared
     * backend.
     */
    BackendStandIn.User mMe, mJoan, mBen;
    /**
     * Backend id of the third saved contact, which matches no account, read back after posting.
     */
    String mContactId;

    /** Signs in with two other users among the saved contacts (so they are friends) and one plain contact. */
    void signInWithFriends() throws Exception {
        mJoan = newUser("Joan");
        mBen = newUser("Ben");
        mMe = newUser("Me");
        signInAs(mMe);
        // Joan and Ben are listed by their account emails, which makes them friends; the third
        // entry is a number that belongs to no account.
        String contact = "{\"first_name\":\"%s\",\"last_name\":\"%s\",\"field_name\":\"Mobile\",\"field_type_id\":1,\"field_value\":\"%s\"},";
        // Posted straight to the backend with mMe's token, the way another device would send it,
        // so ContactUtils plays no part here.
        post("f", "saveContacts", "authToken", mMe.authToken, "contacts", "[" + String.format(contact, "J", "L", mJoan.email)
                + String.format(contact, "B", "L", mBen.email) + String.format(contact, "Jo", "Ann", "555 0101") + "]");
        // Backend data is read under its lock, as everywhere in these tests, because requests are
        // served on other threads.
        synchronized (sBackend) {
            // Index 2 is the third entry posted, the Jo Ann contact.
            mContactId = mMe.contacts.get(2).id;
        }
        shadowOf(Looper.getMainLooper()).idle(); // late replies to earlier tests' requests land now, not mid-test
    }

    /**
     * Friend rows have a txt_friend_name child, while header and finder rows are themselves
     * TextViews, so the row is cast when the lookup returns null.
     */
    static String text(View row) {
        TextView name = (TextView) row.findViewById(R.id.txt_friend_name);
        return (name == null ? (TextView) row : name).getText().toString();
    }

    @Test
    public void createAdventureWithFriends() throws Exception {
        signInWithFriends();
        final CreateAdventureActivity create = Robolectric.setupActivity(CreateAdventureActivity.class);
        EditText title = (EditText) create.findViewById(R.id.edit_adventure_title);
        // The chosen example is appended to what is already typed, which gives "Soon: Weekend
        // camping trip" below.
        title.setText("Soon: ");
        create.findViewById(R.id.txt_tap_for_ex).performClick();
        Dialog examples = ShadowDialog.getLatestDialog();
        final ListView exampleList = (ListView) examples.findViewById(R.id.list);
        // The example list fills asynchronously; row 1 must exist before it is clicked.
        waitFor(() -> exampleList.getChildCount() > 1);
        exampleList.getChildAt(1).performClick();
        assertFalse(examples.isShowing());
        assertEquals("Soon: Weekend camping trip", title.getText().toString());

        // Holds one chip per picked friend plus a trailing "+ Add" chip while fewer than six are
        // picked, so the last child is always the add chip inside the loop.
        LinearLayout friends = (LinearLayout) create.findViewById(R.id.linear_friends);
        Friend.FriendType fb = Friend.FriendType.FACEBOOOK;
        Intent pick = null;
        // Six friends: two accounts, one contact and three ids the backend does not know. Each
        // pass taps add, takes the launched picker intent and returns a pick for it.
        for (Friend friend : Arrays.asList(new Friend(mJoan.id, "Joan", "Lee", mJoan.picture, fb),
                new Friend(mBen.id, "Ben", "Lee", "", fb), new Friend(mContactId, "Jo", "Ann", "", Friend.FriendType.CONTACTS),
                new Friend("x1", "X", "1", "", fb), new Friend("x2", "X", "2", "", fb), new Friend("x3", "X", "3", "", fb))) {
            friends.getChildAt(friends.getChildCount() - 1).performClick();
            pick = shadowOf(create).getNextStartedActivity();
            // Delivers the picker's result as if the user had chosen this friend.
            shadowOf(create).receiveResult(pick, AddFriendsFragment.FRIEND_PICKED, new Intent().putExtra("friend", friend));
        }
        // pick comes from the sixth tap, so it carries the five ids chosen before it, which the
        // picker gets so it can mark them.
        assertEquals(AddFriendsActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(Arrays.asList(mJoan.id, mBen.id, mContactId, "x1", "x2"), pick.getStringArrayListExtra("friend id extra"));
        // With six friends the add chip is gone, so all six children are friend chips; the name
        // shows first and last name on two lines.
        assertEquals(6, friends.getChildCount());
        assertEquals("X\n3", ((TextView) friends.getChildAt(5).findViewById(R.id.txt_name)).getText().toString());
        // Tapping the chip at index 3 removes it, so three taps remove x1, x2 and x3 in turn,
        // leaving Joan, Ben, Jo Ann and the returned add chip.
        for (int i = 0; i < 3; i++) {
            friends.getChildAt(3).performClick();
        }
        assertEquals(4, friends.getChildCount());
        assertEquals("+ Add", ((TextView) friends.getChildAt(3)).getText().toString());

        ((RoboMenuItem) menu(create).findItem(R.id.menu_send)).click();
        // The screen finishes only after the backend replies to the send.
        waitFor(create::isFinishing);
        assertEquals(1337, shadowOf(create).getResultCode());
        synchronized (sBackend) {
            // The newest adventure on the backend is the one just sent.
            BackendStandIn.Adventure made = sBackend.adventures.get(sBackend.adventures.size() - 1);
            assertEquals("Soon: Weekend camping trip", made.name);
            assertEquals(mMe, made.leader);
            // Only the account friends become companions; Ben comes second with status 0 (invited,
            // not joined), while Jo Ann goes into contactCompanions and the x ids match no
            // account.
            assertEquals(2, made.companions.size());
            assertEquals(mBen, made.companions.get(1).user);
            assertEquals(0, made.companions.get(1).status);
            assertEquals(mContactId, made.contactCompanions.get(0).id);
        }
    }

    @Test
    public void createAdventureChecksAndDailyContacts() throws Exception {
        signInWithFriends();
        final Prefs prefs = Prefs.with(app());
        // 3,600,000 ms is one hour.
        final long hourAgo = System.currentTimeMillis() - 3600000;
        // Contacts marked as sent an hour ago, so the daily upload is not yet due.
        prefs.setSavedContacts(true);
        prefs.setLastTimeContactFriendsSent(hourAgo);
        CreateAdventureActivity create = Robolectric.setupActivity(CreateAdventureActivity.class);
        ((RoboMenuItem) menu(create).findItem(R.id.menu_send)).click();
        assertEquals("You need a title!", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.edit_adventure_title)).setText("Hike");
        ((RoboMenuItem) menu(create).findItem(R.id.menu_send)).click();
        assertEquals("You need to add some friends!", ShadowToast.getTextOfLatestToast());
        // the user reload (after the contacts would have gone) resets the saved-contacts flag
        waitFor(() -> !prefs.hasSavedContacts());
        // The stored time is unchanged, so no upload happened inside a day of the last one.
        assertEquals(hourAgo, prefs.getLastTimeContactFriendsSent());
        // Failed checks keep the screen open.
        assertFalse(create.isFinishing());

        prefs.setSavedContacts(true);
        // 86,400,000 ms is a day, so the last send is 25 hours old; a new screen uploads again and
        // ContactUtils stores a later time when the reply arrives.
        prefs.setLastTimeContactFriendsSent(hourAgo - 86400000);
        Robolectric.setupActivity(CreateAdventureActivity.class);
        waitFor(() -> prefs.getLastTimeContactFriendsSent() > hourAgo);
    }

    @Test
    public void addFriendsListsSearchesAndPicks() throws Exception {
        signInWithFriends();
        // Ben's id is passed as already picked.
        final AddFriendsActivity add = Robolectric.buildActivity(AddFriendsActivity.class, new Intent(app(), AddFriendsActivity.class)
                .putStringArrayListExtra("friend id extra", new ArrayList<String>(Arrays.asList(mBen.id)))).setup().get();
        final ListView list = (ListView) add.findViewById(R.id.list);
        // Seven rows: two finder rows, the account-friends header, Joan, Ben, the contacts header
        // and Jo Ann.
        waitFor(() -> list.getChildCount() == 7);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            rows.append(text(list.getChildAt(i))).append('|');
        }
        assertEquals("Find friends from Facebook|Find friends from your Contacts|Friends on Insync|Joan Lee|Ben Lee|"
                + "Friends in Contacts|Jo Ann|", rows.toString());
        // Ben's avatar is dimmed because he was already picked, and tapping him does not finish
        // the picker.
        assertEquals(0.5f, list.getChildAt(4).findViewById(R.id.img_friend_avatar).getAlpha(), 0f);
        list.getChildAt(4).performClick();
        assertFalse(add.isFinishing());

        ((EditText) menu(add).findItem(R.id.menu_search).getActionView().findViewById(R.id.abs__search_src_text)).setText("jo an");
        // Without its space the query is "joan": Joan Lee matches by first name and Jo Ann by full
        // name "joann", so only Ben drops out and six rows remain.
        waitFor(() -> list.getChildCount() == 6);
        assertEquals("Jo Ann", text(list.getChildAt(5)));

        synchronized (sBackend) {
            // Gives the account a phone number on the backend before the contacts finder row is
            // tapped.
            mMe.phoneNumber = "555 0199";
        }
        list.getChildAt(1).performClick();
        AlertDialog verify = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(verify.isShowing());
        verify.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // After the dialog is declined the contacts finder row is gone, leaving five rows with
        // Joan Lee at index 2.
        waitFor(() -> list.getChildCount() == 5);
        assertEquals("Joan Lee", text(list.getChildAt(2)));
        list.getChildAt(2).performClick();
        assertTrue(add.isFinishing());
        assertEquals(AddFriendsFragment.FRIEND_PICKED, shadowOf(add).getResultCode());
        Friend picked = (Friend) shadowOf(add).getResultIntent().getSerializableExtra(AddFriendsFragment.FRIEND_EXTRA);
        // Friend equality uses only id and type, so the empty names do not matter.
        assertEquals(new Friend(mJoan.id, "", "", "", Friend.FriendType.FACEBOOOK), picked);
    }

    /** The friend picker's rows as "view type" + text, once the lists have loaded. */
    static String rows() throws Exception {
        // Opens a fresh picker each call, so it reflects the Prefs and session state at the moment
        // of the call.
        final ListView list = (ListView) Robolectric.setupActivity(AddFriendsActivity.class).findViewById(R.id.list);
        final StringBuilder rows = new StringBuilder();
        waitFor(() -> {
            // Cleared on each poll so only the latest full pass is kept; the contact row comes
            // last, so its text ending the string means every list has loaded.
            rows.setLength(0);
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // The row's view type is written as a digit before its text: 0 header, 1 account
                // friend, 2 contact and 3 finder row, as the expected strings show.
                rows.append(adapter.getItemViewType(i)).append(text(adapter.getView(i, null, list))).append('|');
            }
            return rows.toString().endsWith("2Jo Ann|");
        });
        return rows.toString();
    }

    @Test
    public void adventureParsingFriendMatchingAndPickerRows() throws Exception {
        Adventure adventure = AdventureManager.parseAdventure(new JSONObject("{id:'7',name:'Hike',companions:["
                + "{id:'1',firstName:'A',lastName:'B',picture:'p'},{id:'2',firstName:'C',lastName:'D',picture:'p',status:1}],"
                + "contactCompanions:[{id:'9',firstName:'E',lastName:'F',picture:''}]}"));
        // The JSON has no leader key, so the leader is null.
        assertNull(adventure.getLeader());
        // The two companions come first, then the contact companion.
        assertEquals(3, adventure.getParticipants().size());
        // A companion without a status becomes 2, a normal member; the explicit 1 is kept and the
        // contact companion gets 0.
        assertEquals(2, adventure.getParticipants().get(0).getStatus());
        assertEquals(1, adventure.getParticipants().get(1).getStatus());
        assertEquals("9", adventure.getParticipants().get(2).getId());
        assertEquals(0, adventure.getParticipants().get(2).getStatus());

        Friend friend = new Friend("1", "Mary Jo", "Ann", "", Friend.FriendType.CONTACTS);
        // First "mary jo", last "ann" and full "maryjoann": "joan" is found only in the full name,
        // and "annmary" in none.
        assertTrue(friend.matches("maryjoann") && friend.matches("joan") && friend.matches("ann"));
        assertFalse(friend.matches("annmary"));

        signInWithFriends();
        String lists = "0Friends on Insync|1Joan Lee|1Ben Lee|0Friends in Contacts|2Jo Ann|";
        Prefs prefs = Prefs.with(app());
        prefs.setSavedContacts(true);
        // Contacts already saved and no Facebook session, so only the Facebook finder row is
        // shown.
        assertEquals("3Find friends from Facebook|" + lists, rows());
        // Opens a session for a test account and marks Facebook as used, which removes the
        // Facebook finder row.
        System.setProperty(Session.ACCOUNT_PROPERTY, "{id:'fb5',name:'Me Lee',friends:[]}");
        Session.setActiveSession(new Session());
        Session.getActiveSession().openForRead();
        prefs.setHasUsedFacebook(true);
        assertEquals(lists, rows());
        prefs.setSavedContacts(false);
        // Clearing the saved-contacts flag brings back the contacts finder row.
        assertEquals("3Find friends from your Contacts|" + lists, rows());
    }
}
