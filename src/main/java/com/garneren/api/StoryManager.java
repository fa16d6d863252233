/*
 * Wraps the story backend calls. Each public method builds a form-param map with a function name,
 * queues a JsonObjectPostRequest through ApiManager and turns the reply into one listener
 * callback. Story creation, props, comments and prop removal judge the reply with isSuccess, while
 * the feed is split by the private parse methods, which rely on AdventureManager for the adventure
 * and adventurer objects. Loading a single story runs on top of the feed call rather than through
 * a request of its own.
 */
package com.garneren.api;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garneren.model.Adventure;
import com.garneren.model.AdventureInvitation;
import com.garneren.model.Comment;
import com.garneren.model.Notification;
import com.garneren.model.Story;
import com.garneren.util.Lg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stories, the feed (data[0] stories, data[1] invitations, data[2] notifications), props and comments.
 */
public class StoryManager {
    /**
     * onStoryCreated is called only when isSuccess passes; a rejecting reply and a transport error
     * both end in onStoryCreateFailed.
     */
    public static interface OnStoryCreateListener {
        public void onStoryCreated();
        public void onStoryCreateFailed();
    }

    /**
     * getStoryFeed calls only the two feed methods and getStory only the two story methods, so a
     * caller of one can leave the other pair empty.
     */
    public static interface OnFeedListener {
        public void onFeedLoaded(List<Story> stories, ArrayList<AdventureInvitation> adventureInvitations, ArrayList<Notification> notifications);
        public void onFeedLoadFailed();
        public void onStoryLoaded(Story story);
        public void onStoryLoadFailed();
    }

    /**
     * Three success/failure pairs, one per action; the success methods receive the story id the
     * request was made for, so one listener can serve several stories at once.
     */
    public static interface OnPropsListener {
        public void onGaveProps(String storyId);
        public void onGivePropsFailed();
        public void onPropRemoved(String storyId);
        public void onPropRemoveFailed();
        public void onCommented(String storyId);
        public void onCommentFailed();
    }

    public static void createStory(final Context context, final String adventureId, final String text,
                                   final OnStoryCreateListener onStoryCreateListener) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put(ApiManager.PARAM_FUNCTION, ApiManager.FN_ADD_STORY);
        params.put(ApiManager.PARAM_ADVENTURE_ID, adventureId);
        params.put(ApiManager.PARAM_TEXT, text);

