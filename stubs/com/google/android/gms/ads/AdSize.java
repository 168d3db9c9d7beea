// Stand-in for the Google Mobile Ads (Play Services) class com.google.android.gms.ads.AdSize.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
