/* Stand-in for the ad network SDK (outside code, not rebuilt): only the members this project calls. */
package com.google.ads.internal;

import java.util.HashMap;

public class e {
    public e(String action, HashMap params) {
    }
}
