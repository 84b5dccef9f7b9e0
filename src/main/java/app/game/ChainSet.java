/*
 * Keeps a pool of 30 card sprites cut from one shared sheet and runs one of two effects. In mode
 * 1, initialize makes the first 7 links children and scatters them over the parent; each advance
 * drifts them down with a tilt-based sway and re-enters any that fall off the bottom with a new
 * random card, flip and spin. In mode 2, setCapacity resets the pool to count active links, which
 * moveCard sends from point to point while advance only updates them. nextChild limits traversal
 * to the active links, and in mode 0 advance hides the group.
 */
package app.game;

import app.core.AppBase;
import app.core.ResourceValue;
import app.random.SeededRandom;
import s1mOn.graphics.Group;
import s1mOn.graphics.Node;
import s1mOn.debug.Log;

public final class ChainSet extends Group {
    private ResourceValue cardSheet;
    ChainLink[] links;

    /**
     * 0 idle, 1 falling effect, 2 moved cards; advance branches on it.
     */
    private int mode = 0;
    /**
     * Number of links, from index 0, that advance updates, nextChild returns and moveCard accepts.
     */
    private int activeCount = 0;
    private float cardHeight = 40;
    /**
     * Fraction of the vertical span a link falls per second in mode 1.
     */
    private float damping = 0.25f;
    /**
     * Bounds of the mode 1 area, set by initialize; they reach past the parent on every side so
     * links enter and leave out of view.
     */
    private float anchorX;
    private float anchorY;
    private float targetX;
    private float targetY;
    private int layer = 1;

    private final int capacity;
    private final String name;
    private final SeededRandom random;

    private ChainSet() {
        this.capacity = 0;
        this.name = null;
        this.random = null;
    }

    public ChainSet(String assetName, SeededRandom rng, float cardHeight) {
        this.capacity = 30;
        this.name = assetName;
        this.random = rng;
        this.links = new ChainLink[this.capacity];
        this.cardHeight = cardHeight;

        AppBase app = AppBase.getInstance();
        // The sheet is cached before loading, and every link shares the one ResourceValue.
        app.getResourceManager().cacheDrawable(this.name);
        this.cardSheet = app.getResourceManager().loadDrawable(this.name);

        this.initChildren(this.capacity);

        for (int i = 0; i < this.capacity; ++i) {
            ChainLink link = new ChainLink(this.cardSheet);
            link.showCard(0);
            link.setCentered();
            // Links start hidden; initialize or moveCard shows them.
            link.setVisible(false);
            link.setLayer(this.layer);
            this.links[i] = link;
        }
    }

    private void refreshAll() {
        for (int i = 0; i < this.capacity; ++i) {
            ChainLink link = this.getLink(i);
            if (link != null) {
                // Each link is reset, which also drops its flips and fade, and is taken out of any
                // parent.
                link.reset();
                if (link.getParent() != null) {
                    link.detach();
                }
            }
        }
    }

    private void randomizeLink(ChainLink link) {
        // The 52 matches ChainLink's valid card range of 0 to 51.
        link.setCard(this.random.nextIndex(52));
        // Half the time a random partial X scale and X flip, otherwise Y. nextSkewed gives flip
        // speeds up to 0.35 and spin rates up to 90, of either sign.
        if (this.random.nextUnitFloat() > 0.5f) {
            link.setScaleX(this.random.nextUnitFloat());
            link.startFlipX(this.random.nextSkewed(0.35f));
        } else {
            link.setScaleY(this.random.nextUnitFloat());
            link.startFlipY(this.random.nextSkewed(0.35f));
        }
        link.setRotation(this.random.nextFloatBelow(179.0f));
        link.startSpin(this.random.nextSkewed(90.0f));
    }

    public final void moveCard(int index, int card, float startX, float startY, float endX, float endY,
            boolean fromBack, long duration) {
        // Indexes at or past activeCount are ignored, so call setCapacity(count) first.
        if (index >= this.activeCount || index < 0) {
            return;
        }
        ChainLink link = this.links[index];
        // Clears scale, rotation and any fade left from an earlier move before the new one is set
        // up.
        link.resetPose();
        link.setPosition(startX, startY);
        link.setVisible(true);
        link.setCentered();
        link.setCard(card);
        // fromBack true selects state 0, the card's own cell, and false selects -1, the back cell.
        if (fromBack) {
            link.setFaceState(0);
        } else {
            link.setFaceState(-1);
        }
        // cardHeight is divided by the link height, and results within 10% of 1 snap to 1. With
        // cardHeight 40, a 40-high link gets 1.0 and a 32-high link gets 1.25.
        float scale = this.cardHeight / link.getHeight();
        link.setScale(scale > 0.9F && scale < 1.1F ? 1.0F : scale);
        link.glideTo(endX, endY, duration);
        // 720000 / duration gives 720 for a 1000 ms move and 360 for 2000 ms. The fade amplitude
        // is 1.2 link heights, so drawAt gets up to 0.6 of a height at mid-move.
        link.startRotate(720000.0F / duration, 719.0F);
        link.startFade(duration, link.getHeight() * 1.2F);
    }

