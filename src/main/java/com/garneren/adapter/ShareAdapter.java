/*
 * Feeds a list view with one row per adventure from a list the adapter holds by reference.
 * setAdventures swaps that list in, and getView builds each row through the static row builder,
 * which other lists can also call with their own inflater.
 */
package com.garneren.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garneren.android.R;
import com.garneren.fragment.ShareFragment;
import com.garneren.model.Adventure;
import com.garneren.model.Participant;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's adventures: each row shows the adventure's name and its participants' first names.
 */
public class ShareAdapter extends BaseAdapter {

	private Context mCtx;
	private LayoutInflater mInflater;
	/**
	 * Starts empty, so getCount is 0 before the first setAdventures; after that it is the caller's
	 * own list, so changes the caller makes to it show up in later rows.
	 */
	private List<Adventure> mAdventures;

	public ShareAdapter(Context ctx, ShareFragment shareFragment) {
		mCtx = ctx;
		mInflater = LayoutInflater.from(ctx);
		mAdventures = new ArrayList<Adventure>();
	}

	public List<Adventure> getAdventures() {
		return mAdventures;
	}

	public void setAdventures(List<Adventure> adventures) {
		mAdventures = adventures;
	}

	public int getCount() {
		return mAdventures.size();
	}

	public Object getItem(int position) {
		return mAdventures.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return getAdventureItemView(mCtx, mInflater, convertView, mAdventures.get(position));
	}

	/** The adventure row, reusing convertView when it is one. */
	public static View getAdventureItemView(Context ctx, LayoutInflater inflater, View convertView, Adventure adventure) {
		View view = convertView;
		// A recycled view from a different row layout has no name text view, so a fresh row is
		// inflated instead of filling that view in.
		if (view == null || view.findViewById(R.id.txt_adventure_name) == null) {
			view = inflater.inflate(R.layout.row_adventure, null);
		}

		// The leader comes first, then participants in list order; with leader Ada and
		// participants Ben (status 0) and Cal (status 1), the line reads "Ada, Ben".
		List<String> names = new ArrayList<String>();
		if (adventure.getLeader() != null) {
			names.add(adventure.getLeader().getFirstName());
		}
		for (Participant participant : adventure.getParticipants()) {
			// ignored invitations are never shown
			if (participant.getStatus() != 1) {
				names.add(participant.getFirstName());
			}
		}

		((TextView) view.findViewById(R.id.txt_adventure_name)).setText(adventure.getName());
		((TextView) view.findViewById(R.id.txt_participants)).setText(TextUtils.join(", ", names));
		return view;
	}
}
