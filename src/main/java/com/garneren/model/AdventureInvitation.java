/*
 * Holds an adventure invitation: its id, the participant who sent it and the adventure it is for.
 * All three are set once in the constructor and are only read back through getters.
 */
package com.garneren.model;

/**
 * An invitation from another participant to join an adventure.
 */
public class AdventureInvitation {

	private String mId;
	private Participant mSourceParticipant;
	private Adventure mAdventure;

	public AdventureInvitation(String id, Participant sourceParticipant, Adventure adventure) {
		mId = id;
		mSourceParticipant = sourceParticipant;
		mAdventure = adventure;
	}

	public String getId() {
		return mId;
	}

	public Participant getSourceParticipant() {
		return mSourceParticipant;
	}

	public Adventure getAdventure() {
		return mAdventure;
	}
}
