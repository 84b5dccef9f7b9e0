/*
 * Shows a standard 320x50 dp ad banner inside the given container and lets the animation base
 * class drive it through the applyVisibility, applyStep and applyPosition callbacks. The banner
 * starts invisible and requests its first ad at once, and the listener callbacks count received
 * and failed ads. isReady turns true after the first received ad, which lets the base class
 * advance slides. The banner is placed by padding: a docking offset set by step 1 plus an extra
 * offset from scrolling or sliding.
 */
package ads.admob;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import ads.banner.AnimatedViewBase;
import s1mOn.debug.Log;

public final class AdMobBanner extends AnimatedViewBase implements AdListener {
    FrameLayout.LayoutParams layoutParams;
    /**
     * Counts ads received so far and is never reset, so once an ad arrives the banner stays ready
     * for good.
     */
    private int adsReceived = 0;
    private int adsFailed = 0;
    /**
     * Docking offset, set only by applyStep(1) and returned by getBaseX.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Offset last passed in by the base class; it is added to the docking offset to give the
     * padding.
     */
    private int extraX = 0;
    private int extraY = 0;
    /**
     * Scales the 320x50 dp banner size to pixels in getWidth and getHeight.
     */
    private float density = 1.0f;
    private AdView adView;

    private AdMobBanner() {
        super(null, null, null);
    }

    public AdMobBanner(Activity activity, ViewGroup container, Handler handler, String unitId, float density) {
        super(activity, container, handler);
        this.density = density;
        if (this.adView != null) {
            Log.error("AdMobAds: banner already initialised");
        } else {
            // Registering this object as listener is what keeps the counters and isReady up to
            // date.
            this.adView = new AdView(activity, AdSize.BANNER, unitId);
            this.adView.setAdListener(this);
            container.addView(this.adView);
        }
        // The first request goes out while the banner is still hidden, so an ad can be ready
        // before it is shown.
        loadAd();
        this.adView.setVisibility(View.INVISIBLE);
    }

    private void loadAd() {
        AdRequest request = new AdRequest();
        this.adView.loadAd(request);
    }

    private void applyLayout() {
        if (this.layoutParams == null) {
            int height = this.container.getMeasuredHeight();
            int width = this.container.getMeasuredWidth();
            // The params are built only on the first layout and are not updated if the container
            // changes size later. Example: a 480x800 container at density 1.5 gives a 480x75
            // banner and params of 960x875.
            this.layoutParams = new FrameLayout.LayoutParams(width + getWidth(), height + getHeight());
            this.adView.setLayoutParams(this.layoutParams);
        }
        // Padding moves the content rather than the view, so the oversized params keep it from
        // being clipped at the right and bottom edges.
        this.adView.setPadding(this.offsetX + this.extraX, this.offsetY + this.extraY, 0, 0);
        this.adView.setGravity(Gravity.TOP | Gravity.LEFT);
        this.adView.requestLayout();
    }

    @Override // com.google.ads.AdListener
    public final void onReceiveAd() {
        this.adsReceived++;
    }

    @Override // ads.banner.AnimatedViewBase
    protected final void applyStep(int step) {
        // Only step 1 changes anything; any other step just reapplies the current layout.
        switch (step) {
            case 1:
                // Centres the banner horizontally and puts it on the bottom edge. Example: a
                // 480x800 container with a 320x50 banner gives offsetX (480-320)>>1 = 80 and
                // offsetY 750.
                this.offsetX = (this.container.getMeasuredWidth() - getWidth()) >> 1;
                this.offsetY = this.container.getMeasuredHeight() - getHeight();
                break;
        }
        applyLayout();
    }

    @Override // ads.banner.AnimatedViewBase
    protected final void applyPosition(int x, int y) {
        this.extraX = x;
        this.extraY = y;
        applyLayout();
    }

    @Override // ads.banner.AnimatedViewBase
    protected final void applyVisibility(boolean visible) {
        if (visible) {
            // Each time the banner is shown it also requests a fresh ad.
            this.adView.setVisibility(View.VISIBLE);
            loadAd();
            return;
        }
        this.adView.setVisibility(View.INVISIBLE);
    }

    @Override // com.google.ads.AdListener
    public final void onFailedToReceiveAd() {
        this.adsFailed++;
    }

    @Override // com.google.ads.AdListener
    public final void onPresentScreen() {
    }

    @Override // com.google.ads.AdListener
    public final void onDismissScreen() {
    }

    @Override // com.google.ads.AdListener
    public final void onLeaveApplication() {
    }

    @Override // s1mOn.app.scene.Scene
    public final void dispose() {
        // The null check lets dispose run more than once, but any call that uses adView after
        // dispose has nothing to work on.
        if (this.adView != null) {
            this.adView.destroy();
            this.adView = null;
        }
    }

    @Override // s1mOn.app.scene.Scene
    public final void reloadAd() {
        loadAd();
    }

    @Override // ads.banner.AnimatedViewBase
    protected final boolean isReady() {
        return this.adsReceived > 0;
    }

    @Override // s1mOn.app.scene.Scene
    public final int getHeight() {
        // Adding 0.5 before the cast rounds to the nearest pixel. Example: density 1.33 gives 66.5
        // + 0.5 = 67.
        return (int) ((50.0f * this.density) + 0.5f);
    }

    @Override // s1mOn.app.scene.Scene
    public final int getWidth() {
        return (int) ((320.0f * this.density) + 0.5f);
    }

    @Override // s1mOn.app.scene.Scene
    public final int getBaseX() {
        return this.offsetX;
    }
}
