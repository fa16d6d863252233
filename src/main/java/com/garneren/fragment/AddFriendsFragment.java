/*
 * Lets the user pick one Insync friend or phone contact and returns it to the calling activity.
 * FriendsManager loads both lists into this fragment, the action bar SearchView filters them, and
 * the inner SearchAdapter lays them out in one ListView under section headers, plus optional "find
 * friends" rows for Facebook and phone contacts. The flags mUsedFb and mUsedPhoneContacts are
 * shared by the fragment and the adapter: they decide how many header rows exist, and every row
 * index is computed from them. The Facebook path saves ids and reloads the lists, while the
 * contacts path shows a verification dialog and rereads the saved-contacts flag once it closes.
 */
package com.garneren.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.facebook.Session;
import com.facebook.widget.LoginButton;
import com.garneren.android.FbBaseFragment;
import com.garneren.android.R;
import com.garneren.api.AuthenticationManager;
import com.garneren.api.FriendsManager;
import com.garneren.model.Friend;
import com.garneren.util.BaseTarget;
import com.garneren.util.GeneralUtils;
import com.garneren.util.Prefs;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Callbacks from FriendsManager and AuthenticationManager come back here through the three
 * listener interfaces; each one checks getSherlockActivity() before using the activity, because it
 * may arrive after the fragment is detached.
 */
