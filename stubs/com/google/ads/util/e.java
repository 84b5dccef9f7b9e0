/* Stand-in for the ad network SDK (outside code, not rebuilt): only the members this project calls. */
package com.google.ads.util;

public final class e {
    /** Logs a message. */
    public static void a(String message) {
        android.util.Log.d("Ads", message);
    }
}
