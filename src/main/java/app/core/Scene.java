package app.core;

import android.view.MotionEvent;

/**
 * Scene callbacks. setBanner receives the ad banner as the s1mOn scene type, not as this interface.
 */
public interface Scene
{
    public abstract void setBanner(s1mOn.app.scene.Scene banner);

    public abstract void onAttach();

    public abstract void onShow();
    public abstract void onHide();

    public abstract void onResume();
    public abstract void onPause();

    public abstract void onReset();

    public abstract long getDuration();
    public abstract void onDestroy();

    public abstract void onFinish();

    public abstract boolean onTouch(final MotionEvent event);
    public abstract boolean onTouchUp(final MotionEvent event);

    public abstract boolean onKeyDown(final int keyCode);

    public abstract boolean onKey(final int keyCode);

    public abstract void onUpdate();

    public abstract void draw(final android.graphics.Canvas canvas);
}
