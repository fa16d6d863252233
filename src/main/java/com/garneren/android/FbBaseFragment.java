package com.garneren.android;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens that use Facebook: once the Facebook session is open it reads the signed-in
 * account and its friends' ids into the fields below and calls fillInInfo.
 */
public abstract class FbBaseFragment extends SherlockFragment {

	protected String mFbId;
	protected List<String> mFbIds;
	protected String mFullName;
	protected String mEmail;
	protected String mPassword;
	protected String mAvatarUrl;

	private UiLifecycleHelper mUiHelper;

	private Session.StatusCallback mCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state);
		}
	};

	/** Fills the screen in from the Facebook fields once they are read. */
	protected abstract void fillInInfo();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUiHelper = new UiLifecycleHelper(getActivity(), mCallback);
		mUiHelper.onCreate();
	}

	@Override
	public void onResume() {
		super.onResume();
		mUiHelper.onResume();
		// a session opened on another screen is read here too
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			onSessionStateChange(session, session.getState());
		}
	}

	@Override
	public void onPause() {
		mUiHelper.onPause();
		super.onPause();
	}

	private void onSessionStateChange(final Session session, SessionState state) {
		if (!state.isOpened()) {
			return;
		}
		Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user) {
				if (user == null) {
					return;
				}
				mFbId = user.getId();
				mFullName = user.getName();
				mEmail = (String) user.getProperty("email");
				mAvatarUrl = (String) user.getProperty("picture");
				Request.executeMyFriendsRequestAsync(session, new Request.GraphUserListCallback() {
					@Override
					public void onCompleted(List<GraphUser> users) {
						if (users == null) {
							return;
						}
						mFbIds = new ArrayList<String>();
						for (GraphUser friend : users) {
							mFbIds.add(friend.getId());
						}
						fillInInfo();
					}
				});
			}
		});
	}
}
