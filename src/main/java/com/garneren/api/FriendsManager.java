/*
 * Loads the user's friend list and contact list in one server call and turns the JSON into Friend
 * objects. getFriendsAndContacts queues the request through ApiManager, and its success listener
 * hands the body to parseFriendsContacts, which expects requestData.data to hold two arrays by
 * position. A parse error in either list or a transport error reaches the listener as
 * onFriendsLoadFailed, so callers never receive partial lists.
 */
package com.garneren.api;

import android.content.Context;
import android.util.Pair;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garneren.model.Friend;
import com.garneren.util.Lg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsManager {
	
	/**
	 * No result codes are checked here; a reply counts as loaded whenever parseFriendsContacts can
	 * read it.
	 */
	public static void getFriendsAndContacts(Context context, final OnFriendsLoadListener onFriendsLoadListener) {
        Lg.d("ENTER");
	    Map<String, String> params = new HashMap<String, String>();
	    params.put("f", "getFriendsAndContacts");
	    JsonObjectPostRequest jsonObjectRequest = new JsonObjectPostRequest(context, ApiManager.BASE_URL, 
	    		params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
					    try {
	                        Pair<List<Friend>, List<Friend>> results = parseFriendsContacts(response);
						    onFriendsLoadListener.onFriendsLoaded(results.first, results.second);
						} catch (JSONException e) {
							Lg.e("" + e);
							onFriendsLoadListener.onFriendsLoadFailed();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Lg.d("" + error);
						onFriendsLoadListener.onFriendsLoadFailed();
					}
				});
	    	
		ApiManager.getInstance(context).addRequest(jsonObjectRequest, 1);
	}
	
	/**
	 * onFriendsLoaded always gets two non-null lists, either of which may be empty.
	 */
	public interface OnFriendsLoadListener {
		void onFriendsLoaded(List<Friend> friends,
				List<Friend> contacts);
		void onFriendsLoadFailed();
	}
	
	/**
	 * Splits requestData.data by position: index 0 is the friends array and index 1 the contacts
	 * array; fewer than two elements throws JSONException.
	 */
	private static Pair<List<Friend>, List<Friend>> parseFriendsContacts(JSONObject response) throws JSONException {
		JSONObject requestData = response.getJSONObject("requestData");
		JSONArray friendsContactsArray = requestData.getJSONArray("data");

		List<Friend> friends = new ArrayList<Friend>();
		List<Friend> contacts = new ArrayList<Friend>();

		// Every entry here is tagged FACEBOOOK and needs id, firstName, lastName and picture.
		JSONArray friendsArray = friendsContactsArray.getJSONArray(0);
		for (int i = 0; i < friendsArray.length(); i++) {
			JSONObject friendObject = friendsArray.getJSONObject(i);
			String id = friendObject.getString("id");
			String firstName = friendObject.getString("firstName");
			String lastName = friendObject.getString("lastName");
			String avatar = friendObject.getString("picture");
			friends.add(new Friend(id, firstName, lastName, avatar,
					Friend.FriendType.FACEBOOOK));
		}
		// Contacts are tagged CONTACTS and also require fieldValue and fieldName, which are set on
		// the Friend after construction.
		JSONArray contactsArray = friendsContactsArray.getJSONArray(1);
		for (int i = 0; i < contactsArray.length(); i++) {
			JSONObject contactObject = contactsArray.getJSONObject(i);
			String id = contactObject.getString("id");
			String firstName = contactObject.getString("firstName");
			String lastName = contactObject.getString("lastName");
			String avatar = contactObject.getString("picture");
			String fieldValue = contactObject.getString("fieldValue");
			String fieldName = contactObject.getString("fieldName");
			Friend friend = new Friend(id, firstName, lastName, avatar,
					Friend.FriendType.CONTACTS);
			friend.setFieldValue(fieldValue);
			friend.setFieldName(fieldName);
			contacts.add(friend);
		}
		return new Pair<List<Friend>, List<Friend>>(friends, contacts);
	}
	
	/**
	 * Reads a flat requestData.data array of friend objects, tagging each FACEBOOOK; a missing key
	 * in any entry aborts the whole parse.
	 */
	private static List<Friend> parseFriends(JSONObject response) throws JSONException {
		JSONArray friendsArray = response.getJSONObject("requestData").getJSONArray("data");
		List<Friend> friends = new ArrayList<Friend>();
		for (int i = 0; i < friendsArray.length(); i++) {
			JSONObject friendObject = friendsArray.getJSONObject(i);
			String id = friendObject.getString("id");
			String firstName = friendObject.getString("firstName");
			String lastName = friendObject.getString("lastName");
			String avatar = friendObject.getString("picture");
			friends.add(new Friend(id, firstName, lastName, avatar, Friend.FriendType.FACEBOOOK));
		}
		return friends;
	}

}
