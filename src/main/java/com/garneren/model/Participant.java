package com.garneren.model;

import java.io.Serializable;

/**
 * A member of an adventure. Status 0 means invited but not yet joined, 1 means hidden (never
 * shown), anything else means a normal member.
 */
public class Participant implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mId, mFirstName, mLastName, mAvatarUrl;
	private int mStatus;

	public Participant(String id, String firstName, String lastName, String avatarUrl, int status) {
		mId = id;
		mFirstName = firstName;
		mLastName = lastName;
		mAvatarUrl = avatarUrl;
		mStatus = status;
	}

	public String getId() {
		return mId;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getAvatarUrl() {
		return mAvatarUrl;
	}

	public int getStatus() {
		return mStatus;
	}
}
