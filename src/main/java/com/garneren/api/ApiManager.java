/*
 * Owns a shared Volley RequestQueue and defines the API's vocabulary: the endpoint URL, request
 * and response key names, server function names sent under PARAM_FUNCTION, and numeric codes.
 * getInstance lazily builds and caches one instance. addRequest gives every request a retry
 * policy, with a 15-second initial timeout, a retry count chosen by the caller and a backoff
 * multiplier of 2, before queueing it.
 */
package com.garneren.api;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class ApiManager {
    /**
     * Cached by getInstance; only the Context passed on the first call is used to build it.
     */
    private static ApiManager mApiManager;
    private RequestQueue mMainRequestQueue;

    /**
     * Initial timeout per attempt; Volley adds timeout times BACKOFF_MULTIPLIER on each retry, so
     * 15 s becomes 45 s and then 135 s.
     */
    private final static int TIMEOUT_MS = 15 * 1000; // 15 Seconds
    private static final float BACKOFF_MULTIPLIER = 2f;

    private static final String HOST_NAME = "https://www.api-host.example/insync";
    /** The endpoint; the system property "garneren.api.url" points it elsewhere (the stand-in in stubs/backend). */
    public static final String BASE_URL = System.getProperty("garneren.api.url", "https://www.api-host.example/insync/data.php");

    /**
     * Key under which each request names its server function; the value is one of the FN_
     * constants below.
     */
    public static final String PARAM_FUNCTION = "f";
    /**
     * Successful payloads nest their content under requestData, with lists under data, as
     * AdventureManager.parseAdventures reads them.
     */
    public static final String PARAM_REQUEST_DATA = "requestData";
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_REQUEST_RESULT = "requestResult";
    public static final String PARAM_DATA = "data";
    public static final String PARAM_RESULT = "result";
    public static final String PARAM_NAME = "name";
    public static final String PARAM_EMAIL = "email";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_ID = "id";
    public static final String PARAM_FIRST_NAME = "firstName";
    public static final String PARAM_LAST_NAME = "lastName";
    public static final String PARAM_COMPANIONS = "companions";
    public static final String PARAM_PICTURE = "picture";
    public static final String PARAM_FB_ID_CAPS = "fbId";
    public static final String PARAM_FBID = "fbid";
    public static final String PARAM_AUTH_TOKEN = "authToken";
    public static final String PARAM_ADVENTURER = "adventurer";
    public static final String PARAM_SOURCE_ADVENTURER = "sourceAdventurer";
    public static final String PARAM_ADVENTURE = "adventure";
    public static final String PARAM_ADVENTURE_ID = "adventureId";
    public static final String PARAM_ANDROID = "2";

    public static final String PARAM_DEVICE_TYPE = "deviceType";
    public static final String PARAM_DEVICE_TOKEN = "deviceToken";
    public static final String PARAM_TIMEZONE = "timezone";
    public static final String PARAM_STATUS = "status";
    public static final String PARAM_TEXT = "text";
    public static final String PARAM_STORY_ID = "storyId";
    public static final String PARAM_PROP_ID = "propId";
    public static final String PARAM_TYPE_ID = "typeId";
    public static final String PARAM_FRIEND_FB_IDS = "friendsFbids";
    public static final String PARAM_CONTACTS = "contacts";
    public static final String PARAM_ADVENTURER_ID = "adventurerId";
    public static final String PARAM_ADVENTURER_IDS = "adventurerIds";
    public static final String PARAM_ADVENTURE_NAME = "adventureName";
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_CONTACT_IDS = "contactIds";
    public static final String PARAM_ADVENTURE_IDS = "adventureIds";
    /**
     * Contact name keys are snake_case, unlike the camelCase participant keys above, so the two
     * sets are distinct strings and not interchangeable.
     */
    public static final String PARAM_CONTACT_FIRST_NAME = "first_name";
    public static final String PARAM_CONTACT_LAST_NAME = "last_name";
    public static final String PARAM_APP_VERSION = "appVersion";
    public static final String PARAM_PHONE_NUMBER = "phoneNumber";
    public static final String PARAM_PHONE_VERIFICATION_CODE = "phoneVerificationCode";
    public static final String PARAM_CONTACT_COMPANIONS = "contactCompanions";
    public static final String PARAM_COMMENT_PROPS = "commentProps";
    /**
     * These two hold type-id values as strings rather than key names, despite the PARAM_ prefix.
     */
    public static final String PARAM_TYPE_COMMENT = "2";
    public static final String PARAM_TYPE_PROPS = "1";
    /**
     * Field name and value keys exist in both underscored and camelCase forms; a payload must use
     * the exact form its reader looks up.
     */
    public static final String PARAM_FIELD_NAME = "field_name";
    public static final String PARAM_FIELD_NAME_NO_UNDERSCORE = "fieldName";
    public static final String PARAM_FIELD_TYPE_ID = "field_type_id";
    public static final String PARAM_FIELD_VALUE = "field_value";
    public static final String PARAM_FIELD_VALUE_NO_UNDERSCORE = "fieldValue";
    public static final String PARAM_DECISIONS = "decisions";
    public static final String PARAM_ADVENTURE_INVITATION_IDS = "adventureInvitationIds";
    public static final String PARAM_SUPPORT_PROPS = "supportProps";
    public static final String PARAM_NOTIFICATION_IDS = "notificationIds";

    /**
     * Field type ids are ints, unlike the string-valued type constants above.
     */
    public static final int PARAM_FIELD_TYPE_PHONE = 1;
    public static final int PARAM_FIELD_TYPE_EMAIL = 2;

    public static final int REQUEST_RESULT_FAILURE = 0;
    public static final int REQUEST_RESULT_SUCCESS = 1;

    public static final String FN_SIGN_UP = "signUp";
    public static final String FN_LOGIN = "login";
    public static final String FN_GET_LOGGED_IN_ADVENTURER = "getLoggedInAdventurer";
    public static final String FN_SET_DEVICE_TOKEN = "setDeviceToken";
    public static final String FN_ADD_ADVENTURE = "addAdventure";
    public static final String FN_GET_ADVENTURES = "getAdventures";
    public static final String FN_GET_ADVENTURE_FEED = "getAdventuresFeed";
    public static final String FN_ADD_STORY = "addStory";
    public static final String FN_GET_FRIENDS = "getFriends";
    public static final String FN_SAVE_USERNAME = "saveUsername";
    public static final String FN_SAVE_FB_ID_ADD_FRIENDS = "saveFbidAndAddFriends";
    public static final String FN_SAVE_CONTACTS = "saveContacts";
    public static final String FN_ADD_FRIEND_TO_ADVENTURES = "addFriendToAdventures";
    public static final String FN_ADD_PROP = "addProp";
    public static final String FN_REMOVE_PROP = "removeProp";
    public static final String FN_SET_APP_VERSION = "setAppVersion";
    public static final String FN_GET_FRIENDS_AND_CONTACTS = "getFriendsAndContacts";
    public static final String FN_VERIFY_ACCOUNT = "verifyAccountInfo";
    public static final String FN_RESPOND_TO_INVITATIONS = "respondToAdventureInvitations";
    public static final String FN_CLEAR_NOTIFICATIONS = "clearSpecifiedNotifications";
    public static final String FN_GET_EXAMPLES = "getExamples";
    public static final String FN_SAVE_PICTURE = "savePicture";

    /**
     * synchronized so two threads making the first call at once cannot each build a queue; later
     * calls ignore their context and return the cached instance.
     */
    public static synchronized ApiManager getInstance(Context context) {
        if (mApiManager == null) {
            mApiManager = new ApiManager(context);
        }

        return mApiManager;
    }

    /**
     * Volley.newRequestQueue creates the queue and starts its worker threads immediately.
     */
    public ApiManager(Context context) {
        mMainRequestQueue = Volley.newRequestQueue(context);
    }

    /**
     * numRetries counts resends after the first attempt: 0 means one try, 1 means up to two; this
     * policy replaces any the request already had.
     */
    public void addRequest(Request request, int numRetries) {
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, numRetries, BACKOFF_MULTIPLIER));
        // Queued requests run on Volley's worker threads, and their listener callbacks are
        // delivered on the main thread.
        mMainRequestQueue.add(request);
    }

}
