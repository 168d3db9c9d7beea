// Stand-in for the Facebook Android SDK 3.x class com.facebook.AccessToken: a token string, its
// expiry and its permissions, kept on this machine.
package com.facebook;

import java.util.Date;
import java.util.List;

public class AccessToken {
    final String m_token;
    final Date m_expires;
    final List<String> m_permissions;

    private AccessToken(String token, Date expires, List<String> permissions) {
        m_token = token;
        m_expires = expires;
        m_permissions = permissions;
    }

    public static AccessToken createFromExistingAccessToken(String token, Date expirationTime,
            Date lastRefreshTime, AccessTokenSource source, List<String> permissions) {
        return new AccessToken(token, expirationTime, permissions);
    }
}
