/*
 * Stand-in for Google Mobile Ads (not served here; an ad service): every ad loads at once, as a
 * plain placeholder of the asked size, and reports so on the main thread.
 * No ad fails here, so this error is never made by the stand-in.
 */
package com.google.android.gms.ads;

public class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
