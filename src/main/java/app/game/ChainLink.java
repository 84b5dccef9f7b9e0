package app.game;

import app.core.ResourceValue;
import s1mOn.graphics.Renderer;
import s1mOn.widget.Sprite;

/**
 * The sheet is a 14 by 4 grid of cells. frame holds an angle from 0 to 51, and state selects the
 * front, back or special cells.
 */
public final class ChainLink extends Sprite {
    public final int cellWidth2;
    public final int cellHeight2;

    private int frame = 0;
    private int state = 0;
    private float velocityX = 0;
    private float velocityY = 0;

    private long fadeTimer = 0;
    private long fadeStart;
    private float fadeAmplitude;
    private int flags3;

    public ChainLink(ResourceValue resource) {
        super(2);
        super.setImage(resource);
        // For example, a 700x200 image gives 50x50 cells.
        this.cellWidth2 = this.image.getIntrinsicWidth() / 14;
        this.cellHeight2 = this.image.getIntrinsicHeight() / 4;
        super.setGrid(this.cellWidth2, this.cellHeight2);
    }

    private final void applyState() {
        if (this.state == 0 || this.state == -4) {
            // frame + frame/13 skips one cell in every 14. Angle 13 maps to cell 14 and angle 51
            // to cell 54, which leaves cells 13, 27, 41 and 55 for setState and the fade overlay.
            this.setFrame(this.frame + this.frame / 13);
        }
    }

    public final int getFaceState() {
        return this.state;
    }

    /**
     * Clears rotation, scale, flags and frameOrder, and every flags3 bit including a running fade.
     */
    public final void reset2() {
        this.rotation = 0;
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        this.flags = 0;
        this.frameOrder = null;
        this.flags3 = 0;
        this.updateSize();
    }

    @Override
    public final void setScale(float scale) {
        super.setScale(scale);
    }

    @Override
    public final void update(long elapsedMs) {
        super.update(elapsedMs);
        // 3114 is the set of X bits (2, 8, 32, 1024, 2048) and 789 the set of Y bits (1, 4, 16,
        // 256, 512). When both are active, the axis with the larger velocity wins and the other
        // axis is cancelled and reset to scale 1.
        if ((this.flags3 & 3114) != 0 && (this.flags3 & 789) != 0) {
            float absX = this.velocityX > 0 ? this.velocityX : -this.velocityX;
            float absY = this.velocityY > 0 ? this.velocityY : -this.velocityY;
            if (absX > absY) {
                this.flags3 &= -790;
                this.flags &= -65;
                this.velocityY = 0.0F;
                this.scaleY = 1.0f;
            } else {
                this.flags3 &= -3115;
                this.flags &= -33;
                this.velocityX = 0.0F;
                this.scaleX = 1.0f;
            }
        }
        // Bits 1 and 4 settle to the back or front face once the Y scale animation, tracked by
        // flags bit 64, has finished.
        if ((this.flags3 & 1) > 0) {
            if ((this.flags & 64) == 0) {
                this.setState(-1);
                this.startScaleY(1.0f, this.velocityY);
                this.flags3 &= -2;
            }
        } else if ((this.flags3 & 4) > 0) {
            if ((this.flags & 64) == 0) {
                this.setState(0);
                this.startScaleY(1.0f, this.velocityY);
                this.flags3 &= -5;
            }
        } else if ((this.flags3 & 16) > 0 && (this.flags & 64) == 0) {
            if ((this.flags3 & 256) > 0 && this.state == 0 && this.scaleY > 0.9F) {
                this.flags3 &= -273;
            } else if ((this.flags3 & 512) > 0 && this.state == -1 && this.scaleY > 0.9F) {
                this.flags3 &= -273;
            } else if (this.scaleY < 0.5F) {
                if (this.state == 0) {
                    this.setState(-1);
                } else {
                    this.setState(0);
                }
                this.startScaleY(1.0f, this.velocityY);
                // A Y flip also turns the link by 180 degrees.
                this.rotation += 180.0F;
                this.wrapRotation();
            } else {
                this.startScaleY(0.0F, -this.velocityY);
            }
        }
        if ((this.flags3 & 2) > 0) {
            if ((this.flags & 32) == 0) {
                this.setState(-1);
                this.startScaleX(1.0f, this.velocityX);
                this.flags3 &= -3;
            }
        } else if ((this.flags3 & 8) > 0) {
            if ((this.flags & 32) == 0) {
                this.setState(0);
                this.startScaleX(1.0f, this.velocityX);
                this.flags3 &= -9;
            }
        } else if ((this.flags3 & 32) > 0 && (this.flags & 32) == 0) {
            if ((this.flags3 & 1024) > 0 && this.state == 0 && this.scaleX > 0.9F) {
                this.flags3 &= -1057;
            } else if ((this.flags3 & 2048) > 0 && this.state == -1 && this.scaleX > 0.9F) {
                this.flags3 &= -1057;
            } else if (this.scaleX < 0.5F) {
                if (this.state == 0) {
                    this.setState(-1);
                } else {
                    this.setState(0);
                }
                this.startScaleX(1.0f, this.velocityX);
            } else {
                this.startScaleX(0.0F, -this.velocityX);
            }
        }
        // bit 4096 marks a running fade
        if ((this.flags3 & 4096) != 0) {
            // The fade counts down and stops at 0, clearing bit 4096.
            this.fadeTimer -= elapsedMs;
            if (this.fadeTimer < 0L) {
                this.fadeTimer = 0L;
                this.flags3 &= -4097;
            }
        }
    }

