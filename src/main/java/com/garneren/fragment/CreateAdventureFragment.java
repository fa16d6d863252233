/*
 * Lets the user enter an adventure title and gather up to six friends, then sends both to
 * AdventureManager from the options-menu send action. Friends arrive one at a time from
 * AddFriendsActivity through onActivityResult, and each time the friend row is rebuilt from
 * mFriends by setFriendsLayout. When Facebook data is available, fillInInfo saves the user's
 * Facebook ID and friend IDs, and the time of that send is stored in Prefs, either at once or, if
 * the fragment was detached, on the next onCreateView through mSavedFbIds. mIsCreating blocks a
 * second create request until a create callback clears it.
 */
package com.garneren.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garneren.android.AddFriendsActivity;
import com.garneren.android.BaseActivity;
import com.garneren.android.FbBaseFragment;
import com.garneren.android.R;
import com.garneren.api.AdventureManager;
import com.garneren.api.AuthenticationManager;
import com.garneren.dialog.ExampleAdventuresDialog;
import com.garneren.model.Friend;
import com.garneren.util.BaseTarget;
import com.garneren.util.ContactUtils;
import com.garneren.util.GeneralUtils;
import com.garneren.util.Prefs;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The fragment that allows the user to type in an adventure title and select friends from Facebook and their 
 * address book. */
