/*
 * Batches changes to a view into bit flags and applies them later in run on the given Handler: 1
 * for visibility, 2 for a layout step, 4 for the scroll position and 8 for one slide frame. A run
 * is posted only when no flags are pending, so several requests made before it fires are handled
 * in a single run. update smooths frameDelay from the reported frame time, and slides use it to
 * last about one second. Subclasses apply each change through the abstract callbacks, and their
 * isReady answer holds slides back until it turns true.
 */
package ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;

import s1mOn.app.scene.Scene;

public abstract class AnimatedViewBase implements Runnable, Scene {
    /**
     * Step number passed to applyStep when flag 2 is handled.
     */
    private int pendingStep;
    /**
     * While this is nonzero a run is already posted, so new flags are only OR-ed in.
     */
    private int dirtyFlags = 0;
    /**
     * Smoothed frame time in milliseconds; update, slide and slideTo keep it at 10 or more.
     */
    private long frameDelay = 20;
    /**
     * Base offset that is added to every position, including slide frames.
     */
    private int scrollX = 0;
    private int scrollY = 0;
    /**
     * Current slide offset, moved by velocityX and velocityY on each run until stepsLeft reaches
     * zero.
     */
    private float valueX = 0.0f;
    private float valueY = 0.0f;
    private float velocityX = 0.0f;
    private float velocityY = 0.0f;
    private int stepsLeft = 0;
    /**
     * When this is set, the view is hidden as soon as a slide finishes.
     */
    private boolean finishPending = false;
    protected Activity activity;
    protected ViewGroup container;
    private Handler handler;
    private boolean visible;

    protected abstract void applyPosition(int x, int y);

    protected abstract void applyStep(int step);

    protected abstract void applyVisibility(boolean visible);

    protected abstract boolean isReady();

    protected AnimatedViewBase(Activity activity, ViewGroup container, Handler handler) {
        this.activity = activity;
        this.container = container;
        this.handler = handler;
        this.visible = false;
    }

    private void scheduleUpdate(int flags) {
        if (this.dirtyFlags == 0) {
            long delay = this.frameDelay;
            // While not ready, runs are posted three times as far apart. Example: 20 ms becomes 60
            // ms.
            if (!isReady()) {
                delay *= 3;
            }
            this.handler.postDelayed(this, delay);
        }
        this.dirtyFlags |= flags;
    }

    @Override // s1mOn.app.scene.Scene
    public final void update(long elapsed) {
        // Moving average that keeps 3/4 of the old value. Example: frameDelay 20 and elapsed 40
        // give (60 + 40) >> 2 = 25.
        this.frameDelay = ((this.frameDelay * 3) + elapsed) >> 2;
        if (this.frameDelay < 10) {
            this.frameDelay = 10L;
        }
    }

    @Override // s1mOn.app.scene.Scene
    public final void scrollToY(int y) {
        // Cancels any running slide and any pending hide before moving to the new scroll position.
        stopSlide();
        this.scrollX = 0;
        this.scrollY = y;
        scheduleUpdate(4);
    }

    @Override // s1mOn.app.scene.Scene
    public final void slide(int from, int to) {
        if (this.frameDelay < 10) {
            this.frameDelay = 10L;
        }
        // This gives about one second's worth of frames. Example: frameDelay 25 gives 40 steps.
        // The floor of 10 caps it at 100, and the check below keeps at least one step when
        // frameDelay is over 1000.
        this.stepsLeft = (int) (1000 / this.frameDelay);
        if (this.stepsLeft <= 0) {
            this.stepsLeft = 1;
        }
        this.valueX = from;
        this.valueY = 0.0f;
        // Slides X from from to to and Y back to zero in equal increments per run.
        this.velocityX = (to - this.valueX) / this.stepsLeft;
        this.velocityY = (0.0f - this.valueY) / this.stepsLeft;
        scheduleUpdate(8);
    }

    @Override // s1mOn.app.scene.Scene
    public final void setVisible(boolean visible) {
        this.visible = visible;
        scheduleUpdate(1);
    }

    @Override // s1mOn.app.scene.Scene
    public final void slideTo(int x) {
        if (this.frameDelay < 10) {
            this.frameDelay = 10L;
        }
        this.stepsLeft = (int) (1000 / this.frameDelay);
        if (this.stepsLeft <= 0) {
            this.stepsLeft = 1;
        }
        // Starts from the current valueX, so a running slide can be turned toward a new target.
        // Example: at 100 with 40 steps, slideTo(0) moves by -2.5 each run.
        this.velocityX = (x - this.valueX) / this.stepsLeft;
        this.velocityY = (0.0f - this.valueY) / this.stepsLeft;
        scheduleUpdate(8);
    }

    @Override // s1mOn.app.scene.Scene
    public final void dockAtBottom() {
        // The step is stored first, so the posted run passes it to applyStep.
        this.pendingStep = 1;
        scheduleUpdate(2);
    }

    @Override // s1mOn.app.scene.Scene
    public final void stopSlide() {
        this.valueX = 0.0f;
        this.valueY = 0.0f;
        this.velocityX = 0.0f;
        this.velocityY = 0.0f;
        this.stepsLeft = 0;
        this.finishPending = false;
        scheduleUpdate(4);
    }

    @Override // s1mOn.app.scene.Scene
    public final void hideAfterSlide() {
        // Only marks the hide; it happens in run when a slide reaches zero steps, so without an
        // active slide nothing is hidden.
        this.finishPending = true;
    }

    @Override // s1mOn.app.scene.Scene
    public final int getX() {
        return getBaseX() + this.scrollX;
    }

    public void run() {
        // Flags are cleared before applying, so any scheduleUpdate called from the callbacks below
        // posts a new run instead of being lost.
        int todo = this.dirtyFlags;
        this.dirtyFlags = 0;
        if ((todo & 1) != 0) {
            applyVisibility(this.visible);
        }
        if ((todo & 2) != 0) {
            applyStep(this.pendingStep);
        }
        if ((todo & 4) != 0) {
            applyPosition(this.scrollX, this.scrollY);
        }
        if ((todo & 8) != 0) {
            // While not ready, the frame reapplies the same position without advancing and
            // reposts, so the slide waits for content.
            if (this.stepsLeft > 0 && isReady()) {
                this.valueX += this.velocityX;
                this.valueY += this.velocityY;
                this.stepsLeft--;
            }
            // Adding 0.01 toward the sign before truncating absorbs float error. Example: 2.9999
            // becomes 3 instead of 2.
            applyPosition(this.scrollX + ((int) (this.valueX + (this.valueX > 0.0f ? 0.01f : -0.01f))), this.scrollY + ((int) (this.valueY + (this.valueY > 0.0f ? 0.01f : -0.01f))));
            if (this.stepsLeft > 0) {
                scheduleUpdate(8);
            } else if (this.finishPending) {
                this.finishPending = false;
                // Flags were cleared at the start of run, so this posts a new run that hides the
                // view.
                setVisible(false);
            }
        }
    }
}
