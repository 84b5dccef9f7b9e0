/* Stand-in for the ad network SDK (outside code, not rebuilt): only the members this project calls. */
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

/** A plain, empty view group where the banner would show; a load request reports an arrived ad. */
public class AdView extends RelativeLayout {
    private AdListener listener;

    public AdView(Activity activity, AdSize size, String unitId) {
        super(activity);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Loads an ad: the stand-in has nothing to fetch and tells the listener one arrived. */
    public void loadAd(AdRequest request) {
        if (listener != null) {
            listener.onReceiveAd();
        }
    }

    /** Destroys the view. */
    public void destroy() {
        listener = null;
    }
}
