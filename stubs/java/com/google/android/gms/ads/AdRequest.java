// A stand-in for the mobile ads SDK's ad request (not the real SDK).
package com.google.android.gms.ads;

/**
 * A request for one ad.
 */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
