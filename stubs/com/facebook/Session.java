// Stand-in for the Facebook Android SDK 3.x class com.facebook.Session: a local sign-in without
// network. Opening moves the session through OPENING to OPENED on the main looper and tells its
// callbacks; the access token is made here, once per session. Requested publish permissions are
// granted (state OPENED_TOKEN_UPDATED), unless a test sets s_refusePublish: then none is added, as
// when the user refuses them. Closing sets CLOSED without calling back.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {
        StatusCallback m_callback;
        List<String> m_permissions;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            m_callback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            m_permissions = permissions;
            return this;
        }
    }

    public static final class NewPermissionsRequest {
        final List<String> m_permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            m_permissions = permissions;
        }

        public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
            m_permissions = permissions;
        }

        /**
         * The request code is dropped here; the Facebook SDK keeps it to match the login
         * activity's result.
         */
        public NewPermissionsRequest setRequestCode(int requestCode) {
            return this;
        }
    }

    private static Session s_active;
    /** A test setting: the user refuses requested publish permissions. */
    public static boolean s_refusePublish;

    private final List<StatusCallback> m_callbacks = new ArrayList<StatusCallback>();
    private final List<String> m_permissions = new ArrayList<String>();
    private SessionState m_state = SessionState.CREATED;
    private String m_token;
    private Date m_expires;
    final GraphUser m_user;

    public Session(Context context) {
        final String id = String.valueOf(new Random().nextInt(Integer.MAX_VALUE));
        m_user = new GraphUser() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getName() {
                return "User " + id;
            }
        };
    }

    public static Session getActiveSession() {
        return s_active;
    }

    public static void setActiveSession(Session session) {
        s_active = session;
    }

    /**
     * allowLoginUI is ignored here and the session always opens; the SDK returns null without
     * opening when the flag is false and no token is cached.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public static Session openActiveSessionWithAccessToken(Context context, AccessToken token,
            StatusCallback callback) {
        Session session = new Session(context);
        session.m_token = token.m_token;
        session.m_expires = token.m_expires;
        if (token.m_permissions != null) {
            session.m_permissions.addAll(token.m_permissions);
        }
        setActiveSession(session);
        session.open(callback);
        return session;
    }

    public final void openForRead(OpenRequest request) {
        if (request.m_permissions != null) {
            m_permissions.addAll(request.m_permissions);
        }
        open(request.m_callback);
    }

    private void open(StatusCallback callback) {
        if (callback != null) {
            addCallback(callback);
        }
        m_state = SessionState.OPENING;
        post(new Runnable() {
            @Override
            public void run() {
                if (m_state != SessionState.OPENING) {
                    return;
                }
                tell(SessionState.OPENING);
                if (m_token == null) {
                    m_token = UUID.randomUUID().toString().replace("-", "");
                }
                if (m_expires == null) {
                    m_expires = new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000);
                }
                m_state = SessionState.OPENED;
                tell(SessionState.OPENED);
            }
        });
    }

    /**
     * On a session that is not open, this returns quietly; the SDK throws
     * UnsupportedOperationException instead.
     */
    public final void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (!isOpened()) {
            return;
        }
        for (String permission : request.m_permissions) {
            if (!s_refusePublish && !m_permissions.contains(permission)) {
                m_permissions.add(permission);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                m_state = SessionState.OPENED_TOKEN_UPDATED;
                tell(m_state);
            }
        });
    }

    /** No login activity is ever started here, so no result belongs to the session. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public final void close() {
        m_state = SessionState.CLOSED;
    }

    public final void closeAndClearTokenInformation() {
        close();
        m_token = null;
        m_expires = null;
        m_permissions.clear();
    }

    public final SessionState getState() {
        return m_state;
    }

    public final boolean isOpened() {
        return m_state.isOpened();
    }

    public final boolean isClosed() {
        return m_state == SessionState.CLOSED || m_state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public final String getAccessToken() {
        return m_token;
    }

    public final Date getExpirationDate() {
        return m_expires;
    }

    public final List<String> getPermissions() {
        return new ArrayList<String>(m_permissions);
    }

    public final void addCallback(StatusCallback callback) {
        if (!m_callbacks.contains(callback)) {
            m_callbacks.add(callback);
        }
    }

    public final void removeCallback(StatusCallback callback) {
        m_callbacks.remove(callback);
    }

    private void tell(SessionState state) {
        for (StatusCallback callback : new ArrayList<StatusCallback>(m_callbacks)) {
            callback.call(this, state, null);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
