/* Stand-in for the ad network SDK (outside code, not rebuilt): only the members this project calls. */
package com.google.ads;

public interface AdListener {
    /** An ad arrived. */
    void a();

    /** Loading failed. */
    void b();

    void c();

    void d();

    void e();
}
