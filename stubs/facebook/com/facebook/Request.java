/*
 * Stand-in of the Facebook SDK's Graph requests (see Session): answers "me" and "my friends" from the
 * signed-in account of the setting, delivered on the main thread as the SDK's async requests are.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users);
    }

    public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(session.isOpened() ? new GraphUser(session.getAccount()) : null);
            }
        });
    }

    public static void executeMyFriendsRequestAsync(final Session session, final GraphUserListCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<GraphUser> friends = null;
                if (session.isOpened()) {
                    friends = new ArrayList<GraphUser>();
                    JSONArray ids = session.getAccount().optJSONArray("friends");
                    for (int i = 0; ids != null && i < ids.length(); i++) {
                        friends.add(new GraphUser(ids.optString(i)));
                    }
                }
                callback.onCompleted(friends);
            }
        });
    }
}
