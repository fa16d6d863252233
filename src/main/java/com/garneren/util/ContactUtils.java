package com.garneren.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garneren.api.ApiManager;
import com.garneren.api.JsonObjectPostRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the device's phone numbers and email addresses so the server can match contacts to
 * users.
 */
public class ContactUtils {

	/**
	 * Reads every phone number and email with its contact's name and posts them in one request.
	 * A kind that cannot be read (no permission, no provider) is logged and sent as empty. The send
	 * time is stored in Prefs when the server replies.
	 */
	public static void saveContacts(final Context context) {
		JSONArray contacts = new JSONArray();
		addContacts(context, contacts, Phone.CONTENT_URI, Phone.DISPLAY_NAME, Phone.NUMBER, "phone",
				ApiManager.PARAM_FIELD_TYPE_PHONE);
		addContacts(context, contacts, Email.CONTENT_URI, Email.DISPLAY_NAME, Email.DATA, "email",
				ApiManager.PARAM_FIELD_TYPE_EMAIL);

		Map<String, String> params = new HashMap<String, String>();
		params.put(ApiManager.PARAM_FUNCTION, ApiManager.FN_SAVE_CONTACTS);
		params.put(ApiManager.PARAM_CONTACTS, contacts.toString());

		JsonObjectPostRequest request = new JsonObjectPostRequest(context, ApiManager.BASE_URL, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Prefs.with(context).setLastTimeContactFriendsSent(new Date().getTime());
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Lg.e("" + error);
					}
				});

		ApiManager.getInstance(context).addRequest(request, 1);
	}

	/**
	 * Appends one JSON object per row of the given data kind. The display name is split at the first
	 * space: "Mary Ann Smith" gives first name "Mary" and last name "Ann Smith".
	 */
	private static void addContacts(Context context, JSONArray contacts, Uri uri, String nameColumn,
			String valueColumn, String fieldName, int fieldTypeId) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { nameColumn, valueColumn }, null, null, null);
			if (cursor == null) {
				Lg.e("No cursor for " + uri);
				return;
			}
			while (cursor.moveToNext()) {
				String value = cursor.getString(1);
				if (value == null || value.trim().length() == 0) {
					continue;
				}
				String name = cursor.getString(0) == null ? "" : cursor.getString(0).trim();
				int space = name.indexOf(' ');
				String firstName = space < 0 ? name : name.substring(0, space);
				String lastName = space < 0 ? "" : name.substring(space + 1).trim();

				JSONObject contact = new JSONObject();
				contact.put(ApiManager.PARAM_CONTACT_FIRST_NAME, firstName);
				contact.put(ApiManager.PARAM_CONTACT_LAST_NAME, lastName);
				contact.put(ApiManager.PARAM_FIELD_NAME, fieldName);
				contact.put(ApiManager.PARAM_FIELD_TYPE_ID, fieldTypeId);
				contact.put(ApiManager.PARAM_FIELD_VALUE, value.trim());
				contacts.put(contact);
			}
		} catch (JSONException e) {
			Lg.e("" + e);
		} catch (RuntimeException e) {
			// e.g. SecurityException without READ_CONTACTS; treated as no contacts of this kind
			Lg.e("Reading " + uri + " failed: " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
