package com.garneren.model;

import java.util.List;

/**
 * A story in the feed. Support props are kept as two parallel lists: the prop at index i was given
 * by the user at index i of the giver list.
 */
public class Story {

	/** Prop id of the local placeholder added before the server confirms a prop. */
	public static final String DUMMY_PROP_ID = "dummy id";

	private String mId, mTitle, mText;
	private Participant mLeader;
	private List<Participant> mParticipants;
	private List<Comment> mComments;
	private List<String> mSupportPropIds, mSupportPropGiverIds;

	public Story(String id, String title, String text, Participant leader, List<Participant> participants,
			List<Comment> comments, List<String> supportPropIds, List<String> supportPropGiverIds) {
		mId = id;
		mTitle = title;
		mText = text;
		mLeader = leader;
		mParticipants = participants;
		mComments = comments;
		mSupportPropIds = supportPropIds;
		mSupportPropGiverIds = supportPropGiverIds;
	}

	public String getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getText() {
		return mText;
	}

	public Participant getLeader() {
		return mLeader;
	}

	public List<Participant> getParticipantsList() {
		return mParticipants;
	}

	public List<Comment> getCommentsList() {
		return mComments;
	}

	public List<String> getSupportPropIds() {
		return mSupportPropIds;
	}

	/** Returns the id of the prop the user gave this story, or null if they gave none. */
	public String getGivenPropId(String userId) {
		int index = mSupportPropGiverIds.indexOf(userId);
		return index >= 0 ? mSupportPropIds.get(index) : null;
	}

	/** Adds a placeholder prop for the user until the real prop id is known. */
	public void addDummyPropIdForUser(String userId) {
		mSupportPropIds.add(DUMMY_PROP_ID);
		mSupportPropGiverIds.add(userId);
	}

	public void removeDummyPropId() {
		removePropWithId(DUMMY_PROP_ID);
	}

	/** Removes the first prop with this id together with its giver. */
	public void removePropWithId(String propId) {
		int index = mSupportPropIds.indexOf(propId);
		if (index >= 0) {
			mSupportPropIds.remove(index);
			mSupportPropGiverIds.remove(index);
		}
	}
}
