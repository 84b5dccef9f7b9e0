/*
 * Declares the callbacks a scene answers: lifecycle events from first start through resume, pause,
 * stop and destroy, the frame cycle of beginFrame, draw on a Canvas and endFrame with its frame
 * delay, and back, menu, touch, trackball and key input with boolean results for the input calls.
 */
package app.core;

import android.view.MotionEvent;

/**
 * Scene callbacks. setBanner receives the ad banner as the s1mOn scene type, not as this interface.
 */
public interface Scene
{
    public abstract void setBanner(s1mOn.app.scene.Scene banner);

    public abstract void onMenuKey();

    public abstract void onResume();
    public abstract void onPause();

    public abstract void onFirstStart();
    public abstract void endFrame();

    public abstract void onStop();

    public abstract long getFrameDelay();
    public abstract void onDestroy();

    public abstract void onBackPressed();

    public abstract boolean onTouch(final MotionEvent event);
    public abstract boolean onTrackball(final MotionEvent event);

    public abstract boolean onKeyUp(final int keyCode);

    public abstract boolean onKeyDown(final int keyCode);

    public abstract void beginFrame();

    public abstract void draw(final android.graphics.Canvas canvas);
}
