/*
 * Supplies a list of adventure rows built by ShareAdapter's shared item-view helper. Each row is
 * tinted to show whether the owning fragment currently counts that adventure as chosen. The
 * fragment is asked on every getView call, so a change in its selection shows once the list
 * redraws.
 */
package com.garneren.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garneren.android.R;
import com.garneren.fragment.AddFriendToAdventureFragment;
import com.garneren.model.Adventure;

import java.util.ArrayList;
import java.util.List;

public class AddFriendsAdapter extends BaseAdapter {

	private Context mCtx;
	private LayoutInflater mInflater;
	private List<Adventure> mAdventures;
	private AddFriendToAdventureFragment mAddFriendToAdventureFragment;
	
	public AddFriendsAdapter(Context ctx, AddFriendToAdventureFragment addFriendToAdventureFragment) {
		mCtx = ctx;
		mInflater = LayoutInflater.from(ctx);
		mAdventures = new ArrayList<Adventure>();
		mAddFriendToAdventureFragment = addFriendToAdventureFragment;
	}
	
	/**
	 * Replaces the backing list by reference and does not call notifyDataSetChanged, so the caller
	 * must refresh the list itself.
	 */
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
		View view = ShareAdapter.getAdventureItemView(mCtx, mInflater, convertView, mAdventures.get(position));
		// Both branches set a colour, so a view passed back in through convertView never keeps a
		// previous row's highlight if the helper reuses it.
		if(!mAddFriendToAdventureFragment.isChosenAdventure(mAdventures.get(position))) {
    		view.setBackgroundColor(Color.WHITE);
    	} else {
    		view.setBackgroundColor(mCtx.getResources().getColor(R.color.holo_blue));
    	}
		return view;
	}
	
}
