/*
 * Wraps the account calls to one server endpoint: each public method builds a parameter map whose
 * "f" entry names the server operation, wraps it in a JsonObjectPostRequest with success and error
 * listeners, and queues it through ApiManager. Successful responses are unpacked into Prefs, and
 * the caller's listener is told the outcome only after Prefs are written. parseMyInfo is shared by
 * signUp, login and saveFbIdAddFriends and stores the auth token that savePicture later sends.
 * savePicture alone bypasses the queue and posts a multipart upload from its own thread with no
 * callback.
 */
package com.garneren.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garneren.util.GeneralUtils;
import com.garneren.util.Lg;
import com.garneren.util.Prefs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationManager {

	/**
	 * Fetches the signed-in user's profile and copies the Facebook, phone and username state into
	 * Prefs before notifying the listener; any transport error, failure code or malformed body
	 * ends in onLoggedInAdventurerLoadFailed.
	 */
	public static void getLoggedInAdventurer(final Context context,
			final OnLoggedInAdventurerListener onLoggedInAdventurerListener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "getLoggedInAdventurer");

		JsonObjectPostRequest jsonObjectRequest = new JsonObjectPostRequest(
				context, ApiManager.BASE_URL, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							int requestResult = response.getInt("requestResult");
							JSONObject requestData = response.getJSONObject("requestData");
							int result = requestData.getInt("result");
							// Both the outer requestResult and the inner requestData.result must
							// equal REQUEST_RESULT_SUCCESS; either one failing takes the failure
							// branch without reading "data".
							if (requestResult == ApiManager.REQUEST_RESULT_SUCCESS
									&& result == ApiManager.REQUEST_RESULT_SUCCESS) {
								// Only the first element of the "data" array is used; an empty
								// array throws JSONException and lands in the catch below.
								JSONObject jsonObject = requestData
										.getJSONArray("data").getJSONObject(0);
								String fbId = jsonObject.optString("fbId", "");
								// Android's optString turns a JSON null into the text "null", so
								// that text is mapped back to empty; e.g. fbId null gives "" and
								// setHasUsedFacebook(false).
								if (fbId.equals("null"))
									fbId = "";
								String phoneVerificationCode = jsonObject.optString("phoneVerificationCode", "");
								
								String phoneNumber = jsonObject.optString("phoneNumber", "");
								if (phoneNumber.equals("null")) phoneNumber = "";
								String username = jsonObject.optString("username", "");
								Prefs prefs = Prefs.with(context);
								// The flags are derived from emptiness alone: any non-empty fbId
								// marks Facebook as used, and any non-empty phone number marks
								// contacts as saved.
								prefs.setHasUsedFacebook(fbId.length() > 0);
								prefs.setSavedContacts(phoneNumber.length() > 0);
								prefs.setUsername(username);
								prefs.setPhoneVerificationCode(phoneVerificationCode);
								onLoggedInAdventurerListener.onLoggedInAdventurerLoaded();
							} else {
								onLoggedInAdventurerListener.onLoggedInAdventurerLoadFailed();
							}
						} catch (JSONException e) {
							Lg.e("" + e);
							onLoggedInAdventurerListener
									.onLoggedInAdventurerLoadFailed();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						onLoggedInAdventurerListener
								.onLoggedInAdventurerLoadFailed();
					}
				});

		ApiManager.getInstance(context).addRequest(jsonObjectRequest,
				1);
	}

	/**
	 * Receives exactly one of the two calls per getLoggedInAdventurer request.
	 */
	public interface OnLoggedInAdventurerListener {
		void onLoggedInAdventurerLoaded();

		void onLoggedInAdventurerLoadFailed();
	}

	/**
	 * Submits a chosen username; on success the username echoed by the server, not the argument,
	 * is stored, and the phone verification code is passed on.
	 */
	public static void saveUsername(final Context context, final String username,
			final OnSignUpListener onSignUpListener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "saveUsername");
		params.put("username", username);

		JsonObjectPostRequest jsonObjectRequest = new JsonObjectPostRequest(
				context, ApiManager.BASE_URL, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							int requestResult = response
									.getInt("requestResult");
							JSONObject requestData = response
									.getJSONObject("requestData");
							int result =  requestData.getInt("result");
							// "message" is read before the success test, so a response without it
							// fails through the catch even when both result codes are success.
							String message = requestData.getString("message");
							if (requestResult == ApiManager.REQUEST_RESULT_SUCCESS
									&& result == ApiManager.REQUEST_RESULT_SUCCESS) {
								JSONObject jsonObject = requestData
										.getJSONArray("data").getJSONObject(0);
								String usernameResult = jsonObject.optString(
										"username", "");
								// Prefs hold the server's copy of the name; an absent "username"
								// key stores an empty string.
								Prefs.with(context).setUsername(usernameResult);
								// The single-argument optString yields an empty string when the
								// key is absent, so the listener never gets null from this line.
								String phoneVerificationCode = jsonObject.optString("phoneVerificationCode");
								onSignUpListener.onUsernameSaved(phoneVerificationCode);
							} else {
								// The server's own message is forwarded on failure; only parse and
								// transport errors use the fixed text.
								onSignUpListener
										.onUsernameSaveFailed(message);
							}
						} catch (JSONException e) {
							Lg.e("" + e);
							onSignUpListener
									.onUsernameSaveFailed("Saving username failed.");
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						onSignUpListener.onUsernameSaveFailed("Saving username failed.");
					}
				});

		ApiManager.getInstance(context).addRequest(jsonObjectRequest,
				1);
	}

	/**
	 * Shared by signUp and saveUsername: signUp calls only onSignedUp or onSignUpFailed, and
	 * saveUsername only onUsernameSaved or onUsernameSaveFailed.
	 */
	public interface OnSignUpListener {
		void onSignedUp(String phoneVerificationCode);

		void onSignUpFailed(String message);

		void onUsernameSaved(String phoneVerificationCode);

		void onUsernameSaveFailed(String message);
	}
	
	/**
	 * Uploads the image at avatarPath as the user's picture on a new background thread; nothing
	 * reports back, and every failure is only logged.
	 */
	public static void savePicture(final Context context, final String avatarPath) {
	      new Thread() {
	          public void run() {
	        	  
	        	  // avatarPath must be a URI string that the content resolver can open.
	        	  Uri avatarUri = Uri.parse(avatarPath);
	    			
	    			Bitmap avatarBitmap = null;
	    			try {
	    				avatarBitmap = MediaStore.Images.Media.getBitmap(
	    						context.getContentResolver(), avatarUri);
	    			} catch (IOException e) {
	    				Lg.e("" + e);
	    			}
	    			// extractThumbnail scales and center-crops to exactly 200 by 200 pixels, so
	    			// the upload size does not depend on the source image.
	    			avatarBitmap = ThumbnailUtils.extractThumbnail(avatarBitmap, 200, 200);
	    			// nothing to upload if the picture could not be loaded
	    			if (avatarBitmap == null) {
	    				return;
	    			}
	    			
	    			ByteArrayOutputStream bao = new ByteArrayOutputStream();
	    			// The thumbnail is encoded as JPEG at quality 100 into memory, and those bytes
	    			// become the file part below.
	    			avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);
	    			byte[] byteArray = bao.toByteArray();
	    			try {
	    				bao.close();
	    			} catch (IOException e) {
	    				Lg.e("" + e);
	    			}
	    			
	    			HttpPost req = new HttpPost(ApiManager.BASE_URL);

	    		    MultipartEntityBuilder reqEntity   = MultipartEntityBuilder.create();
	    		    reqEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
	    		    reqEntity.addTextBody("f", "savePicture");
	    		    // The auth token comes from Prefs, where parseMyInfo stores it, so a login or
	    		    // sign-up must have completed first.
	    		    reqEntity.addTextBody("authToken", Prefs.with(context).getAuthToken());
	    		    reqEntity.addTextBody("timezone", -3 + "");
	    		    // The timestamp suffix gives each uploaded part a distinct file name.
	    		    ByteArrayBody byteArrayBody = new ByteArrayBody(byteArray, "image/jpeg", "image" + System.currentTimeMillis());
	    		    reqEntity.addPart("picture", byteArrayBody);
	    		              
	    		    try {
	    		        // A new DefaultHttpClient is made for each upload and its connection
	    		        // manager is shut down once execute returns.
	    		        req.setEntity(reqEntity.build());
	    		        DefaultHttpClient    httpclient   = new DefaultHttpClient();

	    		    httpclient.execute(req);
	    		    httpclient.getConnectionManager().shutdown();
	    		    } catch (IOException e) {
	    				// Network failures are logged and dropped; the caller cannot learn whether
	    				// the upload succeeded.
	    				Lg.d(""+e);
	    			}
	          }
	      }.start();
    }
	
	/**
	 * Asks the server to check the sign-up fields before the account is created; nothing is stored
	 * locally, and the listener gets either success or a message.
	 */
	public static void verifyAccountInfo(final Context context, String email, 
			String password, String firstName, String lastName, 
			final OnVerifyAccountListener onVerifyAccountListener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "verifyAccountInfo");
		params.put("email", email);
		params.put("password", password);
		params.put("firstName", firstName);
		params.put("lastName", lastName);

		JsonObjectPostRequest jsonObjectRequest = new JsonObjectPostRequest(
				context, ApiManager.BASE_URL, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							int requestResult = response.getInt("requestResult");
							JSONObject requestData = response.getJSONObject("requestData");
							int result = requestData.getInt("result");
							// As in saveUsername, "message" must be present in every response or
							// the request is reported as failed.
							String message = requestData.getString("message");
							if (requestResult == ApiManager.REQUEST_RESULT_SUCCESS
									&& result == ApiManager.REQUEST_RESULT_SUCCESS) {
								onVerifyAccountListener.onVerifiedAccount();
							} else {
								onVerifyAccountListener
										.onVerifyAccountFailed(message);
							}
						} catch (JSONException e) {
							Lg.e("" + e);
							onVerifyAccountListener.onVerifyAccountFailed("Sign up failed.");
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						onVerifyAccountListener.onVerifyAccountFailed("Sign up failed.");
					}
				});

		ApiManager.getInstance(context).addRequest(jsonObjectRequest,
				1);
	}

	/**
	 * Creates the account and, on success, stores the returned profile through parseMyInfo and
	 * hands its phone verification code to the listener.
	 */
	public static void signUp(final Context context, String username, String email, 
			String password, String firstName, String lastName, String fbId, 
			List<String> friendFbIds, final OnSignUpListener onSignUpListener) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("f", "signUp");
		params.put("email", email);
		params.put("password", password);
		params.put("firstName", firstName);
		params.put("lastName", lastName);
		// A null fbId is sent as "0" so the "fbid" parameter is always present.
		if (fbId != null)
			params.put("fbid", fbId);
		else 
			params.put("fbid", "0");
		params.put("username", username);
		// The friends' ids are flattened into one string parameter by
		// GeneralUtils.getStringsCommaList.
		params.put("friendsFbids",
				GeneralUtils.getStringsCommaList(friendFbIds));

		JsonObjectPostRequest jsonObjectRequest = new JsonObjectPostRequest(
				context, ApiManager.BASE_URL, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
                        // Logs only the parameter names, not their values.
                        Lg.d(String.valueOf(params.keySet()));
						try {
							int requestResult = response.getInt("requestResult");
							JSONObject requestData = response.getJSONObject("requestData");
							int result =  requestData.getInt("result");
							String message = requestData.getString("message");
							if (requestResult == ApiManager.REQUEST_RESULT_SUCCESS
									&& result == ApiManager.REQUEST_RESULT_SUCCESS) {
								// parseMyInfo runs only after both result codes pass; if its
								// required fields are missing, the resulting JSONException reports
								// sign-up failure.
								String phoneVerificationCode = parseMyInfo(context, response);
								onSignUpListener.onSignedUp(phoneVerificationCode);
							} else {
								onSignUpListener.onSignUpFailed(message);
							}
						} catch (JSONException e) {
							onSignUpListener.onSignUpFailed("Sign up failed.");
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						onSignUpListener.onSignUpFailed("Sign up failed.");
					}
				});

		ApiManager.getInstance(context).addRequest(jsonObjectRequest,
				1);
	}

	/**
	 * Links a Facebook id to the account, sends the friends' ids, and refreshes the stored profile
	 * from the reply.
	 */
	public static void saveFbIdAddFriends(final Context context,
			String fbId, List<String> friendFbIds, final OnSaveFbIdAddFriendsListener onSaveFbIdAddFriendsListener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "saveFbidAndAddFriends");
		params.put("fbid", fbId);
		params.put("friendsFbids",
				GeneralUtils.getStringsCommaList(friendFbIds));

		JsonObjectPostRequest jsonObjectRequest = new JsonObjectPostRequest(
				context, ApiManager.BASE_URL, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// No result code is checked here: success means parseMyInfo read every
							// required field, and any missing field is reported as failure.
							parseMyInfo(context, response);
							onSaveFbIdAddFriendsListener.onSavedFbIds();
						} catch (JSONException e) {
							Lg.e("" + e);
							onSaveFbIdAddFriendsListener.onSaveFbIdsFailed();
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						onSaveFbIdAddFriendsListener.onSaveFbIdsFailed();
					}
				});

		ApiManager.getInstance(context).addRequest(jsonObjectRequest,
				0);
	}
	
	public interface OnSaveFbIdAddFriendsListener {
		void onSavedFbIds();
		void onSaveFbIdsFailed();
	}

	/**
	 * Logs in with email and password; as in saveFbIdAddFriends, success is judged only by
	 * parseMyInfo parsing the reply without error.
	 */
	public static void login(final Context context, String email, String password, 
			final OnLoginListener onLoginListener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "login");
		params.put("email", email);
		params.put("password", password);

		JsonObjectPostRequest jsonObjectRequest = new JsonObjectPostRequest(context, ApiManager.BASE_URL, 
				params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
                            parseMyInfo(context, response);
							onLoginListener.onLoggedIn();
						} catch (JSONException e) {
							onLoginListener.onLogInFailed();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						onLoginListener.onLogInFailed();
					}
				});

		ApiManager.getInstance(context).addRequest(jsonObjectRequest, 1);
	}
	
	/**
	 * Receives exactly one of the two calls per login request.
	 */
	public interface OnLoginListener {
		void onLoggedIn();
		void onLogInFailed();
	}
	
	/**
	 * Stores the profile from the first element of requestData.data into Prefs and returns its
	 * phone verification code, or an empty string if that key is absent.
	 */
	public static String parseMyInfo(Context context, JSONObject response) throws JSONException {
		JSONObject jsonObject = response.getJSONObject("requestData").getJSONArray("data").getJSONObject(0);
		// getString makes id, firstName, lastName, picture and authToken mandatory; a missing one
		// throws before any pref is written.
		String userId = jsonObject.getString("id");
		String firstName = jsonObject.getString("firstName");
		String lastName = jsonObject.getString("lastName");
		String avatarUrl = jsonObject.getString("picture");
		String authToken = jsonObject.getString("authToken");

		String phoneVerificationCode = jsonObject
				.optString("phoneVerificationCode");

		Prefs prefs = Prefs.with(context);
		prefs.setUserId(userId);
		prefs.setFirstName(firstName);
		prefs.setLastName(lastName);
		prefs.setAvatarUrl(avatarUrl);
		prefs.setAuthToken(authToken);
		// This reads the lowercase "fbid" key, and any non-empty value, including the text "null",
		// marks Facebook as used.
		String fbId = jsonObject.optString("fbid", "");
		Prefs.with(context).setHasUsedFacebook(fbId.length() != 0);
		String username = jsonObject.optString("username", "");
		Prefs.with(context).setUsername(username);
        Lg.d("parseMyInfo " + fbId + " " + username);
		return phoneVerificationCode;
	}

    /**
     * Reports app version "1" to the server as fire-and-forget; both listeners are empty, so the
     * outcome is ignored.
     */
    public static void setAppVersion(final Context context) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("f", "setAppVersion");
        params.put("appVersion", "1");
        JsonObjectPostRequest jsonObjectRequest = new JsonObjectPostRequest(context, ApiManager.BASE_URL,
                params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        ApiManager.getInstance(context).addRequest(jsonObjectRequest, 0);
    }
	
	/**
	 * Receives exactly one of the two calls per verifyAccountInfo request.
	 */
	public interface OnVerifyAccountListener {
		void onVerifiedAccount();
		void onVerifyAccountFailed(String message);
	}
	
}
