package com.garneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.garneren.adapter.ExamplesAdapter;
import com.garneren.android.AuthenticateActivity;
import com.garneren.android.CreateAdventureActivity;
import com.garneren.android.CreateStoryActivity;
import com.garneren.android.MainActivity;
import com.garneren.android.R;
import com.garneren.backend.BackendStandIn;
import com.garneren.fragment.ShareFragment;
import com.garneren.model.Adventure;
import com.garneren.util.Prefs;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

/** The main screen with its tabs and menu, and the adventures tab. */
public class MainTest extends AppTestCase {

    /** The options menu as the action bar builds it, through ABS, from the activity and its fragments. */
    static RoboMenu menu(Activity activity) {
        // The activity fills the fake menu through the same panel callback the action bar uses, so
        // items, including any a fragment adds, can be found by title.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    static String started(Activity activity) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
        // next started activity.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void mainScreenTabsMenuAndLogout() throws Exception {
        final BackendStandIn.User user = newUser("Mia");
        signInAs(user);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Adventures", main.getTitle().toString());
        TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The stories tab has to exist for the later switch by tag to work.
        assertEquals("stories", shadowOf(tabs).getSpecByTag("stories").getTag());
        assertEquals("adventures", tabs.getCurrentTabTag());

        menu(main).findMenuItem("Create Adventure").click();
        assertEquals(CreateAdventureActivity.class.getName(), started(main));

        tabs.setCurrentTabByTag("stories");
        // The tab and the pager stay in sync: tab "stories" is page 1 and sets the title to
        // "Stories".
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Stories", main.getTitle().toString());
        // Create Adventure is in the menu only while the adventures tab is showing.
        assertNull(menu(main).findMenuItem("Create Adventure"));
        // Paging back sets the tab and title, which checks the sync from pager to tab.
        pager.setCurrentItem(0);
        assertEquals("adventures", tabs.getCurrentTabTag());
        assertEquals("Adventures", main.getTitle().toString());
        waitFor(() -> {
            synchronized (sBackend) {
                return user.appVersion != null;
            }
        });

        // The OPEN_FEED extra makes the screen open on the stories tab, which the title and tab
        // tag confirm.
        final MainActivity feed = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra(MainActivity.OPEN_FEED, true)).setup().get();
        waitFor(() -> "Stories".equals(feed.getTitle().toString()));
        assertEquals("stories", ((TabHost) feed.findViewById(R.id.tabhost)).getCurrentTabTag());

        // Logout clears the auth token to "" but keeps the stored app version, which is why 7 is
        // set just before.
        Prefs.with(app()).setAppVersion(7);
        menu(main).findMenuItem("Log out").click();
        assertEquals("", Prefs.with(app()).getAuthToken());
        assertEquals(7, Prefs.with(app()).getAppVersion());
        assertEquals(AuthenticateActivity.class.getName(), started(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void adventuresTabShowsExamplesThenAdventures() throws Exception {
        BackendStandIn.User user = newUser("Noa");
        signInAs(user);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        final View page = main.getShareFragment().getView();
        final ListView examples = (ListView) page.findViewById(R.id.list_examples);
        // Expected rows are the create row, the "Examples" divider, then one row per example. With
        // two examples that is 4 children, and child 3 is EXAMPLES.get(1).
        waitFor(() -> examples.getChildCount() == 2 + BackendStandIn.EXAMPLES.size());
        // With no adventures yet, the empty-state panel is visible.
        assertEquals(View.VISIBLE, page.findViewById(R.id.linear_no_adventures).getVisibility());
        assertEquals("Examples", ((TextView) examples.getChildAt(1)).getText().toString());
        String example = BackendStandIn.EXAMPLES.get(1);
        assertEquals(example, ((TextView) examples.getChildAt(3)).getText().toString());
        // Clicking an example opens Create Adventure with that example prefilled as the title.
        examples.getChildAt(3).performClick();
        Intent create = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateAdventureActivity.class.getName(), create.getComponent().getClassName());
        CreateAdventureActivity creating = Robolectric.buildActivity(CreateAdventureActivity.class, create).setup().get();
        assertEquals(example, ((EditText) creating.findViewById(R.id.edit_adventure_title)).getText().toString());

        post("f", "addAdventure", "authToken", user.authToken, "adventureName", "Hike", "adventurerIds", "");
        post("f", "addAdventure", "authToken", user.authToken, "adventureName", "Swim", "adventurerIds", "");
        main = Robolectric.setupActivity(MainActivity.class);
        final ShareFragment share = main.getShareFragment();
        final ListView list = (ListView) share.getView().findViewById(R.id.list);
        // Two children with "Swim", the one added last, at child 1; the empty-state panel is now
        // gone.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(View.GONE, share.getView().findViewById(R.id.linear_no_adventures).getVisibility());
        assertEquals("Swim", ((TextView) list.getChildAt(1).findViewById(R.id.txt_adventure_name)).getText().toString());
        // Clicking an adventure opens Create Story with that adventure as a serializable extra.
        shadowOf(list).performItemClick(1);
        Intent story = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateStoryActivity.class.getName(), story.getComponent().getClassName());
        assertEquals("Swim", ((Adventure) story.getSerializableExtra("adventure extra")).getName());

        post("f", "addAdventure", "authToken", user.authToken, "adventureName", "Run", "adventurerIds", "");
        // Result code 1337 makes the fragment reload, so the adventure added just before shows as
        // a third child.
        share.onActivityResult(0, 1337, null);
        waitFor(() -> list.getChildCount() == 3);
        // Result code 1292, which Create Story returns after sending, switches the screen to the
        // stories tab.
        share.onActivityResult(0, 1292, null);
        assertEquals("Stories", main.getTitle().toString());
    }

    @Test
    public void examplesRowsAreCreateDividerThenExamples() throws Exception {
        signInAs(newUser("Eli"));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ExamplesAdapter examples = new ExamplesAdapter(main, main.getShareFragment());
        examples.setExamples(Arrays.asList("A", "B"));
        // Two examples give 4 rows: create, divider, "A", "B".
        assertEquals(4, examples.getCount());
        // The divider at index 1 starts nothing.
        examples.getView(1, null, null).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        examples.getView(0, null, null).performClick();
        // The create row at index 0 starts Create Adventure without a title extra.
        assertFalse(shadowOf(main).getNextStartedActivity().hasExtra("adventure title"));
        examples.getView(3, null, null).performClick();
        assertEquals("B", shadowOf(main).getNextStartedActivity().getStringExtra("adventure title"));
        // Row 3 is logged as example 1, that is its position minus the two leading rows.
        assertTrue(ShadowLog.getLogsForTag("Insync").stream()
                .anyMatch(log -> log.msg.equals("event ui / Go To Create Adventure / example / 1")));
    }
}
