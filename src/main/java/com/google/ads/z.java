/*
 * Handles an "open" message from an ad web view. It reads the action from key "a" and passes
 * AdActivity$StaticMethodWrapper.a a new com.google.ads.internal.e built from the chosen action
 * name and the whole parameter map.
 */
package com.google.ads;

import android.webkit.WebView;

import java.util.HashMap;

public class z implements o {
    private AdActivity$StaticMethodWrapper a;

    public z() {
        this(new AdActivity$StaticMethodWrapper());
    }

    private z(AdActivity$StaticMethodWrapper wrapper) {
        this.a = wrapper;
    }

    @Override // com.google.ads.o
    public final void a(com.google.ads.internal.d adInternal, HashMap paramsMap, WebView webView) {
        String action = (String) paramsMap.get("a");
        // Without an "a" entry the message is only logged and nothing is passed on.
        if (action == null) {
            com.google.ads.util.e.a("Could not get the action parameter for open GMSG.");
        } else if (action.equals("webapp")) {
            AdActivity$StaticMethodWrapper.a(adInternal, new com.google.ads.internal.e("webapp", paramsMap));
        } else if (action.equals("expand")) {
            AdActivity$StaticMethodWrapper.a(adInternal, new com.google.ads.internal.e("expand", paramsMap));
        } else {
            AdActivity$StaticMethodWrapper.a(adInternal, new com.google.ads.internal.e("intent", paramsMap));
        }
    }
}
