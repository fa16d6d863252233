/*
 * Shows UsernameFragment in a plain fragment container, adding it only on first creation, because
 * after recreation the fragment manager restores it itself.
 */
package com.garneren.android;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.garneren.fragment.UsernameFragment;

public class UsernameActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_base_frag_activity);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.frame_container, UsernameFragment.newInstance()).commit();
		}
	}

}
