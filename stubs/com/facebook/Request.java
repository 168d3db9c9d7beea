// Stand-in for the Facebook Android SDK 3.x class com.facebook.Request: the /me request answers
// locally, on the main looper, with the session's own user (null when the session is not open).
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private Request() {
    }

    public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(session.isOpened() ? session.m_user : null, new Response());
            }
        });
    }
}
