/*
 * Hosts the create-adventure fragment as the whole screen, added only on first creation so a
 * restore keeps the existing one.
 */
package com.garneren.android;

import android.os.Bundle;

import com.garneren.fragment.CreateAdventureFragment;

public class CreateAdventureActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentFragment(savedInstanceState, new CreateAdventureFragment());
	}
}