    // Links drift down the parent; one that falls below it re-enters at the top with a fresh random look.
    public final void advance(long elapsedMs) {
        if (!this.isVisible()) {
            return;
        }
        // Mode 0 only hides the group; later calls then return at the visibility check.
        if (this.mode == 0) {
            this.setVisible(false);
            this.mode = 0;
        }
        if (this.mode == 1) {
            if (this.parent == null) {
                return;
            }
            // Capping the step at 200 ms stops a long pause from throwing every link far in one
            // frame.
            if (elapsedMs > 200L) {
                elapsedMs = 200L;
            }
            for (int i = 0; i < this.activeCount; ++i) {
                ChainLink link = this.getLink(i);
                // Per-step fall: a span of 1000 with damping 0.25 over 16 ms gives 4 pixels. It
                // uses the bounds from initialize, so initialize must run before mode 1 advances.
                float downward = (this.targetY - this.anchorY) * this.damping * elapsedMs * 0.001F;
                float angleRadians = (float) Math.toRadians(link.getRotation());
                // tilt combines rotation with how far each scale is below 1, so a card at full
                // scale on both axes gets no tilt push. Link i falls (0.8 + 0.05 i) times downward
                // plus a tilt-squared term.
                float tilt = (float) Math.sin(angleRadians) * (1.0F - link.getScaleX())
                        - (float) Math.cos(angleRadians) * (1.0F - link.getScaleY());
                float adjustmentX = 2.0F * tilt * downward;
                float adjustmentY = (i * 0.05F + 0.8F) * downward + tilt * (0.45F * tilt) * downward;

                float deltaX = link.getDeltaX();
                float deltaY = link.getDeltaY();
                // The link's own delta is clamped to within downward, and a clamped Y becomes 0.9
                // of it, before it is blended with the adjustment.
                if (deltaX < -downward) {
                    deltaX = -downward;
                }
                if (deltaY < -downward) {
                    deltaY = -downward * 0.9f;
                }
                if (deltaX > downward) {
                    deltaX = downward;
                }
                if (deltaY > downward) {
                    deltaY = downward * 0.9F;
                }
                float resolvedX = deltaX * 0.6f + adjustmentX * 0.2f + link.getX();
                float resolvedY = deltaY * 0.8f + adjustmentY * 0.2f + link.getY();
                // A link more than one height below the parent re-enters one height above the top,
                // at a random x within the bounds and with a new random look.
                if (resolvedY > this.parent.getHeight() + link.getHeight()) {
                    resolvedY = -link.getHeight();
                    resolvedX = this.anchorX + this.random.nextFloatBelow(this.targetX - this.anchorX);
                    this.randomizeLink(link);
                    link.setPosition(resolvedX, resolvedY - this.parent.getHeight() * 0.05f);
                }
                link.setPosition(resolvedX, resolvedY);
                link.update(elapsedMs);
            }
        } else if (this.mode == 2) {
            for (int i = 0; i < this.activeCount; ++i) {
                this.links[i].update(elapsedMs);
            }
        }
    }

    @Override
    public final Node nextChild() {
        Node child = null;
        // Skips null slots and stops at activeCount as well as childCount, so links past the
        // active range are never visited.
        while (child == null && this.childIndex < this.childCount && this.childIndex < this.activeCount) {
            child = (Node) this.children.get(this.childIndex++);
        }
        return child;
    }

    /**
     * count is not checked, and moveCard reads links[index] for any index below it, so count has
     * to stay within the 30 slots. All links are hidden, reset and detached.
     */
    public final void setCapacity(int count) {
        this.mode = 2;
        this.activeCount = count;
        this.deactivateAll();
        this.refreshAll();
    }

    @Override
    public final int getLayer() {
        return this.layer;
    }

    public final ChainLink getLink(int index) {
        return (index >= 0 && index < this.links.length) ? this.links[index] : null;
    }

    /**
     * A new visible link on the shared sheet, not kept in the pool.
     */
    public final ChainLink createLink() {
        ChainLink link = new ChainLink(this.cardSheet);
        link.showCard(0);
        link.setCentered();
        link.setVisible(true);
        return link;
    }

    public final ResourceValue getCardSheet() {
        return this.cardSheet;
    }

    public final void deactivateAll() {
        for (int i = 0; i < this.capacity; ++i) {
            ChainLink link = this.getLink(i);
            if (link != null) {
                link.setVisible(false);
            }
        }
    }

    public final void initialize() {
        this.mode = 1;
        this.activeCount = 7;
        this.refreshAll();
        for (int i = 0; i < this.activeCount; ++i) {
            this.addChild(this.links[i]);
            this.links[i].setLayer(this.layer);
        }
        this.deactivateAll();

        // Without a parent the links stay hidden children, Log.shutdown is called and the bounds
        // are left unset.
        if (this.parent == null) {
            Log.shutdown();
            return;
        }
        // Bounds reach 0.8 of a link size past the left and right edges and above the top, and 1.6
        // below the bottom. They are measured from link 0 before the scale below is applied.
        this.anchorX = this.getLink(0).getWidth() * -0.8F;
        this.anchorY = this.getLink(0).getHeight() * -0.8F;
        this.targetX = this.parent.getWidth() - this.anchorX;
        this.targetY = this.parent.getHeight() - this.anchorY * 2.0F;

        // Links are sized to 12% of the parent width: width 800 with link height 100 gives 0.96.
        float scale = 0.12f * this.parent.getWidth() / this.getLink(0).getHeight();
        for (int i = 0; i < this.activeCount; ++i) {
            ChainLink link = this.getLink(i);
            float layoutX = this.anchorX + this.random.nextFloatBelow(this.targetX - this.anchorX);
            float layoutY = this.anchorY +
                            this.random.nextFloatBelow(this.targetY - this.anchorY);
            link.setPosition(layoutX, layoutY -
                    this.parent.getHeight() * 0.05f);
            link.setPosition(layoutX, layoutY);
            link.setLayer(this.layer);
            link.setScale(scale);
            this.randomizeLink(link);
            link.setVisible(true);
        }
    }

    public final int getMode() {
        return this.mode;
    }
}
