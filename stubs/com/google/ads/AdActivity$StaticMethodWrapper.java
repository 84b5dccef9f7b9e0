/* Stand-in for the ad network SDK (outside code, not rebuilt): only the members this project calls. */
package com.google.ads;

public class AdActivity$StaticMethodWrapper {
    /** Would open the ad's activity; the stand-in opens nothing. */
    public static void a(com.google.ads.internal.d adInternal, com.google.ads.internal.e data) {
    }
}