    public final void startFade(long duration, float amplitude) {
        this.fadeTimer = duration;
        this.fadeStart = duration;
        this.fadeAmplitude = amplitude;
        this.flags3 |= 4096;
    }

    @Override
    public final void draw(Renderer renderer) {
        if ((this.flags3 & 4096) != 0) {
            int saved = this.state;
            this.setFrame(27);
            // This is the remaining fraction of the fade, folded so it peaks at 0.5 halfway
            // through. A timer of 750 out of 1000 gives 0.25.
            float elapsed = (float)this.fadeTimer / (float)this.fadeStart;
            if (elapsed > 0.5F) {
                elapsed = 1.0F - elapsed;
            }
            this.drawAt(renderer, elapsed * this.fadeAmplitude);
            // The overlay frame 27 is drawn first, then the saved state restores the normal frame
            // before the main draw.
            this.setState(saved);
        }
        super.draw(renderer);
        // State -4 draws cell 27 a second time on top, then restores the angle frame.
        if (this.state == -4) {
            this.setFrame(27);
            super.draw(renderer);
            this.applyState();
        }
    }

    public final void setTargetAngle(int angle) {
        // Angles outside 0 to 51 are ignored, and the current frame is kept.
        if (angle >= 0 && angle < 52) {
            this.frame = angle;
            this.applyState();
        }
    }

    public final void snapToAngle(int angle) {
        if (angle >= 0 && angle < 52) {
            this.frame = angle;
            this.state = 0;
            this.applyState();
        }
    }

    public final void setState(int newState) {
        if (newState == -1) {
            this.state = -1;
            this.setFrame(13);
        } else if (newState == -2) {
            this.state = -2;
            this.setFrame(55);
        } else if (newState == -3) {
            this.state = -3;
            this.setFrame(41);
        } else if (newState == -4) {
            this.state = -4;
            this.applyState();
        } else if (newState == 0) {
            this.state = 0;
            this.applyState();
        }
    }

    public final void launchY(float speed) {
        if (speed < 0.0F) {
            speed = -speed;
        }
        // Clears the pending settle bits 1 and 4 so they can't cut the new flip short. Only the
        // magnitude of speed is used.
        this.flags3 &= -6;
        if (this.scaleY < 0.5F) {
            this.startScaleY(1.0f, speed);
        } else {
            this.startScaleY(0.0F, -speed);
        }
        this.flags3 |= 16;
        this.velocityY = speed;
    }

    public final void setHeight(int height) {
        // Halving the height first rounds odd heights down. Height 51 with 50-high cells gives
        // 25/25 = 1.0, and results within 5% of 1 snap to 1.
        float scale = (float)(height >> 1) / (0.5F * (float)this.cellHeight2);
        if (scale < 1.05F && scale > 0.95F) {
            scale = 1.0f;
        }
        super.setScale(scale);
    }

    public final void launchX(float speed) {
        if (speed < 0.0F) {
            speed = -speed;
        }
        // Clears settle bits 2 and 8, matching launchY.
        this.flags3 &= -11;
        if (this.scaleX < 0.5F) {
            this.startScaleX(1.0f, speed);
        } else {
            this.startScaleX(0.0F, -speed);
        }
        this.flags3 |= 32;
        this.velocityX = speed;
    }

    public final void setCardWidth(int width) {
        float scale = (float)width / (1.0F * (float)this.cellWidth2);
        super.setScale(scale);
    }

    @Override
    public final void reset() {
        super.reset();
        // flags3 is cleared too, so a reset also drops any running flip or fade.
        this.flags3 = 0;
    }
}
