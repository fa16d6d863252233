/*
 * Runs the main two-page screen: a ViewPager with adventures at position 0 and stories at position
 * 1, kept in step with a TabHost whose two tabs are added in the same order. onCreate wires up the
 * pager adapter and the tab listener, may jump to the stories page, and starts push setup. Push
 * setup reads a cached registration id from Prefs and, when none is valid for the current
 * versionCode, registers with Google Cloud Messaging on a background task. Each page change
 * refreshes the visible fragment, retitles the screen and rebuilds the options menu.
 */
package com.garneren.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.garneren.adapter.MainPagerAdapter;
import com.garneren.api.AuthenticationManager;
import com.garneren.fragment.FeedFragment;
import com.garneren.fragment.ShareFragment;
import com.garneren.util.Lg;
import com.garneren.util.Prefs;

import java.io.IOException;

public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    private TabHost mTabHost;
    private MainPagerAdapter mMainPagerAdapter;

    /**
     * Intent extra key; a true boolean under it makes onCreate open the stories page (position 1)
     * instead of the default position 0.
     */
    public static final String OPEN_FEED = "open feed";

    private GoogleCloudMessaging mGcm;

    /**
     * Set once adventurerReceived has launched UsernameActivity, so repeated calls before this
     * activity is gone start it only once.
     */
    private boolean mFinished;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_main);

        setupPush();

        setTitle("Adventures");

        mMainPagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager());
        mTabHost = (TabHost) findViewById(R.id.tabhost);
        // setup() must run before setupTabs adds tabs, because this TabHost is found by id rather
        // than hosted by a TabActivity.
        mTabHost.setup();

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mMainPagerAdapter);
        mViewPager.setOnPageChangeListener(this);

        getSupportActionBar().show();

        setupTabs();

        Intent startingIntent = getIntent();
        if (startingIntent != null && startingIntent.getExtras() != null) {
            if (startingIntent.getBooleanExtra(OPEN_FEED, false)) {
                // Posted rather than called directly so the switch runs on a later pass of the
                // main thread, after onCreate returns; onPageSelected then syncs the tab, title
                // and menu.
                mViewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        mViewPager.setCurrentItem(1);
                    }
                });
            }
        }

        getSupportActionBar().setIcon(android.R.color.transparent);

        AuthenticationManager.setAppVersion(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs again each time onPageSelected calls invalidateOptionsMenu, so the create item is
        // present on page 0 and absent on page 1.
        if (mViewPager.getCurrentItem() != 1) {
            MenuItem item = menu.add("Create Adventure");
            item.setIcon(R.drawable.content_new);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    sendEvent("ui", "Go To Create Adventure", "button");

                    mMainPagerAdapter.getShareFragment().createAdventure();
                    return true;
                }
            });
        }

        MenuItem logoutItem = menu.add("Log out");
        logoutItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                logout();
                return true;
            }
        });

        return true;
    }

    public void goToFeed() {
        mViewPager.setCurrentItem(1);
    }

    public ShareFragment getShareFragment() {
        return mMainPagerAdapter.getShareFragment();
    }

    private void setupPush() {
        mGcm = GoogleCloudMessaging.getInstance(this);
        String regId = getRegistrationId(this);
        Lg.d("regId " + regId);

        // An empty id means none is stored or it was saved under another versionCode (see
        // getRegistrationId), so a fresh one is requested off the main thread.
        if (regId.trim().length() == 0) {
            registerInBackground();
        }

        // Called with the id as read above, which is empty when registration has just been
        // started; registerInBackground sends the new id itself once it arrives.
        GcmIntentService.registerWithBackendPush(this, regId);
    }

    public void logout() {
        Prefs.with(this).clearAllPrefs();

        Intent intent = new Intent(this, AuthenticateActivity.class);
        startActivity(intent);

        // finish() removes this activity, so Back from the authentication screen does not return
        // here.
        finish();
    }

    private static View prepareTabView(Context context, String text, int imgSrc) {
        // Inflated with a null parent because the view is handed to a TabSpec as its indicator;
        // the layout must contain img_tab and txt_tab.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_basic, null);

        // tab_basic layout views
        ImageView img = (ImageView) view.findViewById(R.id.img_tab);
        TextView txt = (TextView) view.findViewById(R.id.txt_tab);

        txt.setText(text);
        img.setImageResource(imgSrc);

        return view;
    }

    /**
     * Builds a tab whose indicator is a tab_basic view; contentSrc is the id of a view inside the
     * TabHost's content area.
     */
    public static void addTab(TabHost tabHost, String text, String tag, int imgSrc, int contentSrc) {
        TabHost.TabSpec ts = tabHost.newTabSpec(tag);
        ts.setContent(contentSrc);
        View view = prepareTabView(tabHost.getContext(), text, imgSrc);
        ts.setIndicator(view);
        tabHost.addTab(ts);
    }

    private void setupTabs() {
        getSupportActionBar().show();

        TabHost.TabSpec tspec1 = mTabHost.newTabSpec("adventures");
        tspec1.setIndicator(null, getResources().getDrawable(R.drawable.adventures));
        tspec1.setContent(R.id.frame_tab_one);

        TabHost.TabSpec tspec2 = mTabHost.newTabSpec("stories");
        tspec2.setIndicator(null, getResources().getDrawable(R.drawable.stories));
        tspec2.setContent(R.id.frame_tab_two);

        // Tabs are added in pager order, so tab index 0 matches page 0 and index 1 matches page 1;
        // onPageSelected relies on this when it passes the page position to setCurrentTab.
        mTabHost.addTab(tspec1);
        mTabHost.addTab(tspec2);

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            // keeps the ViewPager in sync with the selected tab
            public void onTabChanged(String tabId) {
                // Any tag other than adventures moves the pager to page 1; with two tabs, that is
                // the stories tab.
                if (tabId.equals("adventures")) {
                    sendEvent("ui", "View Adventures", "tab");

                    mViewPager.setCurrentItem(0);
                } else {
                    sendEvent("ui", "View Stories", "tab");

                    mViewPager.setCurrentItem(1);
                }
            }
        });
    }

    private void registerInBackground() {
        final Context activity = this;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String msg = "";
                try {
                    if (mGcm == null) {
                        mGcm = GoogleCloudMessaging.getInstance(activity);
                    }
                    // register() blocks on network I/O, which is why it runs in doInBackground; on
                    // IOException nothing is stored, so getRegistrationId still returns empty and
                    // the next setupPush tries again.
                    String regid = mGcm.register("YOUR_GCM_SENDER_ID");
                    msg = "Device registered, registration ID=" + regid;

                    // send the registration ID to the backend
                    GcmIntentService.registerWithBackendPush(activity, regid);

                    // Saved together with the current versionCode so getRegistrationId can reject
                    // it after an app update.
                    storeRegistrationId(activity, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return null;
            }
        }.execute(null, null, null);
    }

    private void storeRegistrationId(Context context, String regId) {
        int appVersion = getAppVersion(context);
        Lg.i("Saving regId on app version " + appVersion);

        Prefs.with(context).setRegId(regId);
        Prefs.with(context).setAppVersion(appVersion);
    }

    private String getRegistrationId(Context context) {
        String registrationId = Prefs.with(context).getRegId();
        // Expects Prefs to return a non-null string, since trim() is called on it directly.
        if (registrationId.trim().length() == 0) {
            Lg.i("Registration not found.");
            return "";
        }

        int registeredVersion = Prefs.with(context).getAppVersion();
        int currentVersion = getAppVersion(context);
        // An id saved under another build is discarded: a stored versionCode of 7 against a
        // running 8 returns empty, which makes setupPush register again.
        if (registeredVersion != currentVersion) {
            Lg.i("App version changed.");
            return "";
        }

        return registrationId;
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public void adventurerReceived() {
        // Sends a user with no stored username to UsernameActivity and closes this screen;
        // mFinished is set first so a later call does nothing.
        if (Prefs.with(this).getUsername().length() == 0 && !mFinished) {
            mFinished = true;

            Intent intent = new Intent(this, UsernameActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Lg.d("ENTER");

        // Keeps the tab strip on the swiped page; the tab listener then asks the pager for the
        // page it already shows, which does not fire onPageSelected again, so the two listeners do
        // not loop.
        mTabHost.setCurrentTab(position);

        if (position == 0) {
            ShareFragment shareFragment = mMainPagerAdapter.getShareFragment();
            // When the adapter holds no fragment for the page yet, notifyDataSetChanged is called
            // instead of refresh.
            if (shareFragment == null) {
                mMainPagerAdapter.notifyDataSetChanged();
            } else {
                shareFragment.refresh();
            }

            setTitle("Adventures");
        } else {
            FeedFragment feedFragment = mMainPagerAdapter.getFeedFragment();
            if (feedFragment == null) {
                mMainPagerAdapter.notifyDataSetChanged();
            } else {
                feedFragment.refresh();
            }

            setTitle("Stories");
        }

        // Makes onCreateOptionsMenu run again so the create item appears or disappears with the
        // new page.
        invalidateOptionsMenu();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

}
