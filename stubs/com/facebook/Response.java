// Stand-in for the Facebook Android SDK 3.x class com.facebook.Response: the empty answer that
// comes with a local request's result.
package com.facebook;

public class Response {
    Response() {
    }
}
