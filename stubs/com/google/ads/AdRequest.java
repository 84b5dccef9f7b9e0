/* Stand-in for the ad network SDK (outside code, not rebuilt): only the members this project calls. */
package com.google.ads;

import android.content.Context;

public class AdRequest {
    /** Whether the request is for a test device; the stand-in serves no ads, so always false. */
    public boolean isTestDevice(Context context) {
        return false;
    }
}
