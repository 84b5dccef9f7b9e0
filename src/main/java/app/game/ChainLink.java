/*
 * Renders one card from a 14-by-4 sheet and animates it. update advances per-axis flip state held
 * in motionFlags and counts down a fade. draw paints the fade overlay, then the card, then in
 * state -4 a second overlay. A flip shrinks one scale axis to 0, swaps between the front
 * (faceState 0) and the back (-1) at the midpoint, and grows the axis back to 1. setFaceState and
 * applyCardFrame turn card and faceState into a cell, so the shown face changes through them.
 */
package app.game;

import app.core.ResourceValue;
import s1mOn.graphics.Renderer;
import s1mOn.widget.Sprite;

/**
 * A playing card. The sheet is a 14 by 4 grid of cells. card holds a card index from 0 to 51, and
 * faceState selects the front, back or special cells.
 */
public final class ChainLink extends Sprite {
    /**
     * Integer division: a sheet 1400 pixels wide gives cardWidth 100, and any leftover pixels fall
     * outside the grid.
     */
    public final int cardWidth;
    public final int cardHeight;

    private int card = 0;
    private int faceState = 0;
    /**
     * Per-axis flip speeds; startFlipX and startFlipY store them positive, and the shrinking half
     * of a flip uses them negated.
     */
    private float velocityX = 0;
    private float velocityY = 0;

    /**
     * fadeTimer counts down from fadeStart, and draw uses their ratio, scaled by fadeAmplitude, as
     * the value passed to drawAt.
     */
    private long fadeTimer = 0;
    private long fadeStart;
    private float fadeAmplitude;
    /**
     * Bits 1, 4, 16, 256 and 512 drive the Y axis, bits 2, 8, 32, 1024 and 2048 drive the X axis,
     * and 4096 marks the fade.
     */
    private int motionFlags;

    public ChainLink(ResourceValue resource) {
        super(2);
        super.setImage(resource);
        this.cardWidth = this.image.getIntrinsicWidth() / 14;
        this.cardHeight = this.image.getIntrinsicHeight() / 4;
        super.setCellSize(this.cardWidth, this.cardHeight);
    }

    /**
     * Only states 0 and -4 show the card's own cell; in any other state the card is stored and
     * appears when the face returns to 0 or -4.
     */
    private final void applyCardFrame() {
        if (this.faceState == 0 || this.faceState == -4) {
            // card + card/13 skips one cell in every 14. Card 13 maps to cell 14 and card 51 to
            // cell 54, which leaves cells 13, 27, 41 and 55 for setFaceState and the fade overlay.
            this.setFrame(this.card + this.card / 13);
        }
    }

    public final int getFaceState() {
        return this.faceState;
    }

    /**
     * Clears rotation, scale, flags and frameOrder, and every motionFlags bit including a running
     * fade.
     */
    public final void resetPose() {
        // Sets the Sprite pose fields directly, then calls updateSize so the size follows the
        // restored scale of 1.
        this.rotation = 0;
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        this.flags = 0;
        this.frameOrder = null;
        this.motionFlags = 0;
        this.updateSize();
    }

    @Override
    public final void setScale(float scale) {
        super.setScale(scale);
    }

