package com.garneren.model;

import java.io.Serializable;
import java.util.List;

/**
 * An adventure with its leader and participants. Equality is by id only, so a reloaded copy of the
 * same adventure counts as the same one in sets.
 */
public class Adventure implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mId, mName;
	private Participant mLeader;
	private List<Participant> mParticipants;

	public Adventure(String id, String name, Participant leader, List<Participant> participants) {
		mId = id;
		mName = name;
		mLeader = leader;
		mParticipants = participants;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	/** May be null when the server sent no adventurer. */
	public Participant getLeader() {
		return mLeader;
	}

	public List<Participant> getParticipants() {
		return mParticipants;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Adventure)) {
			return false;
		}
		return mId.equals(((Adventure) o).mId);
	}

	@Override
	public int hashCode() {
		return mId.hashCode();
	}
}
