/*
 * Stand-in of the Facebook SDK's UiLifecycleHelper (see Session): keeps the screen's callback on the
 * active session while the screen is in front.
 */
package com.facebook;

import android.app.Activity;

public class UiLifecycleHelper {

    private Session.StatusCallback mCallback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mCallback = callback;
    }

    public void onCreate() {
        if (Session.getActiveSession() == null) {
            Session.setActiveSession(new Session());
        }
    }

    public void onResume() {
        Session.getActiveSession().addCallback(mCallback);
    }

    public void onPause() {
        Session.getActiveSession().removeCallback(mCallback);
    }
}
