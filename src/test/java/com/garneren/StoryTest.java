package com.garneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garneren.adapter.FeedAdapter;
import com.garneren.adapter.MainPagerAdapter;
import com.garneren.android.AddFriendToAdventuresActivity;
import com.garneren.android.CreateStoryActivity;
import com.garneren.android.MainActivity;
import com.garneren.android.R;
import com.garneren.api.AdventureManager;
import com.garneren.backend.BackendStandIn;
import com.garneren.backend.BackendStandIn.User;
import com.garneren.model.Adventure;
import com.garneren.model.AdventureInvitation;
import com.garneren.model.Comment;
import com.garneren.model.Notification;
import com.garneren.model.Participant;
import com.garneren.model.Story;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Creating a story, the stories feed, adding a friend to adventures; and the feed's rules. */
public class StoryTest extends AppTestCase {

    /**
     * The feed list from the latest openFeed call; null until it runs.
     */
    private ListView mList;

    @Test
    public void createStoryNeedsTwoChars() throws Exception {
        User a = newUser("Ann");
        signInAs(a);
        Adventure adv = AdventureManager.parseAdventure(adventure(a, "Hike", ""));
        CreateStoryActivity act = Robolectric.buildActivity(CreateStoryActivity.class,
                new Intent(app(), CreateStoryActivity.class).putExtra("adventure extra", adv)).setup().get();
        EditText text = (EditText) act.findViewById(R.id.edit_story_text);
        // "a " has two characters but send stays off, so whitespace does not count towards the
        // two-character minimum.
        text.setText("a ");
        // The looper is drained because a disabled button gives nothing to wait for.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(act.findViewById(R.id.menu_send).isEnabled());
        text.setText("ab");
        waitFor(() -> act.findViewById(R.id.menu_send).isEnabled());
        act.findViewById(R.id.menu_send).performClick();
        waitFor(act::isFinishing);
        // 1292 is the result code the main screen treats as switching to stories.
        assertEquals(1292, shadowOf(act).getResultCode());
        BackendStandIn.Story s = story(adv.getId());
        assertEquals("ab", s.text);
        assertEquals(a, s.author);
    }