    @Override
    public final void update(long elapsedMs) {
        super.update(elapsedMs);
        // 3114 masks the X bits and 789 the Y bits. When both axes have one set, the faster axis
        // wins and the other loses its bits, flags bit, speed and scale. With velocityX 0.3 and
        // velocityY -0.2 the Y side is cleared; a tie clears X.
        if ((this.motionFlags & 3114) != 0 && (this.motionFlags & 789) != 0) {
            float absX = this.velocityX > 0 ? this.velocityX : -this.velocityX;
            float absY = this.velocityY > 0 ? this.velocityY : -this.velocityY;
            if (absX > absY) {
                this.motionFlags &= -790;
                this.flags &= -65;
                this.velocityY = 0.0F;
                this.scaleY = 1.0f;
            } else {
                this.motionFlags &= -3115;
                this.flags &= -33;
                this.velocityX = 0.0F;
                this.scaleX = 1.0f;
            }
        }
        // Bits 1 and 4 settle the Y axis on the back (-1) or front (0) and grow scaleY to 1. This
        // waits until flags bit 64 is clear, and then the bit is dropped.
        if ((this.motionFlags & 1) > 0) {
            if ((this.flags & 64) == 0) {
                this.setFaceState(-1);
                this.startScaleY(1.0f, this.velocityY);
                this.motionFlags &= -2;
            }
        } else if ((this.motionFlags & 4) > 0) {
            if ((this.flags & 64) == 0) {
                this.setFaceState(0);
                this.startScaleY(1.0f, this.velocityY);
                this.motionFlags &= -5;
            }
        } else if ((this.motionFlags & 16) > 0 && (this.flags & 64) == 0) {
            // Bit 16 repeats a flip: it shrinks scaleY toward 0, and below 0.5 it swaps the face,
            // grows back to 1 and turns 180 degrees. Bit 256 or 512 ends it (clearing 16 and 256)
            // once the front or back shows at over 0.9 scale.
            if ((this.motionFlags & 256) > 0 && this.faceState == 0 && this.scaleY > 0.9F) {
                this.motionFlags &= -273;
            } else if ((this.motionFlags & 512) > 0 && this.faceState == -1 && this.scaleY > 0.9F) {
                this.motionFlags &= -273;
            } else if (this.scaleY < 0.5F) {
                if (this.faceState == 0) {
                    this.setFaceState(-1);
                } else {
                    this.setFaceState(0);
                }
                this.startScaleY(1.0f, this.velocityY);
                this.rotation += 180.0F;
                this.wrapRotation();
            } else {
                this.startScaleY(0.0F, -this.velocityY);
            }
        }
        // Same scheme for the X axis, gated on flags bit 32 and without the half turn; -1057
        // clears bits 32 and 1024.
        if ((this.motionFlags & 2) > 0) {
            if ((this.flags & 32) == 0) {
                this.setFaceState(-1);
                this.startScaleX(1.0f, this.velocityX);
                this.motionFlags &= -3;
            }
        } else if ((this.motionFlags & 8) > 0) {
            if ((this.flags & 32) == 0) {
                this.setFaceState(0);
                this.startScaleX(1.0f, this.velocityX);
                this.motionFlags &= -9;
            }
        } else if ((this.motionFlags & 32) > 0 && (this.flags & 32) == 0) {
            if ((this.motionFlags & 1024) > 0 && this.faceState == 0 && this.scaleX > 0.9F) {
                this.motionFlags &= -1057;
            } else if ((this.motionFlags & 2048) > 0 && this.faceState == -1 && this.scaleX > 0.9F) {
                this.motionFlags &= -1057;
            } else if (this.scaleX < 0.5F) {
                if (this.faceState == 0) {
                    this.setFaceState(-1);
                } else {
                    this.setFaceState(0);
                }
                this.startScaleX(1.0f, this.velocityX);
            } else {
                this.startScaleX(0.0F, -this.velocityX);
            }
        }
        // bit 4096 marks a running fade
        if ((this.motionFlags & 4096) != 0) {
            this.fadeTimer -= elapsedMs;
            if (this.fadeTimer < 0L) {
                this.fadeTimer = 0L;
                this.motionFlags &= -4097;
            }
        }
    }

    public final void startFade(long duration, float amplitude) {
        // fadeStart keeps the full duration as the divisor for draw, and a new call restarts any
        // running fade.
        this.fadeTimer = duration;
        this.fadeStart = duration;
        this.fadeAmplitude = amplitude;
        this.motionFlags |= 4096;
    }

