/*
 * Screen for writing a new story for one adventure, which is passed in through the fragment
 * arguments by newInstance. onCreateView shows the adventure name and a row of participants: first
 * the signed-in user taken from Prefs, then an arrow, then the adventure's other participants.
 * Each edit to the text rebuilds the options menu, and onCreateOptionsMenu enables the send item
 * only when the trimmed text is long enough. Sending calls StoryManager.createStory with this
 * fragment as listener, and mIsCreating blocks a second request until onStoryCreated or
 * onStoryCreateFailed clears it.
 */
package com.garneren.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garneren.android.BaseActivity;
import com.garneren.android.R;
import com.garneren.api.StoryManager;
import com.garneren.model.Adventure;
import com.garneren.model.Participant;
import com.garneren.util.BaseTarget;
import com.garneren.util.Prefs;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class CreateStoryFragment extends SherlockFragment implements StoryManager.OnStoryCreateListener {

	/**
	 * Minimum trimmed length for sending. For example, "a " trims to one character and keeps send
	 * disabled, while "ab" enables it.
	 */
	private static final int MIN_NUM_CHARS = 2;

	private Adventure mAdventure;
	/**
	 * True from the send tap until either create callback runs.
	 */
	private boolean mIsCreating;
	private MenuItem mMenuSend;
	private EditText mStoryText;

	private LayoutInflater mInflater;
	/**
	 * Half the avatar dimension in pixels, set in onCreateView and used as the arrow's top margin.
	 */
	private int mArrowTopMargin;

	public static CreateStoryFragment newInstance(Adventure adventure) {
		Bundle bundle = new Bundle();
		// The key must match the one read back in onCreate.
		bundle.putSerializable("adventure extra", adventure);

		CreateStoryFragment createStoryFragment = new CreateStoryFragment();
		createStoryFragment.setArguments(bundle);

		return createStoryFragment;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept for addMyParticipantLayout and setParticipants. onCreate runs before onCreateView,
		// so it is set before they inflate rows.
		mInflater = LayoutInflater.from(getSherlockActivity());

		Bundle extras = getArguments();
		mAdventure = (Adventure) extras.getSerializable("adventure extra");

		// Without this the fragment's menu, and so the send item, is never built.
		setHasOptionsMenu(true);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.create_story, menu);

		final CreateStoryFragment fragment = this;

		mMenuSend = menu.findItem(R.id.menu_send);

		mMenuSend.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				((BaseActivity) getSherlockActivity()).sendEvent("ui", "Create Story");

				String storyText = mStoryText.getText().toString();

				// A tap while a request is pending only shows a toast, so one story is not posted
				// twice.
				if (mIsCreating) {
					Toast.makeText(getActivity(), "In the process of creating...", Toast.LENGTH_LONG).show();
				} else {
					mIsCreating = true;

					StoryManager.createStory(getSherlockActivity(), mAdventure.getId(), storyText, fragment);
				}

				return true;
			}
		});

		// Runs on every menu rebuild the text watcher triggers. Until onCreateView has set
		// mStoryText the item stays disabled. Disabled items get alpha 124 out of 255 so the icon
		// looks dimmed, and enabled ones are fully opaque.
		if (mStoryText == null || mStoryText.getText().toString().trim().length() < MIN_NUM_CHARS) {
			mMenuSend.setEnabled(false);

			mMenuSend.getIcon().setAlpha(124);
		} else {
			mMenuSend.setEnabled(true);

			mMenuSend.getIcon().setAlpha(255);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.view_create_story, null);

		// For example, an avatar length of 64 px gives a 32 px margin, which pushes the arrow down
		// by half the avatar height.
		mArrowTopMargin = getSherlockActivity().getResources().getDimensionPixelOffset(R.dimen.participant_avatar_length) / 2;

		TextView title = (TextView) layout.findViewById(R.id.txt_story_title);
		title.setText(mAdventure.getName());

		LinearLayout participantsContainer = (LinearLayout) layout.findViewById(R.id.linear_participants);

		setParticipants(participantsContainer);

		mStoryText = (EditText) layout.findViewById(R.id.edit_story_text);

		mStoryText.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			public void afterTextChanged(Editable s) {
				// Makes the activity rebuild the menu, which re-runs the length check in
				// onCreateOptionsMenu.
				getSherlockActivity().invalidateOptionsMenu();
			}

		});

		return layout;
	}

	private void addMyParticipantLayout(LinearLayout participantsContainer) {
		// Passing the container with attachToRoot false applies the row's XML layout params
		// without attaching it yet; the row is added below.
		View myParticipantLayout = mInflater.inflate(R.layout.item_participant_post, participantsContainer, false);

		TextView leaderName = (TextView) myParticipantLayout.findViewById(R.id.txt_name);
		ImageView leaderAvatar = (ImageView) myParticipantLayout.findViewById(R.id.img_avatar);

		leaderName.setText(Prefs.with(getSherlockActivity()).getFirstName() + "\n" + Prefs.with(getSherlockActivity()).getLastName());

		Target leaderTarget = new BaseTarget(leaderAvatar);
		// Picasso keeps only a weak reference to a Target, so tagging the view holds it alive
		// until the image arrives.
		myParticipantLayout.setTag(leaderTarget);

		Picasso.with(getSherlockActivity()).load(Prefs.with(getSherlockActivity()).getAvatarUrl()).resizeDimen(R.dimen.participant_avatar_length, R.dimen.participant_avatar_length).centerCrop().into(leaderTarget);

		participantsContainer.addView(myParticipantLayout);

		ImageView arrow = new ImageView(getSherlockActivity());
		arrow.setImageResource(R.drawable.arrow);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = mArrowTopMargin;

		participantsContainer.addView(arrow, layoutParams);
	}

	private void setParticipants(LinearLayout participantsContainer) {
		addMyParticipantLayout(participantsContainer);

		// Participants with status 1 are skipped. Those with status 0 get a half-transparent
		// avatar and the invited label. An avatar loads only when its URL is non-null and
		// non-empty.
		for (int i = 0; i < mAdventure.getParticipants().size(); i++) {
			Participant participant = mAdventure.getParticipants().get(i);

			if (participant.getStatus() != 1) {

				View participantLayout = mInflater.inflate(R.layout.item_participant_post, null);

				TextView txtInvited = (TextView) participantLayout.findViewById(R.id.txt_invited);
				TextView participantName = (TextView) participantLayout.findViewById(R.id.txt_name);

				ImageView participantAvatar = (ImageView) participantLayout.findViewById(R.id.img_avatar);

				participantName.setText(participant.getFirstName() + "\n" + participant.getLastName());

				Target target = new BaseTarget(participantAvatar);
				participantLayout.setTag(target);

				if (participant.getAvatarUrl() != null && participant.getAvatarUrl().length() > 0) {
					Picasso.with(getSherlockActivity()).load(participant.getAvatarUrl()).resizeDimen(R.dimen.participant_avatar_length, R.dimen.participant_avatar_length).centerCrop()
							.into(target);
				}

				if (participant.getStatus() == 0) {
					ViewHelper.setAlpha(participantAvatar, 0.5f);
					txtInvited.setVisibility(View.VISIBLE);
				}

				participantsContainer.addView(participantLayout);

			}
		}
	}

	/**
	 * The activity checks guard against callbacks that arrive after the fragment has been
	 * detached. On success the activity ends with result code 1292.
	 */
	public void onStoryCreated() {
		mIsCreating = false;

		if (getSherlockActivity() != null) {
			getSherlockActivity().setResult(1292);
			getSherlockActivity().finish();
		}
	}

	public void onStoryCreateFailed() {
		mIsCreating = false;

		if (getSherlockActivity() != null) {
			Toast.makeText(getSherlockActivity(), "STORY CREATE FAILED", Toast.LENGTH_LONG).show();
		}
	}

}
