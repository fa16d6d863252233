/*
 * Hosts the add-friends fragment as the whole screen, adding it only on first creation.
 */
package com.garneren.android;

import android.os.Bundle;

import com.garneren.fragment.AddFriendsFragment;

public class AddFriendsActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentFragment(savedInstanceState, new AddFriendsFragment());
	}
}
