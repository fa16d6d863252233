/*
 * Keeps the signed-in user's profile, push registration state and sync timestamps in the default
 * SharedPreferences, mirrored in fields. The constructor reads all fourteen keys once, using an
 * empty string, zero or false for any key not yet stored. Each getter returns only the cached
 * field, and each setter updates the field and then commits its one key. with() hands out one
 * shared instance, so callers that use it see the same cached values; clearAllPrefs resets them
 * through the setters.
 */
package com.garneren.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs {

	/**
	 * These strings are the stored key names; renaming one leaves the old value unreachable, and
	 * the getter then returns the default.
	 */
	private static final String AUTH_TOKEN = "auth token";
	private static final String USER_ID = "user id";
	private static final String FIRST_NAME = "first name";
	private static final String LAST_NAME = "last name";
	private static final String AVATAR_URL = "avatar url";
	private static final String APP_VERSION = "app version";
	private static final String REG_ID = "reg id";
	private static final String REGISTERED_PUSH_BACKEND = "registered with push backend";
	private static final String SAVED_CONTACTS = "saved contacts";
	private static final String USERNAME = "username";
	private static final String HAS_USED_FB = "has used fb";
	private static final String PHONE_VERIFICATION_CODE = "phoneVerificationCode"; 
	private static final String LAST_TIME_FB_FRIENDS_SENT = "last time fb friends sent";
	private static final String LAST_TIME_CONTACT_FRIENDS_SENT = "last time contact friends sent";

	/**
	 * The cached copies are read by the getters; they are refreshed from storage only in the
	 * constructor.
	 */
	private String mAuthToken, mUserId, mUsername, mFirstName, mLastName, mAvatarUrl;
	private String mPhoneVerificationCode;
	private SharedPreferences mSharedPreferences;
	private int mAppVersion;
	
	private long mLastTimeFbFriendsSent, mLastTimeContactFriendsSent;
	
	private boolean mRegisteredBackendPush, mSavedContacts;
	private boolean mHasUsedFacebook;
	
	private String mRegId;
	
	/**
	 * Created by the first with() call and then returned to every later caller.
	 */
	private static Prefs mPrefs;
	
	/**
	 * Synchronized, so two threads cannot both see null and build two instances; only the first
	 * call's context is used, and later contexts are ignored.
	 */
	public static synchronized Prefs with(Context context) {
		if (mPrefs == null) {
			mPrefs = new Prefs(context);
		}
		return mPrefs;
	}
	
	/**
	 * This constructor is public, so an instance built directly keeps its own fields and does not
	 * see values set through the shared instance.
	 */
	public Prefs(Context context) {
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		mAuthToken = mSharedPreferences.getString(AUTH_TOKEN, "");
		mUserId = mSharedPreferences.getString(USER_ID, "");
		mFirstName = mSharedPreferences.getString(FIRST_NAME, "");
		mLastName = mSharedPreferences.getString(LAST_NAME, "");
		mAvatarUrl = mSharedPreferences.getString(AVATAR_URL, "");
		mRegId = mSharedPreferences.getString(REG_ID, "");
		mAppVersion = mSharedPreferences.getInt(APP_VERSION, 0);
		mRegisteredBackendPush = mSharedPreferences.getBoolean(REGISTERED_PUSH_BACKEND, false);
		mSavedContacts = mSharedPreferences.getBoolean(SAVED_CONTACTS, false);
		mUsername =  mSharedPreferences.getString(USERNAME, "");
		mHasUsedFacebook = mSharedPreferences.getBoolean(HAS_USED_FB, false);
		mPhoneVerificationCode = mSharedPreferences.getString(PHONE_VERIFICATION_CODE, "");
		mLastTimeFbFriendsSent = mSharedPreferences.getLong(LAST_TIME_FB_FRIENDS_SENT, 0);
		mLastTimeContactFriendsSent = mSharedPreferences.getLong(LAST_TIME_CONTACT_FRIENDS_SENT, 0);
		
		// Logs only whether a token exists, masking its value as "***".
		Lg.d("authToken=" + (mAuthToken == null || mAuthToken.isEmpty() ? "" : "***"));
	}
	
	/**
	 * Each setter commits on its own, so this performs thirteen separate writes. The app version
	 * is not reset and keeps its stored value.
	 */
	public void clearAllPrefs() {
		setAuthToken("");
		setUserId("");
		setFirstName("");
		setLastName("");
		setAvatarUrl("");
		setRegId("");
		setRegisteredPushBackend(false);
		setSavedContacts(false);
		setUsername("");
		setHasUsedFacebook(false);
		setPhoneVerificationCode("");
		setLastTimeFbFriendsSent(0);
		setLastTimeContactFriendsSent(0);
	}
	
	/**
	 * The field is set before the write. commit() blocks until the write finishes, and its boolean
	 * result is dropped, so the field keeps the new value even if the write fails.
	 */
	public void setLastTimeContactFriendsSent(long lastTime) {
		mLastTimeContactFriendsSent = lastTime;
		mSharedPreferences.edit().putLong(LAST_TIME_CONTACT_FRIENDS_SENT, lastTime).commit();
	}
	
	public long getLastTimeContactFriendsSent() {
		return mLastTimeContactFriendsSent;
	}
	
	/**
	 * Zero is both the default for an unset key and the value clearAllPrefs writes.
	 */
	public void setLastTimeFbFriendsSent(long lastTime) {
		mLastTimeFbFriendsSent = lastTime;
		mSharedPreferences.edit().putLong(LAST_TIME_FB_FRIENDS_SENT, lastTime).commit();
	}
	
	public long getLastTimeFbFriendsSent() {
		return mLastTimeFbFriendsSent;
	}
	
	public void setPhoneVerificationCode(String verificationCode) {
		mPhoneVerificationCode = verificationCode;
		mSharedPreferences.edit().putString(PHONE_VERIFICATION_CODE, verificationCode).commit();
	}
	
	public String getPhoneVerificationCode() {
		return mPhoneVerificationCode;
	}
	
	/**
	 * Passing null stores null in the field, and the editor removes the key; getUsername then
	 * returns null until the next construction, which reads "".
	 */
	public void setUsername(String username) {
		mUsername = username;
		mSharedPreferences.edit().putString(USERNAME, username).commit();
	}
	
	public String getUsername() {
		return mUsername;
	}
	
	public void setHasUsedFacebook(boolean hasUsedFacebook) {
		mHasUsedFacebook = hasUsedFacebook;
		mSharedPreferences.edit().putBoolean(HAS_USED_FB, hasUsedFacebook).commit();
	}
	
	public boolean hasUsedFacebook() {
		return mHasUsedFacebook;
	}
	
	public void setSavedContacts(boolean savedContacts) {
		mSavedContacts = savedContacts;
		mSharedPreferences.edit().putBoolean(SAVED_CONTACTS, savedContacts).commit();
	}
	
	public boolean hasSavedContacts() {
		return mSavedContacts;
	}
	
	public void setRegisteredPushBackend(boolean registeredPushBackend) {
		mRegisteredBackendPush = registeredPushBackend;
		mSharedPreferences.edit().putBoolean(REGISTERED_PUSH_BACKEND, registeredPushBackend).commit();
	}
	
	public boolean hasRegisteredPushBackend() {
		return mRegisteredBackendPush;
	}
	
	/**
	 * Only this setter and the constructor touch the version; clearAllPrefs leaves it unchanged.
	 */
	public void setAppVersion(int appVersion) {
		mAppVersion = appVersion;
		mSharedPreferences.edit().putInt(APP_VERSION, appVersion).commit();
	}
	
	public int getAppVersion() {
		return mAppVersion;
	}
	
	public void setRegId(String regId) {
		mRegId = regId;
		mSharedPreferences.edit().putString(REG_ID, regId).commit();
	}
	
	public String getRegId() {
		return mRegId;
	}
	
	public void setAuthToken(String authToken) {
		mAuthToken = authToken;
		mSharedPreferences.edit().putString(AUTH_TOKEN, authToken).commit();
	}
	
	public String getAuthToken() {
		return mAuthToken;
	}
	
	public void setUserId(String userId) {
		mUserId = userId;
		mSharedPreferences.edit().putString(USER_ID, userId).commit();
	}
	
	public String getUserId() {
		return mUserId;
	}
	
	public void setFirstName(String firstName) {
		mFirstName = firstName;
		mSharedPreferences.edit().putString(FIRST_NAME, firstName).commit();
	}
	
	public String getFirstName() {
		return mFirstName;
	}
	
	public void setLastName(String lastName) {
		mLastName = lastName;
		mSharedPreferences.edit().putString(LAST_NAME, lastName).commit();
	}
	
	public String getLastName() {
		return mLastName;
	}
	
	public void setAvatarUrl(String avatarUrl) {
		mAvatarUrl = avatarUrl;
		mSharedPreferences.edit().putString(AVATAR_URL, avatarUrl).commit();
	}
	
	public String getAvatarUrl() {
		return mAvatarUrl;
	}
	
}
