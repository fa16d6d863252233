/*
 * Sends the user's answers to adventure invitations and clears chosen notifications, each as one
 * queued POST whose list of ids is flattened into a single parameter by
 * GeneralUtils.getStringsCommaList. Neither method reads the reply body: any response counts as
 * success, and only a transport error reaches the failure callback.
 */
package com.garneren.api;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garneren.util.GeneralUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NotificationManager {
	
	/**
	 * The ids and the decisions are flattened separately and sent as two parameters, so callers
	 * must keep both lists in the same order.
	 */
	public static void respondToInvitation(Context context, List<String> invitationIds,
			List<Integer> responses, final OnAdventureInvitationsListener onRespondToInvitationListener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "respondToAdventureInvitations");
		String invitationIdsText = GeneralUtils.getStringsCommaList(invitationIds);
		String responsesText = GeneralUtils.getStringsCommaList(responses);
		params.put("adventureInvitationIds", invitationIdsText);
		params.put("decisions", responsesText);
		JsonObjectPostRequest jsonObjectRequest = new JsonObjectPostRequest(context, ApiManager.BASE_URL, 
				params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
                        // The response body is ignored; even a reply carrying a failure code is
                        // reported as responded.
                        onRespondToInvitationListener.onRespondedToInvitation();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						onRespondToInvitationListener.onRespondToInvitationFailed();
					}
				});

		ApiManager.getInstance(context).addRequest(jsonObjectRequest, 1);
	}
	
	public interface OnAdventureInvitationsListener {
		void onRespondedToInvitation();
		void onRespondToInvitationFailed();
	}
	
	/**
	 * Asks the server to clear only the listed notifications; as with invitations, any response
	 * counts as success.
	 */
	public static void clearNotifications(Context context, List<String> notificationIds,
			final OnNotificationsListener onNotificationClearListener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "clearSpecifiedNotifications");
		String notificationIdsText = GeneralUtils.getStringsCommaList(notificationIds);
		params.put("notificationIds", notificationIdsText);
		JsonObjectPostRequest jsonObjectRequest = new JsonObjectPostRequest(context, ApiManager.BASE_URL, 
				params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
                        onNotificationClearListener.onNotificationsCleared();
                    }
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						onNotificationClearListener.onNotificationsClearFailed();
					}
				});

		ApiManager.getInstance(context).addRequest(jsonObjectRequest, 1);
	}
	
	/**
	 * Receives exactly one of the two calls per clearNotifications request.
	 */
	public interface OnNotificationsListener {
		void onNotificationsCleared();
		void onNotificationsClearFailed();
	}

}
