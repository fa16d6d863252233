/*
 * Stand-in of the Facebook SDK's Session, for running and testing here: Facebook sign-in is an outside
 * service. The signed-in account comes from the system property "facebook.account", a JSON object
 * {"id", "name", "email", "picture", "friends": [Facebook ids]}; without it a session never opens.
 */
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Session {

    public static final String ACCOUNT_PROPERTY = "facebook.account";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session sActiveSession;

    private SessionState mState = SessionState.CREATED;
    private JSONObject mAccount;
    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    public SessionState getState() {
        return mState;
    }

    public void addCallback(StatusCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    /** Signs in the account of the setting; the session stays closed without it. */
    public void openForRead() {
        String account = System.getProperty(ACCOUNT_PROPERTY);
        if (account == null || isOpened()) {
            return;
        }
        try {
            mAccount = new JSONObject(account);
        } catch (JSONException e) {
            return;
        }
        mState = SessionState.OPENED;
        for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
            callback.call(this, mState, null);
        }
    }

    JSONObject getAccount() {
        return mAccount;
    }
}
