/*
 * Hosts the add-friend-to-adventure fragment as the whole screen, adding it only on first
 * creation.
 */
package com.garneren.android;

import android.os.Bundle;

import com.garneren.fragment.AddFriendToAdventureFragment;

public class AddFriendToAdventuresActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentFragment(savedInstanceState, new AddFriendToAdventureFragment());
	}
}