public class CreateAdventureFragment extends FbBaseFragment implements ExampleAdventuresDialog.OnExampleClickedListener, 
	AdventureManager.OnAdventureCreateListener, AuthenticationManager.OnSaveFbIdAddFriendsListener,
	AuthenticationManager.OnLoggedInAdventurerListener {

	/** The value to tell the parent activity that we successfully created an adventure. */
	public static final int CREATED_ADVENTURE = 1337;
	
	/** The maximum number of friends that can be added to any one adventure. */
	private static final int MAX_NUM_FRIENDS = 6;

	/** The EditText to input the adventure title. */
	private EditText mAdventureTitle;
	/** The layout containing the friends that the user adds. */
	private LinearLayout mFriendsLayout;
	/** The arraylist of friends the user chose to add to the adventure. */
	private ArrayList<Friend> mFriends;
	
	/** The layoutinflater used to inflate the views of this fragment. */
	private LayoutInflater mInflater;
	
	/** The adventure examples dialog that shows when the user taps for examples. */
	private ExampleAdventuresDialog mExampleAdventuresDialog;
	
	/** Whether the Facebook IDs were saved while detached, so the send time still has to be recorded. */
	private boolean mSavedFbIds;
	/** Whether this fragment is in the process of creating an adventure. Prevents creating duplicate adventures. */
	private boolean mIsCreating;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mInflater = LayoutInflater.from(getSherlockActivity());
		mFriends = new ArrayList<Friend>();
		
		setHasOptionsMenu(true);
		
		if (Prefs.with(getSherlockActivity()).hasSavedContacts()) {
			// 86400000 ms is 24 hours; for example, contacts last sent 25 hours ago are sent
			// again, but contacts sent 23 hours ago are not.
			final long lastTimeSent = Prefs.with(getSherlockActivity()).getLastTimeContactFriendsSent();
			// resend the contacts at most once a day
			if ((new Date().getTime() - lastTimeSent) > 86400000L) {
				ContactUtils.saveContacts(getSherlockActivity());
			}
		}
		
		// Both callbacks for this request are empty, so the call has no visible effect in this
		// fragment.
		AuthenticationManager.getLoggedInAdventurer(getSherlockActivity(), this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.create_adventure, menu);
		MenuItem menuSend = menu.findItem(R.id.menu_send);
		final CreateAdventureFragment fragment = this;
		menuSend.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {

				((BaseActivity) getSherlockActivity()).sendEvent("ui", "Create Adventure");
				
				final String adventureTitle = mAdventureTitle.getText().toString();
				// The checks run in this order: a blank title, then an empty friend list, then a
				// create already in progress; only the first failing check shows a toast.
				if (adventureTitle.trim().length() == 0) {
					Toast.makeText(getActivity(), "You need a title!", Toast.LENGTH_LONG).show();
				} else if (mFriends.size() == 0) {
					Toast.makeText(getActivity(), "You need to add some friends!", Toast.LENGTH_LONG).show();
				} else  if (mIsCreating) {
					Toast.makeText(getActivity(), "In the process of creating...", Toast.LENGTH_LONG).show();
				} else {
					// Set before the request is sent and cleared by both onAdventureCreated and
					// onAdventureCreateFailed, so repeated taps while waiting only show a toast.
					mIsCreating = true;
					List<String> friendIds = new ArrayList<String>();
					List<String> contactIds = new ArrayList<String>();

					for (Friend friend : mFriends) {
						// Facebook friends and address-book contacts go into separate ID lists,
						// because createAdventure takes them as two arguments.
						if (friend.getFriendType() == Friend.FriendType.FACEBOOOK) {
							friendIds.add(friend.getId());
						} else {
							contactIds.add(friend.getId());
						}
					}

					AdventureManager.createAdventure(getSherlockActivity(), adventureTitle, friendIds, contactIds, fragment);
				}
				return true;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.view_create_adventure, null);

		final View seeExamples = v.findViewById(R.id.txt_tap_for_ex);
		seeExamples.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mExampleAdventuresDialog = new ExampleAdventuresDialog(getSherlockActivity(), CreateAdventureFragment.this);
				mExampleAdventuresDialog.show();
			}
		});

		mFriendsLayout = (LinearLayout) v.findViewById(R.id.linear_friends);
		mAdventureTitle = (EditText) v.findViewById(R.id.edit_adventure_title);
		// A title passed in the launching intent under "adventure title" is appended to the field
		// when the view is created.
		if (getSherlockActivity().getIntent() != null) {
			if (getSherlockActivity().getIntent().hasExtra("adventure title")) {
				mAdventureTitle.append(getSherlockActivity().getIntent().getStringExtra("adventure title"));
			}
		}
		
		setFriendsLayout();
		
		GeneralUtils.showKeyboard(getSherlockActivity(), mAdventureTitle);

		// This completes an onSavedFbIds call that arrived while the fragment was detached, by
		// recording the send time now that an activity is available.
		if (mSavedFbIds) {
			mSavedFbIds = false;
			Prefs.with(getSherlockActivity()).setLastTimeFbFriendsSent(new Date().getTime());
		}
		
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mExampleAdventuresDialog != null && mExampleAdventuresDialog.isShowing()) {
			mExampleAdventuresDialog.dismiss();
		}
	}
	
	/** Sets the contents of the friend's layout. */
	private void setFriendsLayout() {
		// The whole row is rebuilt on every change, so the index captured by each remove listener
		// always matches the current list.
		mFriendsLayout.removeAllViews();
		for (int i = 0; i < mFriends.size(); i++) {

			View participantLayout = mInflater.inflate(R.layout.item_participant, mFriendsLayout, false);
			participantLayout.setBackgroundResource(R.drawable.selector_blue_button);
			TextView participantName = (TextView) participantLayout.findViewById(R.id.txt_name);
			ImageView participantAvatar = (ImageView) participantLayout.findViewById(R.id.img_avatar);

			Friend friend = mFriends.get(i);
			participantName.setText(friend.getFirstName() + "\n" + friend.getLastName());

			Target baseTarget = new BaseTarget(participantAvatar);
			// The Picasso target is kept as a view tag, because Picasso holds targets only weakly
			// and could otherwise lose it before loading.
			participantLayout.setTag(baseTarget);

			if (friend.getAvatarUrl() != null && friend.getAvatarUrl().trim().length() > 0) {
				Picasso.with(getSherlockActivity())
				.load(friend.getAvatarUrl())
				.resizeDimen(R.dimen.msg_avatar_length, R.dimen.msg_avatar_length)
				.centerCrop()
				.into(baseTarget);
			}
			
			final int index = i;
			participantLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// For example, tapping the second of three friends removes index 1 and then
					// redraws the two friends that remain.
					mFriends.remove(index);
					mFriends.trimToSize();
					setFriendsLayout();
				}
			});
			
			mFriendsLayout.addView(participantLayout);

		}
		
		// The add button is shown only while fewer than 6 friends are chosen, which is the only
		// thing that enforces the limit.
		if (mFriends.size() < MAX_NUM_FRIENDS) {
			final TextView addImage = (TextView) mInflater.inflate(R.layout.item_add_friend, mFriendsLayout, false);
			addImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((BaseActivity) getSherlockActivity()).sendEvent("ui", "\u201cSelect Adventure Friend");
					Intent intent = new Intent(getSherlockActivity(), AddFriendsActivity.class);
					ArrayList<String> fbIds = new ArrayList<String>();
					for (Friend friend : mFriends) {
						fbIds.add(friend.getId());
					}
					// The IDs of the friends already chosen, of both types, are passed on to
					// AddFriendsActivity.
					intent.putStringArrayListExtra("friend id extra", fbIds);
					startActivityForResult(intent, 0);
				}
			});
			
			mFriendsLayout.addView(addImage);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked; any result carrying a "friend" extra adds that friend,
		// unless it is already present according to Friend's equals.
		if (data != null && data.hasExtra("friend")) {
			final Friend friend = (Friend) data.getSerializableExtra("friend");
			if (!mFriends.contains(friend)) {
				mFriends.add(friend);
				setFriendsLayout();
			}
		}
	}
	
	@Override
	protected void fillInInfo() {
		if (mFbId != null && mFbIds != null && getSherlockActivity() != null) {
			// The result arrives through onSavedFbIds; onSaveFbIdsFailed does nothing.
			AuthenticationManager.saveFbIdAddFriends(getSherlockActivity(), mFbId, mFbIds, this);
		}
	}

	@Override
	public void onExampleClicked(String example) {
		// The example is appended, not substituted, so the title "Hike" followed by the example
		// "Beach" becomes "HikeBeach".
		mAdventureTitle.append(example);
	}

	@Override
	public void onAdventureCreated() {
		mIsCreating = false;
		if (getSherlockActivity() != null) {
			// CREATED_ADVENTURE is passed as the activity's result code, so the caller can tell
			// that an adventure was made.
			getSherlockActivity().setResult(CREATED_ADVENTURE, new Intent());
			getSherlockActivity().finish();
		}
	}

	@Override
	public void onAdventureCreateFailed() {
		mIsCreating = false;
		if (getSherlockActivity() != null) {
			Toast.makeText(getSherlockActivity(), "Creating activity failed.", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onSavedFbIds() {
		if (getSherlockActivity() != null) {
			// When the fragment is attached, the send time is stored at once; otherwise the flag
			// defers it to the next onCreateView.
			mSavedFbIds = false;
			Prefs.with(getSherlockActivity()).setLastTimeFbFriendsSent(new Date().getTime());
		} else {
			mSavedFbIds = true;
		}
	}

	@Override
	public void onSaveFbIdsFailed() {
	}

	@Override
	public void onLoggedInAdventurerLoaded() {
	}

	@Override
	public void onLoggedInAdventurerLoadFailed() {
	}

}
