package com.garneren.model;

/**
 * A feed notification. Type 1 means a friend joined; other types are informational (for example a
 * participant joined an adventure, in which case the adventure is set).
 */
public class Notification {

	private String mId;
	private int mTypeId;
	private Participant mSourceParticipant;
	private Adventure mAdventure;

	public Notification(String id, int typeId, Participant sourceParticipant, Adventure adventure) {
		mId = id;
		mTypeId = typeId;
		mSourceParticipant = sourceParticipant;
		mAdventure = adventure;
	}

	public String getId() {
		return mId;
	}

	public int getTypeId() {
		return mTypeId;
	}

	public Participant getSourceParticipant() {
		return mSourceParticipant;
	}

	public Adventure getAdventure() {
		return mAdventure;
	}
}
