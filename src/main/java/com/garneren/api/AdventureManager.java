/*
 * Sends adventure calls to the API through JsonObjectPostRequest at BASE_URL, each naming its
 * server function under PARAM_FUNCTION along with its parameters, and queues them through
 * ApiManager. The two writes use 0 retries and the adventure load uses 1. Results reach callers
 * only through their listener: the writes ignore the response body, while getAdventures turns
 * requestData.data into Adventure objects through parseAdventure. parseAdventure in turn uses
 * parseAdventurer for app-user companions and parseContactAdventurer for contact companions.
 * Static fields also hold the current feed and share fragments behind plain accessors.
 */
package com.garneren.api;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garneren.fragment.FeedFragment;
import com.garneren.fragment.ShareFragment;
import com.garneren.model.Adventure;
import com.garneren.model.Participant;
import com.garneren.util.GeneralUtils;
import com.garneren.util.Lg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdventureManager {
    public static interface OnAdventureCreateListener {
        public void onAdventureCreated();
        public void onAdventureCreateFailed();
    }

    public static interface OnAdventuresListener {
        public void onAdventuresLoaded(List<Adventure> adventures);
        public void onAdventuresLoadFailed();
    }

    public static interface OnAddFriendToAdventuresListener {
        public void onAddedFriendToAdventures();
        public void onAddFriendToAdventuresFailed();
    }

    /**
     * Process-wide slots, one per fragment type; each setter overwrites the previous value, and
     * the getters return null until a value is set.
     */
    private static FeedFragment mCurrentFeedFragment;
    private static ShareFragment mCurrentShareFragment;

    public static void setCurrentFeedFragment(FeedFragment currentFeedFragment) {
        mCurrentFeedFragment = currentFeedFragment;
    }

    public static FeedFragment getCurrentFeedFragment() {
        return mCurrentFeedFragment;
    }

    public static void setCurrentShareFragment(ShareFragment currentShareFragment) {
        mCurrentShareFragment = currentShareFragment;
    }

    public static ShareFragment getCurrentShareFragment() {
        return mCurrentShareFragment;
    }

    public static void addFriendToAdventures(final Context context, final String adventurerId, final List<String> adventureIds,
                                             final OnAddFriendToAdventuresListener onAddFriendToAdventuresListener) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put(ApiManager.PARAM_FUNCTION, ApiManager.FN_ADD_FRIEND_TO_ADVENTURES);
        params.put(ApiManager.PARAM_ADVENTURER_ID, adventurerId);
        // params maps each key to a single string, so the id list travels as one joined value.
        final String adventureIdsText = GeneralUtils.getStringsCommaList(adventureIds);
        params.put(ApiManager.PARAM_ADVENTURE_IDS, adventureIdsText);

        JsonObjectPostRequest jsonObjectRequest = new JsonObjectPostRequest(context, ApiManager.BASE_URL, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The response body is not inspected, so any JSON response Volley delivers counts
                // as success.
                onAddFriendToAdventuresListener.onAddedFriendToAdventures();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onAddFriendToAdventuresListener.onAddFriendToAdventuresFailed();
            }
        });

        // Zero retries: an add that times out after 15 seconds is reported as failed rather than
        // sent again.
        ApiManager.getInstance(context).addRequest(jsonObjectRequest, 0);
    }

    public static void createAdventure(final Context context, final String adventureName, final List<String> adventurerIds, final List<String> contactIds,
                                       final OnAdventureCreateListener onAdventureCreateListener) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put(ApiManager.PARAM_FUNCTION, ApiManager.FN_ADD_ADVENTURE);
        // Only the name is trimmed; the id lists are sent as given.
        params.put(ApiManager.PARAM_ADVENTURE_NAME, adventureName.trim());
        final String adventurerIdsText = GeneralUtils.getStringsCommaList(adventurerIds);
        final String contactIdsText = GeneralUtils.getStringsCommaList(contactIds);
        params.put(ApiManager.PARAM_ADVENTURER_IDS, adventurerIdsText);
        // Both lists go in one request, so a single call can add app users and contacts to the new
        // adventure.
        params.put(ApiManager.PARAM_CONTACT_IDS, contactIdsText);

        JsonObjectPostRequest jsonObjectRequest = new JsonObjectPostRequest(context, ApiManager.BASE_URL, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onAdventureCreateListener.onAdventureCreated();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onAdventureCreateListener.onAdventureCreateFailed();
            }
        });

        ApiManager.getInstance(context).addRequest(jsonObjectRequest, 0);
    }

    public static void getAdventures(final Context context, final OnAdventuresListener onAdventuresListener) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put(ApiManager.PARAM_FUNCTION, ApiManager.FN_GET_ADVENTURES);

        JsonObjectPostRequest jsonObjectRequest = new JsonObjectPostRequest(context, ApiManager.BASE_URL, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Lg.d(response.toString());

                    // A missing requestData or data key, or one malformed adventure, throws
                    // JSONException and turns the whole load into onAdventuresLoadFailed; no
                    // partial list is delivered.
                    final List<Adventure> adventures = parseAdventures(response);
                    onAdventuresListener.onAdventuresLoaded(adventures);
                } catch (JSONException e) {
                    onAdventuresListener.onAdventuresLoadFailed();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onAdventuresListener.onAdventuresLoadFailed();
            }
        });

        // One retry, unlike the writes; with the 15-second base timeout and multiplier 2, the
        // retry attempt is allowed up to 45 seconds.
        ApiManager.getInstance(context).addRequest(jsonObjectRequest, 1);
    }

    private static List<Adventure> parseAdventures(JSONObject response) throws JSONException {
        // Expects the shape {requestData: {data: [adventure, ...]}}; an empty data array yields an
        // empty list.
        final JSONObject requestData = response.getJSONObject(ApiManager.PARAM_REQUEST_DATA);

        final JSONArray adventuresArray = requestData.getJSONArray(ApiManager.PARAM_DATA);

        final List<Adventure> adventures = new ArrayList<Adventure>();
        for (int i = 0; i < adventuresArray.length(); i++) {
            final JSONObject adventure = adventuresArray.getJSONObject(i);
            adventures.add(parseAdventure(adventure));
        }

        return adventures;
    }

    public static Adventure parseAdventure(JSONObject adventureObject) throws JSONException {
        // id and name are required: getString throws JSONException when either is missing.
        final String id = adventureObject.getString(ApiManager.PARAM_ID);
        final String name = adventureObject.getString(ApiManager.PARAM_NAME);

        // The leader object is optional; when it is absent, the Adventure is built with a null
        // leader.
        final JSONObject adventurerObject = adventureObject.optJSONObject(ApiManager.PARAM_ADVENTURER);
        Participant leader = null;
        if (adventurerObject != null) {
            leader = parseAdventurer(adventurerObject);
        }

        final List<Participant> participants = new ArrayList<Participant>();

        // companions is required, even if empty, while contactCompanions may be absent; app-user
        // companions come first in the one participants list, with contact companions after them.
        final JSONArray participantsArray = adventureObject.getJSONArray(ApiManager.PARAM_COMPANIONS);
        for (int j = 0; j < participantsArray.length(); j++) {
            JSONObject participantObject = participantsArray.getJSONObject(j);
            participants.add(parseAdventurer(participantObject));
        }

        final JSONArray contactParticipantsArray = adventureObject.optJSONArray(ApiManager.PARAM_CONTACT_COMPANIONS);
        if (contactParticipantsArray != null) {
            for (int j = 0; j < contactParticipantsArray.length(); j++) {
                JSONObject participantObject = contactParticipantsArray.getJSONObject(j);
                participants.add(parseContactAdventurer(participantObject));
            }
        }

        return new Adventure(id, name, leader, participants);
    }

    /**
     * All four string fields are required; any missing one throws JSONException, which fails the
     * enclosing adventure parse.
     */
    public static Participant parseAdventurer(JSONObject participantObject) throws JSONException {
        final String participantId = participantObject.getString(ApiManager.PARAM_ID);
        final String firstName = participantObject.getString(ApiManager.PARAM_FIRST_NAME);
        final String lastName = participantObject.getString(ApiManager.PARAM_LAST_NAME);
        final String avatarUrl = participantObject.getString(ApiManager.PARAM_PICTURE);

        // status falls back to 2 when the key is missing or cannot be read as an int.
        final int status = participantObject.optInt(ApiManager.PARAM_STATUS, 2);

        return new Participant(participantId, firstName, lastName, avatarUrl, status);
    }

    /**
     * Requires the same fields as parseAdventurer, but never reads status from JSON; every contact
     * participant gets 0.
     */
    public static Participant parseContactAdventurer(JSONObject participantObject) throws JSONException {
        final String participantId = participantObject.getString(ApiManager.PARAM_ID);
        final String firstName = participantObject.getString(ApiManager.PARAM_FIRST_NAME);
        final String lastName = participantObject.getString(ApiManager.PARAM_LAST_NAME);
        final String avatarUrl = participantObject.getString(ApiManager.PARAM_PICTURE);

        return new Participant(participantId, firstName, lastName, avatarUrl, 0);
    }

}
