/*
 * Main feed screen that lists stories, adventure invitations and notifications through a
 * FeedAdapter. onCreate requests the signed-in adventurer and the feed at once, so results can
 * arrive before or after the view exists, and mHasRefreshed tells onCreateView whether to show the
 * progress bar. Actions from the adapter and the reply dialog call the StoryManager and
 * NotificationManager APIs with this fragment as listener, and their callbacks reload the feed or
 * a single story. Callbacks that show toasts or reload the whole feed first check
 * getSherlockActivity(), because they may arrive after the fragment has left its activity.
 */
package com.garneren.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.garneren.adapter.FeedAdapter;
import com.garneren.android.AddFriendToAdventuresActivity;
import com.garneren.android.BaseActivity;
import com.garneren.android.MainActivity;
import com.garneren.android.R;
import com.garneren.api.AdventureManager;
import com.garneren.api.AuthenticationManager;
import com.garneren.api.NotificationManager;
import com.garneren.api.StoryManager;
import com.garneren.dialog.ReplyDialog;
import com.garneren.model.AdventureInvitation;
import com.garneren.model.Notification;
import com.garneren.model.Story;
import com.garneren.util.Prefs;

import java.util.ArrayList;
import java.util.List;

public class FeedFragment extends SherlockFragment implements ReplyDialog.OnReplyDialogListener, StoryManager.OnFeedListener, NotificationManager.OnNotificationsListener,
		NotificationManager.OnAdventureInvitationsListener, StoryManager.OnPropsListener, AuthenticationManager.OnLoggedInAdventurerListener {

	private FeedAdapter mFeedAdapter;
	private ReplyDialog mReplyDialog;
	/**
	 * Set by either feed callback. It lets a view created after the first load skip the progress
	 * bar.
	 */
	private boolean mHasRefreshed;
	private ListView mListView;
	private ProgressBar mProgress;
	private TextView mTxtNoPosts;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFeedAdapter = new FeedAdapter(getSherlockActivity(), this);
		// Issued before any view exists, so onFeedLoaded or onFeedLoadFailed may run before
		// onCreateView.
		refresh();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.view_feed, null);

		mTxtNoPosts = (TextView) layout.findViewById(R.id.txt_no_posts);
		mProgress = (ProgressBar) layout.findViewById(R.id.progress);

		if (mHasRefreshed) {
			mProgress.setVisibility(View.GONE);
		} else {
			mProgress.setVisibility(View.VISIBLE);
		}

		mListView = (ListView) layout.findViewById(R.id.list);
		mListView.setAdapter(mFeedAdapter);

		return layout;
	}

	public void onResume() {
		super.onResume();

		// The fragment is registered with AdventureManager only between onResume and onPause; the
		// registration is cleared before super.onPause.
		AdventureManager.setCurrentFeedFragment(this);
	}

	public void onPause() {
		AdventureManager.setCurrentFeedFragment(null);

		super.onPause();
	}

	public void refresh() {
		AuthenticationManager.getLoggedInAdventurer(getSherlockActivity(), this);

		// The adventurer is always reloaded, but the feed request is skipped while the reply
		// dialog is on screen.
		if (mReplyDialog == null || !mReplyDialog.isShowing()) {
			StoryManager.getStoryFeed(getActivity(), this);
		}
	}

	public void refreshWithToast(String msg) {
		Toast.makeText(getSherlockActivity(), msg, Toast.LENGTH_LONG).show();
		refresh();
	}

	public void onReplyStory(String storyId) {
		mReplyDialog = new ReplyDialog(getSherlockActivity(), storyId, this);
		mReplyDialog.show();
	}

	public void onDestroyView() {
		// A dialog still showing when the view goes away would leak its window, so it is dismissed
		// first.
		if (mReplyDialog != null && mReplyDialog.isShowing()) {
			mReplyDialog.dismiss();
		}

		super.onDestroyView();
	}

	public void dismissNotification(Notification notification) {
		List<String> notificationIds = new ArrayList<String>();
		notificationIds.add(notification.getId());

		// The feed is requested now and again from onNotificationsCleared once the server
		// confirms.
		NotificationManager.clearNotifications(getSherlockActivity(), notificationIds, this);

		StoryManager.getStoryFeed(getSherlockActivity(), this);
	}

	public void acceptInvitation(AdventureInvitation adventureInvitation) {
		List<String> adventureInvitationIds = new ArrayList<String>();
		adventureInvitationIds.add(adventureInvitation.getId());

		// Each response code pairs by position with an invitation id. Accepting sends 2 and
		// ignoring sends 1.
		List<Integer> responseCodes = new ArrayList<Integer>();
		responseCodes.add(2);

		NotificationManager.respondToInvitation(getSherlockActivity(), adventureInvitationIds, responseCodes, this);

		StoryManager.getStoryFeed(getSherlockActivity(), this);
	}

	public void ignoreInvitation(AdventureInvitation adventureInvitation) {
		List<String> adventureInvitationIds = new ArrayList<String>();
		adventureInvitationIds.add(adventureInvitation.getId());

		List<Integer> responseCodes = new ArrayList<Integer>();
		responseCodes.add(1);

		NotificationManager.respondToInvitation(getSherlockActivity(), adventureInvitationIds, responseCodes, this);

		StoryManager.getStoryFeed(getSherlockActivity(), this);
	}

	public void giveProps(Story story) {
		// Optimistic update: a placeholder prop for the current user is added and the list is
		// redrawn before the server replies.
		story.addDummyPropIdForUser(Prefs.with(getActivity()).getUserId());

		StoryManager.giveProps(getActivity(), story.getId(), this);

		mFeedAdapter.notifyDataSetChanged();
	}

	public void removeProps(String propId, Story story) {
		// "dummy id" marks the placeholder from giveProps. It has no server record, so only the
		// local copy is removed. Real ids are removed both locally and on the server.
		if (!propId.equals("dummy id")) {
			story.removePropWithId(propId);

			StoryManager.removeProp(getSherlockActivity(), story.getId(), propId, this);
		} else {
			story.removeDummyPropId();
		}

		mFeedAdapter.notifyDataSetChanged();
	}

	public void addFriendToAdventures(String friendId, String notificationId) {
		MainActivity mainActivity = (MainActivity) getSherlockActivity();

		List<String> notificationIds = new ArrayList<String>();
		notificationIds.add(notificationId);

		// With at least one adventure, the user is sent to pick which adventures get the friend.
		// With none, the share fragment starts creating one. Either way the notification is
		// cleared and the feed reloaded.
		if (mainActivity.getShareFragment().getAdventures().size() > 0) {
			Intent intent = new Intent(getSherlockActivity(), AddFriendToAdventuresActivity.class);
			intent.putExtra("friend id", friendId);
			startActivity(intent);
		} else {
			mainActivity.getShareFragment().createAdventure();
		}

		NotificationManager.clearNotifications(getActivity(), notificationIds, this);

		StoryManager.getStoryFeed(getSherlockActivity(), this);
	}

	public void onDialogReplied(String storyId, String text) {
		((BaseActivity) getSherlockActivity()).sendEvent("ui", "Add Comment");

		// Whitespace-only replies are refused with a toast; for example, "  " trims to length 0.
		if (text.trim().length() != 0) {
			StoryManager.addComment(getSherlockActivity(), storyId, text, this);
		} else {
			Toast.makeText(getSherlockActivity(), "You must type something in to reply.", Toast.LENGTH_LONG).show();
		}

	}

	public void onFeedLoaded(List<Story> stories, ArrayList<AdventureInvitation> adventureInvitations, ArrayList<Notification> notifications) {
		mHasRefreshed = true;

		if (getSherlockActivity() != null) {
			mProgress.setVisibility(View.GONE);

			// The empty message appears only when all three lists are empty. The adapter below is
			// updated even when the activity is gone.
			if (stories.size() <= 0 && adventureInvitations.size() <= 0 && notifications.size() <= 0) {
				mTxtNoPosts.setVisibility(View.VISIBLE);
			} else {
				mTxtNoPosts.setVisibility(View.GONE);
			}
		}

		mFeedAdapter.setStories(stories);
		mFeedAdapter.setNotifications(notifications);
		mFeedAdapter.setAdventureInvitations(adventureInvitations);

		mFeedAdapter.notifyDataSetChanged();
	}

	public void onFeedLoadFailed() {
		mHasRefreshed = true;

		if (getSherlockActivity() != null) {
			Toast.makeText(getSherlockActivity(), "FEED LOAD FAILED", Toast.LENGTH_LONG).show();
			mProgress.setVisibility(View.GONE);
		}
	}

	public void onStoryLoaded(Story story) {
		// Swaps the refreshed story into the adapter in place, without a full feed reload.
		mFeedAdapter.replaceStory(story);
		mFeedAdapter.notifyDataSetChanged();
	}

	public void onStoryLoadFailed() {

	}

	public void onCommented(String storyId) {
		// Reloads only the commented story so the new comment appears.
		StoryManager.getStory(getActivity(), this, storyId);
	}

	public void onCommentFailed() {
		if (getSherlockActivity() != null) {
			Toast.makeText(getSherlockActivity(), "COMMENTING FAILED", Toast.LENGTH_LONG).show();
		}
	}

	public void onPropRemoved(String storyId) {

	}

	public void onPropRemoveFailed() {
		if (getSherlockActivity() != null) {
			Toast.makeText(getSherlockActivity(), "Removing props failed.", Toast.LENGTH_LONG).show();
		}
	}

	/** Reloads the feed once the server has cleared them, so cleared notifications stay away. */
	public void onNotificationsCleared() {
		if (getSherlockActivity() != null) {
			StoryManager.getStoryFeed(getSherlockActivity(), this);
		}
	}

	public void onNotificationsClearFailed() {
		if (getSherlockActivity() != null) {
			Toast.makeText(getSherlockActivity(), "NOTIFICATIONS CLEAR FAILED", Toast.LENGTH_LONG).show();
		}
	}

	public void onRespondedToInvitation() {
		if (getSherlockActivity() != null) {
			StoryManager.getStoryFeed(getSherlockActivity(), this);
		}
	}

	public void onRespondToInvitationFailed() {
		if (getSherlockActivity() != null) {
			Toast.makeText(getSherlockActivity(), "Responding to invitation failed.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reloads just the story, which swaps the local placeholder for the prop's real id, so a later
	 * removal reaches the server.
	 */
	public void onGaveProps(String storyId) {
		StoryManager.getStory(getActivity(), this, storyId);
	}

	public void onGivePropsFailed() {
		if (getSherlockActivity() != null) {
			Toast.makeText(getSherlockActivity(), "GIVE PROPS FAILED", Toast.LENGTH_LONG).show();
		}
	}

	public void onLoggedInAdventurerLoaded() {
		// Casts the host to MainActivity, as addFriendToAdventures also does.
		if (getSherlockActivity() != null) {
			((MainActivity) getSherlockActivity()).adventurerReceived();
		}
	}

	public void onLoggedInAdventurerLoadFailed() {

	}
}
