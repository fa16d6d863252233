/*
 * Requests the example titles from the backend and reports them through a listener. A single
 * failure callback covers both transport errors and replies that lack the expected shape.
 */
package com.garneren.api;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garneren.util.Lg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the example adventure titles shown when the user has no adventures yet.
 */
public class ShareManager {
    /**
     * Each getExamples call ends in one of these two methods.
     */
    public static interface OnExamplesListener {
        public void onExamplesLoaded(List<String> examples);
        public void onExamplesLoadFailed();
    }

    public static void getExamples(final Context context, final OnExamplesListener onExamplesListener) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put(ApiManager.PARAM_FUNCTION, ApiManager.FN_GET_EXAMPLES);

        JsonObjectPostRequest jsonObjectRequest = new JsonObjectPostRequest(context, ApiManager.BASE_URL, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing object or array throws JSONException, which leads to
                    // onExamplesLoadFailed rather than a partial list; an array of three titles
                    // yields a list of those three in the same order.
                    final JSONArray examplesArray = response.getJSONObject(ApiManager.PARAM_REQUEST_DATA).getJSONArray(ApiManager.PARAM_DATA);
                    final List<String> examples = new ArrayList<String>();
                    for (int i = 0; i < examplesArray.length(); i++) {
                        examples.add(examplesArray.getString(i));
                    }
                    onExamplesListener.onExamplesLoaded(examples);
                } catch (JSONException e) {
                    Lg.e("" + e);
                    onExamplesListener.onExamplesLoadFailed();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onExamplesListener.onExamplesLoadFailed();
            }
        });

        ApiManager.getInstance(context).addRequest(jsonObjectRequest, 1);
    }
}
