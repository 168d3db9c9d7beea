// Stand-in for the Facebook Android SDK 3.x class com.facebook.AccessTokenSource.
package com.facebook;

public enum AccessTokenSource {
    FACEBOOK_APPLICATION_NATIVE
}
