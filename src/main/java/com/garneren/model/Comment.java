package com.garneren.model;

/**
 * A comment on a story. The id is the commenter's adventurer id, not the comment's own, so it can
 * be compared with the story leader's id.
 */
public class Comment {

	private String mId, mFirstName, mLastName, mAvatarUrl, mText;

	public Comment(String id, String firstName, String lastName, String avatarUrl, String text) {
		mId = id;
		mFirstName = firstName;
		mLastName = lastName;
		mAvatarUrl = avatarUrl;
		mText = text;
	}

	/** The id of the adventurer who wrote the comment. */
	public String getId() {
		return mId;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getAvatarUrl() {
		return mAvatarUrl;
	}

	public String getText() {
		return mText;
	}
}
