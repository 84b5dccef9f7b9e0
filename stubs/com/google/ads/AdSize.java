/* Stand-in for the ad network SDK (outside code, not rebuilt): only the members this project calls. */
package com.google.ads;

public final class AdSize {
    /** The standard banner. */
    public static final AdSize BANNER = new AdSize();
}