    @Test
    public void feedInvitationsAndNotifications() throws Exception {
        // Ben gets a unique fb value, and Dan is created with it in the third argument, which
        // produces Ben's "Dan has joined" row.
        String fb = "fb" + System.nanoTime();
        User a = newUser("Ann"), b = newUser("Ben", fb, "");
        // Ann invites Ben to Hike and Swim, and Hike gets a story; Ben's own Ride is the one
        // adventure his adventures tab loads.
        String hike = adventure(a, "Hike", b.id).getString("id"), swim = adventure(a, "Swim", b.id).getString("id");
        post("f", "addStory", "authToken", a.authToken, "adventureId", hike, "text", "Up we go");
        adventure(b, "Ride", "");
        User d = newUser("Dan", "0", fb);
        // Ben's feed has three rows: the Hike and Swim invitations, then the notification about
        // Dan.
        MainActivity m = openFeed(b, 3);
        assertEquals("Ann has invited you to Hike.", text(row(0), R.id.txt_info));
        assertEquals("Dan has joined Insync! Help them find adventures.", text(row(2), R.id.txt_info));

        // The test waits until the adventures tab has loaded before using the notification.
        waitFor(() -> m.getShareFragment().getAdventures().size() == 1);
        row(2).findViewById(R.id.txt_ok).performClick();
        Intent next = shadowOf(m).getNextStartedActivity();
        assertEquals(AddFriendToAdventuresActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(d.id, next.getStringExtra("friend id"));
        waitFor(() -> cleared(b));

        assertEquals("Ann has invited you to Swim.", text(row(1), R.id.txt_info));
        // Ignoring sets Ben's Swim status to 1 and accepting sets Hike to 2. The feed then shows
        // one row of type 2, the Hike story.
        row(1).findViewById(R.id.txt_ignore).performClick();
        waitFor(() -> status(swim, b) == 1);
        row(0).findViewById(R.id.txt_ok).performClick();
        waitFor(() -> status(hike, b) == 2 && mList.getAdapter().getCount() == 1
                && mList.getAdapter().getItemViewType(0) == 2 && text(row(0), R.id.txt_msg).equals("Up we go"));

        // Ann's feed now has the "Ben has joined Hike." row; its single OK clears her
        // notifications.
        openFeed(a, 2);
        assertEquals("Ben has joined Hike.", text(row(0), R.id.txt_info));
        row(0).findViewById(R.id.txt_single_ok).performClick();
        waitFor(() -> cleared(a));
    }

    @Test
    public void storyPropsAndReplies() throws Exception {
        User a = newUser("Ann"), b = newUser("Ben");
        String hike = adventure(a, "Hike", b.id).getString("id");
        String inv = null;
        synchronized (sBackend) {
            // Finds Ben's invitation id; if there were several, the last one wins.
            for (BackendStandIn.Invitation i : sBackend.invitations) {
                inv = i.user == b ? i.id : inv;
            }
        }
        // Decision "2" accepts, the same value status() reports for joined members.
        post("f", "respondToAdventureInvitations", "authToken", b.authToken, "adventureInvitationIds", inv, "decisions", "2");
        post("f", "addStory", "authToken", a.authToken, "adventureId", hike, "text", "Up we go");
        BackendStandIn.Story s = story(hike);
        openFeed(b, 1);
        View r = row(0);
        assertEquals("Hike", text(r, R.id.txt_story_title));
        ViewGroup people = r.findViewById(R.id.linear_participants);
        // The participants row puts the leader at child 0 and an arrow at child 1, so Ben is at
        // child 2.
        assertEquals("Ann", text(people.getChildAt(0), R.id.txt_name));
        assertEquals("Ben", text(people.getChildAt(2), R.id.txt_name));

        // Giving a prop shows count 1 at once and dims the button to 0.7.
        r.findViewById(R.id.img_pos_neg_btn).performClick();
        assertProps("1", 0.7f);
        // Ann's prop is type 2 with text, so it shows as a comment in the story's messages.
        post("f", "addProp", "authToken", a.authToken, "storyId", s.id, "typeId", "2", "text", "Go Ben");
        // once the props land the story reloads (Ann's comment shows), so removing them reaches the server
        waitFor(() -> ((ViewGroup) row(0).findViewById(R.id.linear_messages)).getChildCount() == 1);
        assertEquals(1, props(s, 1));
        row(0).findViewById(R.id.img_pos_neg_btn).performClick();
        assertProps("0", 1f);
        waitFor(() -> props(s, 1) == 0);

        reply("Nice one");
        waitFor(() -> ((ViewGroup) row(0).findViewById(R.id.linear_messages)).getChildCount() == 2);
        View msg = ((ViewGroup) row(0).findViewById(R.id.linear_messages)).getChildAt(1);
        assertEquals("Ben", text(msg, R.id.txt_name));
        assertEquals("Nice one", text(msg, R.id.txt_msg));
        // Type-2 props now number 2: Ann's comment and Ben's reply, so a reply is stored as a
        // type-2 prop.
        assertEquals(2, props(s, 2));
        assertProps("0", 1f);

        // A whitespace-only reply is refused with a toast.
        reply("  ");
        assertEquals("You must type something in to reply.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addFriendToPickedOpenAdventures() throws Exception {
        User a = newUser("Ann"), f = newUser("Fay");
        // Six invited users on "Full" keep it out of the list, which shows only the three others.
        String six = "";
        for (int i = 0; i < 6; i++) {
            six += newUser("Pat").id + ",";
        }
        // The id list ends with a trailing comma from the loop.
        adventure(a, "Full", six);
        String one = adventure(a, "One", "").getString("id"), two = adventure(a, "Two", "").getString("id"),
                three = adventure(a, "Three", "").getString("id");
        signInAs(a);
        AddFriendToAdventuresActivity act = Robolectric.buildActivity(AddFriendToAdventuresActivity.class,
                new Intent(app(), AddFriendToAdventuresActivity.class).putExtra("friend id", f.id)).setup().get();
        ListView list = (ListView) act.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 3);
        // Clicks toggle picks: rows 0 and 1 end up picked, and row 2, clicked twice, does not.
        // Hence One and Two have status 0 and Three is left out at -1.
        for (int i : new int[] {0, 2, 1, 2}) {
            list.performItemClick(null, i, 0);
        }
        act.findViewById(R.id.menu_send).performClick();
        waitFor(act::isFinishing);
        assertEquals("Added friend!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, status(one, f));
        assertEquals(0, status(two, f));
        assertEquals(-1, status(three, f));
    }

    @Test
    public void feedRowsPropRulesAndParticipantStatus() throws Exception {
        User me = newUser("Lea");
        signInAs(me);
        // Statuses are 2, 2, 1 and 0. Cy, at status 1, is not shown in participant rows, and Di,
        // at 0, is shown greyed as invited.
        Participant lea = new Participant(me.id, "Lea", "Lee", null, 2), bo = new Participant("b", "Bo", "Lee", null, 2),
                cy = new Participant("c", "Cy", "Lee", null, 1), di = new Participant("d", "Di", "Lee", null, 0);
        List<Participant> all = Arrays.asList(bo, cy, di);
        Adventure hike = new Adventure("h", "Hike", lea, all);
        CreateStoryActivity act = Robolectric.buildActivity(CreateStoryActivity.class,
                new Intent(app(), CreateStoryActivity.class).putExtra("adventure extra", hike)).setup().get();
        assertShown((ViewGroup) act.findViewById(R.id.linear_participants), "Lea\nLee", "Bo\nLee", "Di\nLee");

        // Lea's story has props p1 and p2, given by Lea and by "b" in matching order.
        Story mine = new Story("s1", "Hike", "t", lea, all, new ArrayList<Comment>(),
                new ArrayList<>(Arrays.asList("p1", "p2")), new ArrayList<>(Arrays.asList(me.id, "b")));
        Story bos = new Story("s2", "Swim", "t", bo, all, new ArrayList<Comment>(), new ArrayList<String>(), new ArrayList<String>());
        FeedAdapter feed = new FeedAdapter(act, null);
        feed.setAdventureInvitations(new ArrayList<>(Arrays.asList(new AdventureInvitation("i1", bo, hike),
                new AdventureInvitation("i2", cy, hike))));
        feed.setNotifications(new ArrayList<>(Arrays.asList(new Notification("n1", 1, di, null), new Notification("n2", 2, bo, hike))));
        feed.setStories(Arrays.asList(mine, bos));
        String types = "";
        for (int i = 0; i < feed.getCount(); i++) {
            types += feed.getItemViewType(i);
        }
        // Two invitations give type 0, two notifications type 1 and two stories type 2, always in
        // that order.
        assertEquals("001122", types);
        assertEquals("Cy has invited you to Hike.", text(feed.getView(1, null, null), R.id.txt_info));
        assertEquals("Di has joined Insync! Help them find adventures.", text(feed.getView(2, null, null), R.id.txt_info));
        assertEquals("Bo has joined Hike.", text(feed.getView(3, null, null), R.id.txt_info));
        View row = feed.getView(4, null, null);
        // Two props and a 0.7 alpha, because the signed-in Lea has already given one.
        assertEquals("2", text(row, R.id.txt_num_props));
        assertEquals(0.7f, row.findViewById(R.id.img_pos_neg_btn).getAlpha(), 0.01);
        assertShown(row.findViewById(R.id.linear_participants), "Lea", "Bo", "Di");
        // Bo leads this story and is also in the participant list, so his name shows twice.
        assertShown(feed.getView(5, null, null).findViewById(R.id.linear_participants), "Bo", "Bo");

        // Removing p1 also removes Lea's entry, while p2 stays with "b".
        mine.removePropWithId("p1");
        assertNull(mine.getGivenPropId(me.id));
        assertEquals("p2", mine.getGivenPropId("b"));
        // The dummy id stands for Lea's prop until removeDummyPropId drops it, leaving only p2.
        mine.addDummyPropIdForUser(me.id);
        assertEquals("dummy id", mine.getGivenPropId(me.id));
        mine.removeDummyPropId();
        assertNull(mine.getGivenPropId(me.id));
        assertEquals(Arrays.asList("p2"), mine.getSupportPropIds());
    }

    /** The names in a participants row (leader, arrow, others); status 0 ones greyed with "invited". */
    private static void assertShown(ViewGroup people, String... names) {
        // One more child than names, for the arrow after the leader; names after the first are
        // read from child index i + 1.
        assertEquals(names.length + 1, people.getChildCount());
        for (int i = 0; i < names.length; i++) {
            View p = people.getChildAt(i == 0 ? 0 : i + 1);
            assertEquals(names[i], text(p, R.id.txt_name));
            // Only names starting with "Di" count as invited, as Di is the only status-0
            // participant these tests pass.
            boolean invited = names[i].startsWith("Di");
            assertEquals(invited ? View.VISIBLE : View.GONE, p.findViewById(R.id.txt_invited).getVisibility());
            assertEquals(invited ? 0.5f : 1f, p.findViewById(R.id.img_avatar).getAlpha(), 0.01);
        }
    }

    private MainActivity openFeed(User u, int rows) throws Exception {
        signInAs(u);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainPagerAdapter pages = (MainPagerAdapter) ((ViewPager) m.findViewById(R.id.pager)).getAdapter();
        // The fragment and its view are created after setup, so both are waited for before the
        // list is looked up.
        waitFor(() -> pages.getFeedFragment() != null && pages.getFeedFragment().getView() != null);
        mList = pages.getFeedFragment().getView().findViewById(R.id.list);
        waitFor(() -> mList.getAdapter().getCount() == rows);
        return m;
    }

    private View row(int i) {
        // Each call builds a new row view from the adapter's current data rather than returning
        // the laid-out child, so rows reflect reloads.
        return mList.getAdapter().getView(i, null, mList);
    }

    private void reply(String text) {
        // Tapping the reply field opens a dialog, taken as the latest one shown.
        row(0).findViewById(R.id.txt_my_msg_right).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edit_reply)).setText(text);
        d.findViewById(R.id.btn_reply).performClick();
    }

