/* Stand-in for the ad network SDK (outside code, not rebuilt): only the members this project calls. */
package com.google.ads;

public interface AdListener {
    /** An ad arrived. */
    void onReceiveAd();

    /** Loading failed. */
    void onFailedToReceiveAd();

    void onPresentScreen();

    void onDismissScreen();

    void onLeaveApplication();
}
