/*
 * Stores an ad request and a flag, and marks test mode when there is no context or the request
 * reports the device as a test device.
 */
package com.google.ads.a;

import android.content.Context;

import com.google.ads.AdRequest;

public final class a_2 {
    private AdRequest a;
    private boolean c;
    private boolean b;

    public a_2(AdRequest request, Context context, boolean flag) {
        this.a = request;
        this.c = flag;
        if (context == null) {
            this.b = true;
        } else {
            this.b = request.isTestDevice(context);
        }
    }
}
