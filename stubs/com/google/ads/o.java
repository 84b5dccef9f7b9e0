/* Stand-in for the ad network SDK (outside code, not rebuilt): only the members this project calls. */
package com.google.ads;

import android.webkit.WebView;

import java.util.HashMap;

public interface o {
    void a(com.google.ads.internal.d adInternal, HashMap paramsMap, WebView webView);
}
