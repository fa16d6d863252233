package com.garneren.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.garneren.util.Lg;

/**
 * Base of the app's screens: analytics events and the single-fragment screen layout.
 */
public class BaseActivity extends SherlockFragmentActivity {

	public void sendEvent(String category, String action) {
		sendEvent(category, action, null, null);
	}

	public void sendEvent(String category, String action, String label) {
		sendEvent(category, action, label, null);
	}

	/** Analytics is an outside service; the event is only logged. */
	public void sendEvent(String category, String action, String label, Long value) {
		Lg.d("event " + category + " / " + action + " / " + label + " / " + value);
	}

	/** Shows the fragment as the whole screen, the first time the screen is created. */
	protected void setContentFragment(Bundle savedInstanceState, Fragment fragment) {
		setContentView(R.layout.view_base_frag_activity);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.frame_container, fragment).commit();
		}
	}
}