    @Override
    public final void draw(Renderer renderer) {
        if ((this.motionFlags & 4096) != 0) {
            // The saved state is needed because setFrame(27) replaces the card frame before
            // super.draw paints the card.
            int saved = this.faceState;
            this.setFrame(27);
            // The ratio runs from 1 down to 0, and folding values above 0.5 makes a triangle. With
            // fadeStart 1000, a timer of 750 or 250 gives 0.25 and 500 gives the peak 0.5, so
            // drawAt gets at most half of fadeAmplitude.
            float remaining = (float)this.fadeTimer / (float)this.fadeStart;
            if (remaining > 0.5F) {
                remaining = 1.0F - remaining;
            }
            this.drawAt(renderer, remaining * this.fadeAmplitude);
            this.setFaceState(saved);
        }
        super.draw(renderer);
        // State -4 draws cell 27 a second time on top, then restores the card frame.
        if (this.faceState == -4) {
            this.setFrame(27);
            super.draw(renderer);
            // applyCardFrame puts back the card's cell, which state -4 shares with state 0.
            this.applyCardFrame();
        }
    }

    public final void setCard(int card) {
        // Cards outside 0 to 51 are ignored, and the current frame is kept.
        if (card >= 0 && card < 52) {
            this.card = card;
            this.applyCardFrame();
        }
    }

    public final void showCard(int card) {
        if (card >= 0 && card < 52) {
            this.card = card;
            // Forcing faceState 0 makes the frame follow the card even if its back was showing.
            this.faceState = 0;
            this.applyCardFrame();
        }
    }

    /**
     * Maps -1, -2 and -3 to cells 13, 55 and 41, and 0 or -4 to the card's cell. Any other value
     * is ignored and leaves state and frame unchanged.
     */
    public final void setFaceState(int newState) {
        if (newState == -1) {
            this.faceState = -1;
            this.setFrame(13);
        } else if (newState == -2) {
            this.faceState = -2;
            this.setFrame(55);
        } else if (newState == -3) {
            this.faceState = -3;
            this.setFrame(41);
        } else if (newState == -4) {
            this.faceState = -4;
            this.applyCardFrame();
        } else if (newState == 0) {
            this.faceState = 0;
            this.applyCardFrame();
        }
    }

    public final void startFlipY(float speed) {
        if (speed < 0.0F) {
            speed = -speed;
        }
        // Drops pending settle bits 1 and 4 so they cannot cut in. The direction comes from the
        // current scale, shrinking when scaleY is at least 0.5.
        this.motionFlags &= -6;
        if (this.scaleY < 0.5F) {
            this.startScaleY(1.0f, speed);
        } else {
            this.startScaleY(0.0F, -speed);
        }
        this.motionFlags |= 16;
        this.velocityY = speed;
    }

    public final void setCardHeight(int height) {
        // height >> 1 drops an odd pixel before halving. With cardHeight 100, a height of 101
        // gives 50 / 50 = 1.0, 210 gives 2.1, and 98 gives 0.98, which snaps to 1.
        float scale = (float)(height >> 1) / (0.5F * this.cardHeight);
        if (scale < 1.05F && scale > 0.95F) {
            scale = 1.0f;
        }
        super.setScale(scale);
    }

    public final void startFlipX(float speed) {
        if (speed < 0.0F) {
            speed = -speed;
        }
        // Clears settle bits 2 and 8, matching startFlipY.
        this.motionFlags &= -11;
        if (this.scaleX < 0.5F) {
            this.startScaleX(1.0f, speed);
        } else {
            this.startScaleX(0.0F, -speed);
        }
        this.motionFlags |= 32;
        this.velocityX = speed;
    }

    public final void setCardWidth(int width) {
        // No snapping here: width 150 against cardWidth 100 gives exactly 1.5.
        float scale = (float)width / (1.0F * this.cardWidth);
        super.setScale(scale);
    }

    @Override
    public final void reset() {
        super.reset();
        // motionFlags is cleared too, so a reset also drops any running flip or fade.
        this.motionFlags = 0;
    }
}
