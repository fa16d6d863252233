/*
 * On each creation, chooses between the sign-up flow and the main screen, and lets the sign-up
 * fragments move on to the username step with the details gathered so far.
 */
package com.garneren.android;

import android.content.Intent;
import android.os.Bundle;

import com.garneren.fragment.AuthenticationFragment;
import com.garneren.fragment.UsernameFragment;
import com.garneren.util.Prefs;

import java.util.ArrayList;

/**
 * The launcher: the sign-up screen, or the main screen straight away when an auth token is stored.
 */
public class AuthenticateActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any non-empty token counts as signed in; finish drops this screen so Back does not
		// return to it, and the early return skips setting a layout that would never be seen.
		if (Prefs.with(this).getAuthToken().length() > 0) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}

		setContentFragment(savedInstanceState, new AuthenticationFragment());
	}

	public void showUsernameFragment(String firstName, String lastName, String email, String password, String avatarPath,
			String fbId, ArrayList<String> fbIds) {
		// Replacing swaps out the sign-up form, and the back-stack entry lets Back bring that form
		// back.
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.frame_container, UsernameFragment.newInstance(firstName, lastName, email, password, avatarPath, fbId, fbIds))
			.addToBackStack(null).commit();
	}
}