    private void assertProps(String count, float alpha) {
        assertEquals(count, text(row(0), R.id.txt_num_props));
        assertEquals(alpha, row(0).findViewById(R.id.img_pos_neg_btn).getAlpha(), 0.01);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static JSONObject adventure(User leader, String name, String ids) throws Exception {
        // The new adventure is the first element of the response's requestData.data array.
        return post("f", "addAdventure", "authToken", leader.authToken, "adventureName", name, "adventurerIds", ids)
                .getJSONObject("requestData").getJSONArray("data").getJSONObject(0);
    }

    private static BackendStandIn.Story story(String adventureId) {
        synchronized (sBackend) {
            for (BackendStandIn.Story s : sBackend.stories) {
                if (s.adventure.id.equals(adventureId)) {
                    return s;
                }
            }
        }
        return null;
    }

    private static int props(BackendStandIn.Story s, int type) {
        int n = 0;
        synchronized (sBackend) {
            for (BackendStandIn.Prop p : s.props) {
                n += p.typeId == type ? 1 : 0;
            }
        }
        return n;
    }

    /** The user's status in the adventure on the stand-in, -1 when not in it. */
    private static int status(String adventureId, User u) {
        synchronized (sBackend) {
            for (BackendStandIn.Adventure a : sBackend.adventures) {
                for (BackendStandIn.Companion c : a.companions) {
                    if (a.id.equals(adventureId) && c.user == u) {
                        return c.status;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * True when the user has no uncleared notifications, including when the user has none at all.
     */
    private static boolean cleared(User u) {
        synchronized (sBackend) {
            for (BackendStandIn.Notification n : sBackend.notifications) {
                if (n.user == u && !n.cleared) {
                    return false;
                }
            }
        }
        return true;
    }
}
