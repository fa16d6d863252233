/*
 * Lets the user pick adventures to add a friend to, with the friend id taken from the "friend id"
 * intent extra. onCreate starts loading adventures through AdventureManager, and when they arrive
 * only those with fewer than 6 participants reach the adapter. Tapping a row toggles that
 * adventure in a set of chosen adventures, which isChosenAdventure reports on. The send menu item
 * submits the chosen ids, and this fragment, as the add listener, receives the outcome and closes
 * the activity on success.
 */
package com.garneren.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garneren.adapter.AddFriendsAdapter;
import com.garneren.android.BaseActivity;
import com.garneren.android.R;
import com.garneren.api.AdventureManager;
import com.garneren.model.Adventure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddFriendToAdventureFragment extends SherlockFragment implements AdventureManager.OnAdventuresListener, AdventureManager.OnAddFriendToAdventuresListener {

	private AddFriendsAdapter mAdapter;
	/**
	 * Adventures ticked in the list; membership is decided by Adventure's equals and hashCode.
	 */
	private Set<Adventure> mChosenAdventures = new HashSet<Adventure>();
	private String mFriendId;
	
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		
		mAdapter = new AddFriendsAdapter(getActivity(), this);
		mFriendId = getSherlockActivity().getIntent().getStringExtra("friend id");
		// The adapter already exists by this point, so the load callback can fill it even before
		// the view is created.
		AdventureManager.getAdventures(getActivity(), this);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.create_story, menu);
		
		// Captured because inside the anonymous listener "this" would refer to the listener, not
		// the fragment.
		final AddFriendToAdventureFragment fragment = this;
		MenuItem menuSend = menu.findItem(R.id.menu_send);
		menuSend.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				((BaseActivity) getSherlockActivity()).sendEvent("ui", "Add Friend To Adventures");
				
				// With nothing chosen the tap is still logged, but no request is sent and no
				// message is shown.
				if (mChosenAdventures.size() > 0) {
					List<String> adventureIds = new ArrayList<String>();
					for (Adventure adventure : mChosenAdventures) {
						adventureIds.add(adventure.getId());
					}
					AdventureManager.addFriendToAdventures(getSherlockActivity(), mFriendId, adventureIds, fragment);
				}
				return true;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.view_add_friends_to_adventures, null);

		ListView listView = (ListView) layout.findViewById(R.id.list);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Adventure adventure = (Adventure) mAdapter.getItem(position);
				
				// The first tap on a row adds it and a second removes it; notifyDataSetChanged
				// redraws the rows so their display can follow the set.
				if (mChosenAdventures.contains(adventure)) {
					mChosenAdventures.remove(adventure);
				} else {
					mChosenAdventures.add(adventure);
				}
				mAdapter.notifyDataSetChanged();
			}
		});

		return layout;
	}

	/**
	 * True for an adventure currently in the chosen set, as toggled by row taps.
	 */
	public boolean isChosenAdventure(Adventure adventure) {
		return mChosenAdventures.contains(adventure);
	}

	@Override
	public void onAdventuresLoaded(List<Adventure> results) {
		List<Adventure> openAdventures = new ArrayList<Adventure>();
		// only list adventures that still have fewer than 6 participants
		for (Adventure adventure : results) {
			if (adventure.getParticipants().size() < 6) {
				openAdventures.add(adventure);
			}
		}
		// The filtered list replaces the adapter's contents, and the notify call redraws the list
		// with it.
		mAdapter.setAdventures(openAdventures);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onAdventuresLoadFailed() {
		// Load results can arrive after the fragment is detached, when there is no activity to
		// show a toast in.
		if (getSherlockActivity() != null) {
			Toast.makeText(getSherlockActivity(), "Loading adventures failed.", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onAddedFriendToAdventures() {
		if (getSherlockActivity() != null) {
			Toast.makeText(getSherlockActivity(), "Added friend!", Toast.LENGTH_LONG).show();
			// Success closes the screen; the failure path below leaves it open with the chosen set
			// intact so the user can send again.
			getSherlockActivity().finish();
		}
	}

	@Override
	public void onAddFriendToAdventuresFailed() {
		if (getSherlockActivity() != null) {
			Toast.makeText(getSherlockActivity(), "Adding friend failed.", Toast.LENGTH_LONG).show();
		}
	}
}