public class AddFriendsFragment extends FbBaseFragment implements FriendsManager.OnFriendsLoadListener,
        AuthenticationManager.OnSaveFbIdAddFriendsListener, AuthenticationManager.OnLoggedInAdventurerListener {

    /**
     * Key under which the chosen Friend is put in the result intent.
     */
    public static final String FRIEND_EXTRA = "friend";
    /**
     * Passed to setResult as the result code in place of RESULT_OK, so callers must compare
     * against this constant.
     */
    public static final int FRIEND_PICKED = 1337;

    /**
     * useFb starts the Facebook login by clicking this button in code, so it must be inflated
     * before any Facebook header row is tapped.
     */
    private LoginButton mFbLoginButton;
    /**
     * Label for the empty state; it is hidden once friends load or whenever the adapter already
     * has rows.
     */
    private TextView mNoFriends;

    // Adapter data
    private List<Friend> mFriends;
    /**
     * Full, unfiltered lists; both stay null until onFriendsLoaded, and search does nothing while
     * either is null.
     */
    private List<Friend> mContacts;
    private LayoutInflater mInflater;
    private SearchAdapter mSearchAdapter;
    /**
     * Kept in a field so its dismiss listener can be attached after show().
     */
    private Dialog mSmsDialog;

    // Ids of friends already added, passed in by the calling activity
    private Set<String> mAddedFriends = new HashSet<String>();

    /**
     * When false, the adapter adds a "Find friends from Facebook" row at the top and shifts every
     * later row down by one.
     */
    private boolean mUsedFb;
    /**
     * When false, the adapter adds a "Find friends from your Contacts" row, which also shifts
     * every later row down by one.
     */
    private boolean mUsedPhoneContacts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored preference alone is not enough: the active Facebook session must also exist
        // and be open, otherwise the Facebook header is shown again.
        mUsedFb = Prefs.with(getSherlockActivity()).hasUsedFacebook() && Session.getActiveSession() != null
            && Session.getActiveSession().isOpened();
        mUsedPhoneContacts = Prefs.with(getSherlockActivity()).hasSavedContacts();
        mInflater = LayoutInflater.from(getSherlockActivity());
        mSearchAdapter = new SearchAdapter();

        // Ids from the "friend id extra" list go into mAddedFriends, where they dim those rows and
        // disable clicks on them; if the extra is missing, the set stays empty and every row can
        // be picked.
        if (getSherlockActivity().getIntent() != null) {
            ArrayList<String> addedIds = getSherlockActivity().getIntent()
                .getStringArrayListExtra("friend id extra");
            if (addedIds != null) {
                for (String id : addedIds) {
                    mAddedFriends.add(id);
                }
            }
        }

        // Without this call, onCreateOptionsMenu is never invoked and there is no search box.
        setHasOptionsMenu(true);
        // The results arrive later in onFriendsLoaded or onFriendsLoadFailed; the adapter shows
        // only headers until then.
        FriendsManager.getFriendsAndContacts(getActivity(), this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.add_friends, menu);
        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        // Both submitting and every keystroke re-filter the lists, so results update as the user
        // types.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                search(newText);
                return true;
            }

        });

        // The inner text field is looked up by ActionBarSherlock's own view id so that its hint
        // and text can be drawn in white.
        SearchView.SearchAutoComplete searchText =
            (SearchView.SearchAutoComplete) searchView.findViewById(R.id.abs__search_src_text);
        searchText.setHintTextColor(Color.WHITE);
        searchText.setTextColor(Color.WHITE);
        searchText.setHint("Search your friends");
        // The search box is expanded now and again in a Runnable posted to the view, which runs
        // after the work already queued on the UI thread.
        searchItem.expandActionView();
        searchView.post(new Runnable() {
            @Override
            public void run() {
                searchItem.expandActionView();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with no parent; the fragment framework attaches the returned view itself.
        View layout = inflater.inflate(R.layout.view_add_friends, null);

        mFbLoginButton = (LoginButton) layout.findViewById(R.id.btn_fb_login);
        // Only the "basic_info" read permission is requested at login.
        mFbLoginButton.setReadPermissions(Arrays.asList(new String[]{"basic_info"}));
        // Binding the button to this fragment starts the login from it, so the result is delivered
        // to this fragment.
        mFbLoginButton.setFragment(this);

        mNoFriends = (TextView) layout.findViewById(R.id.txt_no_friends);

        ListView listView = (ListView) layout.findViewById(R.id.list);
        listView.setAdapter(mSearchAdapter);

        // If the adapter already has rows or the friends have not loaded yet, the empty label
        // starts hidden.
        if (mSearchAdapter.getCount() > 0 || mFriends == null) {
            mNoFriends.setVisibility(View.GONE);
        }
        return layout;
    }

    @Override
    protected void fillInInfo() {
        // Saving runs only while the fragment is attached and both the user's own Facebook id and
        // the friend id list are set; success or failure comes back through onSavedFbIds or
        // onSaveFbIdsFailed.
        if (getSherlockActivity() != null && mFbId != null && mFbIds != null) {
            AuthenticationManager.saveFbIdAddFriends(getSherlockActivity(), mFbId, mFbIds, this);
        }
    }

    private void search(String query) {
        // Nothing to search until friends and contacts are loaded
        if (mFriends == null || mContacts == null) {
            return;
        }
        // The query is trimmed, lower-cased and stripped of all spaces, so " Jo Ann " becomes
        // "joann" before Friend.matches sees it.
        query = query.trim().toLowerCase().replaceAll(" ", "");

        // An empty query restores the full lists, passing the same list objects rather than
        // copies.
        if (query.length() == 0) {
            mSearchAdapter.setFriends(mFriends);
            mSearchAdapter.setContacts(mContacts);
        } else {

            // Matches are collected into new lists, so mFriends and mContacts are never changed by
            // filtering.
            List<Friend> filteredFriends = new ArrayList<Friend>();
            for (Friend friend : mFriends) {
                if (friend.matches(query)) {
                    filteredFriends.add(friend);
                }
            }

            List<Friend> filteredContacts = new ArrayList<Friend>();
            for (Friend friend : mContacts) {
                if (friend.matches(query)) {
                    filteredContacts.add(friend);
                }
            }

            mSearchAdapter.setFriends(filteredFriends);
            mSearchAdapter.setContacts(filteredContacts);
        }
        // One notify after both lists are swapped makes the ListView recount and rebind every row.
        mSearchAdapter.notifyDataSetChanged();
    }

    private void onFriendPicked(Friend friend) {
        Intent intent = new Intent();
        intent.putExtra(FRIEND_EXTRA, friend);
        // The chosen Friend goes back under FRIEND_EXTRA with FRIEND_PICKED, and then the hosting
        // activity finishes.
        getSherlockActivity().setResult(FRIEND_PICKED, intent);
        getSherlockActivity().finish();
    }

    @Override
    public void onFriendsLoaded(List<Friend> friends, List<Friend> contacts) {
        // Only friends is checked for null; on null the previous lists and the adapter stay
        // unchanged.
        if (friends != null) {
            mFriends = friends;
            mContacts = contacts;
            mSearchAdapter.setFriends(friends);
            mSearchAdapter.setContacts(contacts);
            mSearchAdapter.notifyDataSetChanged();
            if (getSherlockActivity() != null) {
                mNoFriends.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onFriendsLoadFailed() {
        if (getSherlockActivity() != null) {
            Toast.makeText(getSherlockActivity(), "Loading friends failed.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * After a successful Facebook id save, the Facebook header goes away (getCount drops by one),
     * the preference and a millisecond timestamp are stored, and friends and contacts are loaded
     * again.
     */
    @Override
    public void onSavedFbIds() {
        // Hide the Facebook find-friends header
        mUsedFb = true;
        mSearchAdapter.notifyDataSetChanged();
        if (getSherlockActivity() != null) {
            Prefs.with(getSherlockActivity()).setHasUsedFacebook(true);
            Prefs.with(getSherlockActivity()).setLastTimeFbFriendsSent(new Date().getTime());
            // Refresh contacts list
            FriendsManager.getFriendsAndContacts(getSherlockActivity(), this);
        }
    }
    
    @Override
    public void onSaveFbIdsFailed() {
        if (getSherlockActivity() != null) {
            Toast.makeText(getSherlockActivity(), "Failed finding facebook friends.", Toast.LENGTH_LONG).show();
        }
    }

    private void useFb() {
        // Runs the LoginButton's own login flow as if the user had tapped it.
        mFbLoginButton.performClick();
    }

    private void useContacts() {
        // The verification dialog comes from UsernameFragment and is filled with the code stored
        // in Prefs.
        mSmsDialog = UsernameFragment.getPhoneVerificationDialog(getSherlockActivity(),
            Prefs.with(getSherlockActivity()).getPhoneVerificationCode());
        mSmsDialog.show();
        // When the dialog closes for any reason, the logged-in user is reloaded, and
        // onLoggedInAdventurerLoaded rereads whether contacts were saved.
        mSmsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Reload the user to see whether contacts were saved
                AuthenticationManager.getLoggedInAdventurer(getSherlockActivity(), AddFriendsFragment.this);
            }
        });
    }
    
    @Override
    public void onLoggedInAdventurerLoaded() {
        // Show or hide the contacts find-friends header
        mUsedPhoneContacts = Prefs.with(getSherlockActivity()).hasSavedContacts();
        // The flag is reread from Prefs after the reload, and notifying the adapter adds or
        // removes the contacts header row.
        mSearchAdapter.notifyDataSetChanged();
    }

    /**
     * On failure nothing changes, so the contacts header stays as it was.
     */
    @Override
    public void onLoggedInAdventurerLoadFailed() {
        
    }

    /**
     * Adapter listing the searchable Insync friends and contacts
     * 
     */
    class SearchAdapter extends BaseAdapter {

        /**
         * These are the lists currently shown. They start empty so getCount works before any load,
         * and after setFriends or setContacts they may be the fragment's own list objects.
         */
        private List<Friend> mFilteredFriends = new ArrayList<Friend>();
        private List<Friend> mFilteredContacts = new ArrayList<Friend>();

        private static final int HEADER_VIEW_TYPE = 0;
        private static final int INSYNC_VIEW_TYPE = 1;
        private static final int CONTACT_VIEW_TYPE = 2;
        private static final int FIND_FRIEND_VIEW_TYPE = 3;
        private static final int NUM_VIEW_TYPES = 4;

        public SearchAdapter() {
        }

        public void setFriends(List<Friend> friends) {
            mFilteredFriends = friends;
        }

        public void setContacts(List<Friend> contacts) {
            mFilteredContacts = contacts;
        }

        /**
         * Worked case: 3 friends, 2 contacts and neither source used gives 3 + 2 + 2 section
         * headers + 1 + 1 find headers = 9 rows.
         */
        @Override
        public int getCount() {
            // Add 2 for headers of insync and contacts
            int count = mFilteredFriends.size() + mFilteredContacts.size() + 2;

            // Add one for fb to find friend header
            if (!mUsedFb) {
                ++count;
            }

            // Add one for contacts to find friend header
            if (!mUsedPhoneContacts) {
                ++count;
            }

            return count;
        }

        /**
         * Rows handle their own clicks through listeners set in getFriendView and getContactView,
         * so no item object or id is needed.
         */
        @Override
        public Object getItem(int position) {
            // Not used
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Not used
            return 0;
        }

        /**
         * Each row kind gets its own recycle pool, so a convertView handed back is always of the
         * type getItemViewType gave for that position.
         */
        @Override
        public int getViewTypeCount() {
            // Headers, find-friend headers, insync friends and contacts
            return NUM_VIEW_TYPES;
        }

        /**
         * Row order is: the Facebook find row, the contacts find row, "Friends on Insync", the
         * friends, "Friends in Contacts", then the contacts. With both find rows and 3 friends,
         * positions 0-1 are find rows, 2 is a header, 3-5 are Insync rows (below 3+1+2=6), 6 is a
         * header and 7 onward are contacts. This method must give the same answer as getView for
         * every position.
         */
        @Override
        public int getItemViewType(int position) {
            int numFindHeaders = 0;
            if (!mUsedFb) {
                ++numFindHeaders;
            }
            if (!mUsedPhoneContacts) {
                ++numFindHeaders;
            }

            // First row: find-friends header, or the insync header when both sources are used
            if (position == 0) {
                // When both sources are used there are no find rows, so row 0 is the "Friends on
                // Insync" header.
                if (mUsedFb && mUsedPhoneContacts) {
                    return HEADER_VIEW_TYPE;
                } else {
                    return FIND_FRIEND_VIEW_TYPE;
                }
                // Second find-friends header or the insync header
            } else if ((position == 1 && (!mUsedFb || !mUsedPhoneContacts))
                    || (position == 2 && !mUsedFb && !mUsedPhoneContacts)) {
                // Position 1 is a find row only when both find rows exist; with a single one,
                // position 1 is the Insync header.
                if (!mUsedPhoneContacts && !mUsedFb && position == 1) {
                    return FIND_FRIEND_VIEW_TYPE;
                } else {
                    return HEADER_VIEW_TYPE;
                }
            } else if (position < mFilteredFriends.size() + 1 + numFindHeaders) {
                return INSYNC_VIEW_TYPE;
            } else if (position == mFilteredFriends.size() + 1 + numFindHeaders) {
                return HEADER_VIEW_TYPE;
            } else {
                return CONTACT_VIEW_TYPE;
            }
        }

        /**
         * The branches mirror getItemViewType. Indexes subtract the rows in front: with 2 find
         * rows, position 3 maps to friend 3-1-2=0, and with 3 friends, position 7 maps to contact
         * 7-2-3-2=0.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            int numFindHeaders = 0;
            if (!mUsedFb) {
                ++numFindHeaders;
            }
            if (!mUsedPhoneContacts) {
                ++numFindHeaders;
            }

            // First row: find-friends header, or the insync header when both sources are used
            if (position == 0) {
                // With only the contacts source unused, the contacts find row takes position 0.
                if (!mUsedFb) {
                    v = getFindFbFriendsHeader();
                } else if (!mUsedPhoneContacts) {
                    v = getFindContactFriendsHeader();
                } else {
                    v = getFriendHeader("Friends on Insync");
                }
                // Second find-friends header or the insync header
            } else if ((position == 1 && (!mUsedFb || !mUsedPhoneContacts))
                    || (position == 2 && !mUsedFb && !mUsedPhoneContacts)) {
                if (!mUsedPhoneContacts && !mUsedFb && position == 1) {
                    v = getFindContactFriendsHeader();
                } else {
                    v = getFriendHeader("Friends on Insync");
                }
            } else if (position < mFilteredFriends.size() + 1 + numFindHeaders) {
                v = getFriendView(mFilteredFriends.get(position - 1 - numFindHeaders), convertView, parent);
            } else if (position == mFilteredFriends.size() + 1 + numFindHeaders) {
                v = getFriendHeader("Friends in Contacts");
            } else {
                v = getContactView(mFilteredContacts.get(position - 2 - mFilteredFriends.size() - numFindHeaders),
                    convertView, parent);
            }
            return v;
        }

        /**
         * Header rows are inflated fresh every time and ignore convertView.
         */
        private View getFindContactFriendsHeader() {
            TextView header = (TextView) mInflater.inflate(R.layout.item_find_friends, null);
            header.setText("Find friends from your Contacts");
            GeneralUtils.setViewFadeOnTouch(header);
            header.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    useContacts();
                }

            });
            return header;
        }

        private View getFindFbFriendsHeader() {
            TextView header = (TextView) mInflater.inflate(R.layout.item_find_friends, null);
            header.setText("Find friends from Facebook");
            GeneralUtils.setViewFadeOnTouch(header);
            header.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    useFb();
                }

            });
            return header;
        }

        private View getFriendHeader(String text) {
            TextView header = (TextView) mInflater.inflate(R.layout.item_friend_header, null);
            header.setText(text);
            return header;
        }

        /**
         * A recycled view without a holder tag is replaced by a newly inflated row, so the cast
         * below only sees views built here.
         */
        private View getContactView(final Friend friend, View view, ViewGroup parent) {
            ContactViewHolder viewHolder;
            if (view == null || view.getTag() == null) {
                view = mInflater.inflate(R.layout.row_friend_contact, null);
                viewHolder = new ContactViewHolder();
                viewHolder.avatarImg = (ImageView) view.findViewById(R.id.img_friend_avatar);
                viewHolder.name = (TextView) view.findViewById(R.id.txt_friend_name);
                viewHolder.subtitle = (TextView) view.findViewById(R.id.txt_friend_subtitle);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ContactViewHolder) view.getTag();
            }
            viewHolder.name.setText(friend.getFirstName() + " " + friend.getLastName());
            // The subtitle shows which contact field matched, in the form "(fieldName)
            // fieldValue".
            viewHolder.subtitle.setText("(" + friend.getFieldName() + ") " + friend.getFieldValue());
            // A recycled row's earlier avatar request is cancelled, so its image can't land here.
            if (viewHolder.name.getTag() != null) {
                Picasso.with(getSherlockActivity()).cancelRequest((BaseTarget) viewHolder.name.getTag());
            }

            if (friend.getAvatarUrl() != null && friend.getAvatarUrl().trim().length() > 0) {
                viewHolder.avatarImg.setVisibility(View.VISIBLE);
                // Picasso keeps only a weak reference to a Target, so the target is stored as a
                // tag on the name view to keep it alive until the image arrives.
                BaseTarget target = new BaseTarget(viewHolder.avatarImg);
                viewHolder.name.setTag(target);
                Picasso.with(getSherlockActivity()).load(friend.getAvatarUrl())
                        .resizeDimen(R.dimen.friend_avatar_length, R.dimen.friend_avatar_length).centerCrop()
                        .into(target);
            } else {
                // INVISIBLE rather than GONE keeps the avatar's space, so the names stay aligned
                // with rows that have images.
                viewHolder.avatarImg.setVisibility(View.INVISIBLE);
            }

            // Dim friends that were already added and ignore clicks on them
            if (mAddedFriends.contains(friend.getId())) {
                // Added friends get a dimmed avatar and a listener that does nothing. A listener
                // is set in both branches so that a recycled row never keeps the previous friend's
                // click handler.
                ViewHelper.setAlpha(viewHolder.avatarImg, 0.5f);
                view.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        return;
                    }
                });
            } else {
                // Alpha is reset to full because a recycled row may have been dimmed for an added
                // friend.
                ViewHelper.setAlpha(viewHolder.avatarImg, 1f);
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onFriendPicked(friend);
                    }

                });
            }
            return view;
        }

        /**
         * Same binding as getContactView, but with the plain friend layout and no subtitle.
         */
        private View getFriendView(final Friend friend, View view, ViewGroup parent) {
            InsyncViewHolder viewHolder;
            if (view == null || view.getTag() == null) {
                view = mInflater.inflate(R.layout.row_friend, null);
                viewHolder = new InsyncViewHolder();
                viewHolder.avatarImg = (ImageView) view.findViewById(R.id.img_friend_avatar);
                viewHolder.name = (TextView) view.findViewById(R.id.txt_friend_name);
                view.setTag(viewHolder);
            } else {
                viewHolder = (InsyncViewHolder) view.getTag();
            }
            viewHolder.name.setText(friend.getFirstName() + " " + friend.getLastName());
            // A recycled row's earlier avatar request is cancelled, so its image can't land here.
            if (viewHolder.name.getTag() != null) {
                Picasso.with(getSherlockActivity()).cancelRequest((BaseTarget) viewHolder.name.getTag());
            }

            if (friend.getAvatarUrl() != null && friend.getAvatarUrl().trim().length() > 0) {
                viewHolder.avatarImg.setVisibility(View.VISIBLE);
                BaseTarget target = new BaseTarget(viewHolder.avatarImg);
                viewHolder.name.setTag(target);
                Picasso.with(getSherlockActivity()).load(friend.getAvatarUrl())
                        .resizeDimen(R.dimen.friend_avatar_length, R.dimen.friend_avatar_length).centerCrop()
                        .into(target);
            } else {
                viewHolder.avatarImg.setVisibility(View.INVISIBLE);
            }

            // Dim friends that were already added and ignore clicks on them
            if (mAddedFriends.contains(friend.getId())) {
                ViewHelper.setAlpha(viewHolder.avatarImg, 0.5f);
                view.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        return;
                    }
                });
            } else {
                ViewHelper.setAlpha(viewHolder.avatarImg, 1f);
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onFriendPicked(friend);
                    }

                });
            }
            return view;
        }

        /**
         * Viewholder for the insync users
         * 
         */
        class InsyncViewHolder {
            /**
             * Cached child views of an Insync friend row, stored in the row's tag so findViewById
             * runs only when the row is inflated.
             */
            ImageView avatarImg;
            TextView name;
        }

        /**
         * Viewholder for the contacts
         * 
         */
        class ContactViewHolder {
            /**
             * Cached child views of a contact row, including the subtitle that shows the matched
             * field.
             */
            ImageView avatarImg;
            TextView name;
            TextView subtitle;
        }

    }

}
