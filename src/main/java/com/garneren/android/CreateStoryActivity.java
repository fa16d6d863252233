/*
 * Hosts the story editor for the adventure passed in the launching intent's "adventure extra"; the
 * fragment is built on every creation but added only on the first.
 */
package com.garneren.android;

import android.os.Bundle;

import com.garneren.fragment.CreateStoryFragment;
import com.garneren.model.Adventure;

public class CreateStoryActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentFragment(savedInstanceState,
				CreateStoryFragment.newInstance((Adventure) getIntent().getSerializableExtra("adventure extra")));
	}
}
