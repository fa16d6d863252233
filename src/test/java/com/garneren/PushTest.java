package com.garneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.garneren.adapter.MainPagerAdapter;
import com.garneren.android.GcmIntentService;
import com.garneren.android.MainActivity;
import com.garneren.android.R;
import com.garneren.backend.BackendStandIn.User;
import com.garneren.fragment.FeedFragment;
import com.garneren.util.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Push registration on the main screen, and incoming pushes in front and in the background. */
public class PushTest extends AppTestCase {

    @Test
    public void mainScreenRegistersDeviceOnce() throws Exception {
        User u = newUser("Pia");
        signInAs(u);
        Prefs prefs = Prefs.with(app());
        openMain();
        waitFor(() -> prefs.hasRegisteredPushBackend() && prefs.getRegId().equals(token(u)));
        String id = prefs.getRegId();
        assertEquals("2", u.deviceType);

        openMain();
        assertEquals(id, prefs.getRegId());
        assertEquals(id, token(u));
    }

    @Test
    public void pushRefreshesFeedInFrontElseNotifies() throws Exception {
        User u = newUser("Pia"), b = newUser("Ben");
        signInAs(u);
        ActivityController<MainActivity> main = openMain();
        ListView list = (ListView) feed(main.get()).getView().findViewById(R.id.list);
        // Ben invites Pia to an adventure, so the push below has something new for the feed to
        // load.
        post("f", "addAdventure", "authToken", b.authToken, "adventureName", "Surf", "adventurerIds", u.id);
        push("Ben invited you");
        waitFor(() -> list.getAdapter().getCount() == 1);
        // While the screen is in front, the push refreshes the feed to one row and shows its
        // message as a toast.
        assertEquals("Ben invited you", ShadowToast.getTextOfLatestToast());

        // Pausing the activity puts it in the background, so the next push posts a notification
        // instead.
        main.pause();
        push("Later");
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Later", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Tapping the notification opens the main screen on the feed via OPEN_FEED.
        assertTrue(open.getBooleanExtra(MainActivity.OPEN_FEED, false));
    }

    private static void push(String message) {
        // handleIntent runs on the test thread with the text in the "message" extra.
        Robolectric.buildIntentService(GcmIntentService.class, new Intent().putExtra("message", message)).create().handleIntent();
    }

    /** Opens the main screen and waits until its feed has loaded. */
    private static ActivityController<MainActivity> openMain() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The fragment and its view appear some time after setup, hence the null checks; a hidden
        // progress bar marks the feed as loaded.
        waitFor(() -> feed(main.get()) != null && feed(main.get()).getView() != null
                && feed(main.get()).getView().findViewById(R.id.progress).getVisibility() == View.GONE);
        return main;
    }

    private static FeedFragment feed(MainActivity m) {
        return ((MainPagerAdapter) ((ViewPager) m.findViewById(R.id.pager)).getAdapter()).getFeedFragment();
    }

    private static String token(User u) {
        synchronized (sBackend) {
            return u.deviceToken;
        }
    }
}