        JsonObjectPostRequest jsonObjectRequest = new JsonObjectPostRequest(context, ApiManager.BASE_URL, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (isSuccess(response)) {
                    onStoryCreateListener.onStoryCreated();
                } else {
                    onStoryCreateListener.onStoryCreateFailed();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onStoryCreateListener.onStoryCreateFailed();
            }
        });

        ApiManager.getInstance(context).addRequest(jsonObjectRequest, 0);
    }

    public static void getStoryFeed(final Context context, final OnFeedListener onFeedListener) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put(ApiManager.PARAM_FUNCTION, ApiManager.FN_GET_ADVENTURE_FEED);

        JsonObjectPostRequest jsonObjectRequest = new JsonObjectPostRequest(context, ApiManager.BASE_URL, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Fewer than three entries, or any element the parse methods cannot read,
                    // throws JSONException, so the listener gets onFeedLoadFailed and never a
                    // partial feed.
                    final JSONArray feedArray = response.getJSONObject(ApiManager.PARAM_REQUEST_DATA).getJSONArray(ApiManager.PARAM_DATA);
                    onFeedListener.onFeedLoaded(parseStories(feedArray.getJSONArray(0)),
                            parseInvitations(feedArray.getJSONArray(1)), parseNotifications(feedArray.getJSONArray(2)));
                } catch (JSONException e) {
                    Lg.e("" + e);
                    onFeedListener.onFeedLoadFailed();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onFeedListener.onFeedLoadFailed();
            }
        });

        ApiManager.getInstance(context).addRequest(jsonObjectRequest, 1);
    }

    /**
     * Reloads one story: the feed is fetched again and the story with the given id is picked out of it.
     */
    public static void getStory(final Context context, final OnFeedListener onFeedListener, final String storyId) {
        // The inner listener turns feed callbacks into story callbacks; its own story methods stay
        // empty because getStoryFeed never calls them.
        getStoryFeed(context, new OnFeedListener() {
            @Override
            public void onFeedLoaded(List<Story> stories, ArrayList<AdventureInvitation> adventureInvitations, ArrayList<Notification> notifications) {
                // The first story whose id equals storyId is delivered; with stories s1, s2, s3
                // and storyId s2, only s2 is passed on, and an empty feed or no match gives
                // onStoryLoadFailed.
                for (Story story : stories) {
                    if (story.getId().equals(storyId)) {
                        onFeedListener.onStoryLoaded(story);
                        return;
                    }
                }
                onFeedListener.onStoryLoadFailed();
            }

            @Override
            public void onFeedLoadFailed() {
                onFeedListener.onStoryLoadFailed();
            }

            @Override
            public void onStoryLoaded(Story story) {
            }

            @Override
            public void onStoryLoadFailed() {
            }
        });
    }

    /**
     * Props and comments share one backend function and differ only in the type id and the
     * optional text.
     */
    public static void giveProps(final Context context, final String storyId, final OnPropsListener onPropsListener) {
        addProp(context, storyId, ApiManager.PARAM_TYPE_PROPS, null, onPropsListener);
    }

    public static void addComment(final Context context, final String storyId, final String text, final OnPropsListener onPropsListener) {
        addProp(context, storyId, ApiManager.PARAM_TYPE_COMMENT, text, onPropsListener);
    }

    private static void addProp(final Context context, final String storyId, final String typeId, final String text,
                                final OnPropsListener onPropsListener) {
        // Worked out once so that both the response listener and the error listener pick the
        // comment pair or the props pair of callbacks.
        final boolean isComment = typeId.equals(ApiManager.PARAM_TYPE_COMMENT);
        final Map<String, String> params = new HashMap<String, String>();
        params.put(ApiManager.PARAM_FUNCTION, ApiManager.FN_ADD_PROP);
        params.put(ApiManager.PARAM_STORY_ID, storyId);
        params.put(ApiManager.PARAM_TYPE_ID, typeId);
        // Props pass a null text, so the text param is left out instead of being put in with a
        // null value.
        if (text != null) {
            params.put(ApiManager.PARAM_TEXT, text);
        }

        JsonObjectPostRequest jsonObjectRequest = new JsonObjectPostRequest(context, ApiManager.BASE_URL, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                final boolean success = isSuccess(response);
                // For example, a comment whose reply fails isSuccess calls onCommentFailed, while
                // a props request with a passing reply calls onGaveProps with the story id.
                if (isComment) {
                    if (success) {
                        onPropsListener.onCommented(storyId);
                    } else {
                        onPropsListener.onCommentFailed();
                    }
                } else if (success) {
                    onPropsListener.onGaveProps(storyId);
                } else {
                    onPropsListener.onGivePropsFailed();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isComment) {
                    onPropsListener.onCommentFailed();
                } else {
                    onPropsListener.onGivePropsFailed();
                }
            }
        });

        ApiManager.getInstance(context).addRequest(jsonObjectRequest, 0);
    }

    /**
     * propId names the prop to delete; storyId is sent along with it and handed back through
     * onPropRemoved.
     */
    public static void removeProp(final Context context, final String storyId, final String propId, final OnPropsListener onPropsListener) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put(ApiManager.PARAM_FUNCTION, ApiManager.FN_REMOVE_PROP);
        params.put(ApiManager.PARAM_STORY_ID, storyId);
        params.put(ApiManager.PARAM_PROP_ID, propId);

        JsonObjectPostRequest jsonObjectRequest = new JsonObjectPostRequest(context, ApiManager.BASE_URL, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (isSuccess(response)) {
                    onPropsListener.onPropRemoved(storyId);
                } else {
                    onPropsListener.onPropRemoveFailed();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onPropsListener.onPropRemoveFailed();
            }
        });

        ApiManager.getInstance(context).addRequest(jsonObjectRequest, 0);
    }

    /**
     * Passes only when the top-level result and the result inside the request-data object both
     * equal the success code; optJSONObject returns null instead of throwing, so a reply without
     * the data object fails the check rather than raising an exception.
     */
    private static boolean isSuccess(JSONObject response) {
        return response.optInt(ApiManager.PARAM_REQUEST_RESULT) == ApiManager.REQUEST_RESULT_SUCCESS
                && response.optJSONObject(ApiManager.PARAM_REQUEST_DATA) != null
                && response.optJSONObject(ApiManager.PARAM_REQUEST_DATA).optInt(ApiManager.PARAM_RESULT) == ApiManager.REQUEST_RESULT_SUCCESS;
    }

    /**
     * Turns each element into a Story and throws JSONException at the first element that lacks a
     * required field, so one malformed story fails the whole feed.
     */
    private static List<Story> parseStories(JSONArray storiesArray) throws JSONException {
        final List<Story> stories = new ArrayList<Story>();
        for (int i = 0; i < storiesArray.length(); i++) {
            final JSONObject storyObject = storiesArray.getJSONObject(i);
            // a story carries its id, title (name), author (adventurer) and companions the way an adventure does
            final Adventure adventure = AdventureManager.parseAdventure(storyObject);

            // The two lists run in parallel: index j of each holds the prop id and the giver's
            // adventurer id of the same support prop, so two props give two entries in each list.
            final List<String> supportPropIds = new ArrayList<String>();
            final List<String> supportPropGiverIds = new ArrayList<String>();
            final JSONArray supportArray = storyObject.getJSONArray(ApiManager.PARAM_SUPPORT_PROPS);
            for (int j = 0; j < supportArray.length(); j++) {
                final JSONObject propObject = supportArray.getJSONObject(j);
                supportPropIds.add(propObject.getString(ApiManager.PARAM_ID));
                supportPropGiverIds.add(propObject.getJSONObject(ApiManager.PARAM_ADVENTURER).getString(ApiManager.PARAM_ID));
            }

            // Each comment keeps the commenter's id, first and last name and picture along with
            // the comment text, and getString makes every one of them required.
            final List<Comment> comments = new ArrayList<Comment>();
            final JSONArray commentsArray = storyObject.getJSONArray(ApiManager.PARAM_COMMENT_PROPS);
            for (int j = 0; j < commentsArray.length(); j++) {
                final JSONObject commentObject = commentsArray.getJSONObject(j);
                final JSONObject commenter = commentObject.getJSONObject(ApiManager.PARAM_ADVENTURER);
                comments.add(new Comment(commenter.getString(ApiManager.PARAM_ID), commenter.getString(ApiManager.PARAM_FIRST_NAME),
                        commenter.getString(ApiManager.PARAM_LAST_NAME), commenter.getString(ApiManager.PARAM_PICTURE),
                        commentObject.getString(ApiManager.PARAM_TEXT)));
            }

            // Id, name, leader and participants come from the adventure parse of the same object,
            // while the story text is read from it directly.
            stories.add(new Story(adventure.getId(), adventure.getName(), storyObject.getString(ApiManager.PARAM_TEXT),
                    adventure.getLeader(), adventure.getParticipants(), comments, supportPropIds, supportPropGiverIds));
        }
        return stories;
    }

    /**
     * Each invitation pairs its own id with the inviting adventurer and the adventure, both parsed
     * by AdventureManager; all three are required.
     */
    private static ArrayList<AdventureInvitation> parseInvitations(JSONArray invitationsArray) throws JSONException {
        final ArrayList<AdventureInvitation> invitations = new ArrayList<AdventureInvitation>();
        for (int i = 0; i < invitationsArray.length(); i++) {
            final JSONObject invitationObject = invitationsArray.getJSONObject(i);
            invitations.add(new AdventureInvitation(invitationObject.getString(ApiManager.PARAM_ID),
                    AdventureManager.parseAdventurer(invitationObject.getJSONObject(ApiManager.PARAM_SOURCE_ADVENTURER)),
                    AdventureManager.parseAdventure(invitationObject.getJSONObject(ApiManager.PARAM_ADVENTURE))));
        }
        return invitations;
    }

    /**
     * Unlike the adventure, the notification's id, type id and source adventurer are required, and
     * getInt throws when the type id cannot be read as a number.
     */
    private static ArrayList<Notification> parseNotifications(JSONArray notificationsArray) throws JSONException {
        final ArrayList<Notification> notifications = new ArrayList<Notification>();
        for (int i = 0; i < notificationsArray.length(); i++) {
            final JSONObject notificationObject = notificationsArray.getJSONObject(i);
            // a "friend joined" notification has no adventure
            final JSONObject adventureObject = notificationObject.optJSONObject(ApiManager.PARAM_ADVENTURE);
            // The adventure is passed as null when it is absent, so a Notification can hold no
            // adventure.
            notifications.add(new Notification(notificationObject.getString(ApiManager.PARAM_ID),
                    notificationObject.getInt(ApiManager.PARAM_TYPE_ID),
                    AdventureManager.parseAdventurer(notificationObject.getJSONObject(ApiManager.PARAM_SOURCE_ADVENTURER)),
                    adventureObject == null ? null : AdventureManager.parseAdventure(adventureObject)));
        }
        return notifications;
    }
}
