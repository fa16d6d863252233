package com.garneren.model;

import java.io.Serializable;
import java.util.Locale;

/**
 * A Facebook friend or an address-book contact. Contacts also carry the matched field (for example
 * "phone" and its number). Equality is by id and type, since the two kinds have separate id spaces.
 */
public class Friend implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum FriendType {
		FACEBOOOK, CONTACTS
	}

	private String mId, mFirstName, mLastName, mAvatarUrl;
	private String mFieldName, mFieldValue;
	private FriendType mFriendType;

	public Friend(String id, String firstName, String lastName, String avatarUrl, FriendType type) {
		mId = id;
		mFirstName = firstName;
		mLastName = lastName;
		mAvatarUrl = avatarUrl;
		mFriendType = type;
	}

	/**
	 * The query must already be trimmed, lower-cased and stripped of spaces. Matches when the first
	 * name, last name or full name without spaces contains it, ignoring case.
	 */
	public boolean matches(String query) {
		String first = mFirstName.toLowerCase(Locale.getDefault());
		String last = mLastName.toLowerCase(Locale.getDefault());
		String full = (first + last).replaceAll(" ", "");
		return first.contains(query) || last.contains(query) || full.contains(query);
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

	public FriendType getFriendType() {
		return mFriendType;
	}

	public String getFieldName() {
		return mFieldName;
	}

	public void setFieldName(String fieldName) {
		mFieldName = fieldName;
	}

	public String getFieldValue() {
		return mFieldValue;
	}

	public void setFieldValue(String fieldValue) {
		mFieldValue = fieldValue;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Friend)) {
			return false;
		}
		Friend other = (Friend) o;
		return mId.equals(other.mId) && mFriendType == other.mFriendType;
	}

	@Override
	public int hashCode() {
		return 31 * mId.hashCode() + mFriendType.hashCode();
	}
}
