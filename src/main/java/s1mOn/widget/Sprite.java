/*
 * Draws one cell of a sprite-sheet Drawable and animates it as time passes. Each update(timeMs)
 * call does three things. While a frame order is set, it moves frame progress on a 0..1000 scale.
 * It steps the scale, scaleX, scaleY and rotation tweens toward their targets. It also moves the
 * node toward a glide target. Tween steps call updateSize, which works out the cell's drawn size
 * and the scaled full-image size that drawSprite uses to clip one cell out of the image. All
 * playback and tween state sits in the flags field: start methods set bits and update clears them.
 * setImage must come before setCellSize.
 */
package s1mOn.widget;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import app.core.ResourceValue;
import s1mOn.debug.Log;
import s1mOn.graphics.Node;
import s1mOn.graphics.Renderer;

public class Sprite extends Node
{
	protected int depth = 1;
	protected Node child = null;
	/**
	 * Fixed at construction: the public constructor sets it true and the private one sets it
	 * false.
	 */
	protected final boolean roundSizes;
	protected float drawWidth = 1.0f;
	protected float drawHeight = 1.0f;
	/**
	 * The position before the latest move, which getDeltaX/Y subtract from the current position;
	 * the -9999 start makes the first delta large until a move happens.
	 */
	protected float lastX = -9999.0f;
	protected float lastY = -9999.0f;
	protected Drawable image = null;
	/**
	 * 0 draws the image's top-left cell, 1 steps frames along one horizontal strip, and 2 walks a
	 * grid row by row; -1 makes drawSprite draw nothing.
	 */
	protected final int layoutMode;
	protected int cellWidth = 1;
	protected int cellHeight = 1;
	protected int cols = 1;
	protected int rows = 1;
	/**
	 * The full image size scaled so that one cell spans drawWidth by drawHeight; drawSprite uses
	 * it for the Drawable bounds.
	 */
	protected float drawImageWidth = 1.0f;
	protected float drawImageHeight = 1.0f;
	protected int currentFrame = 0;
	// animation progress, 0..1000
	protected int frameProgress = 0;
	/**
	 * Milliseconds for a full 0..1000 progress run; update divides by it.
	 */
	protected int frameDuration = 1000;
	/**
	 * Animation runs only while this is non-null, and its length maps progress to a frame index;
	 * frameCells' length gives the last frame when a looping reverse run wraps.
	 */
	protected int[] frameOrder = null;
	protected int[][] frameCells;
	// state bits: 0x1 loop, 0x2 playing backwards, 0x4 ping-pong, 0x10..0x80 scale and rotation tweens,
	// 0x100 endless spin, 0x200 limited spin, 0x400 glide, 0x100000 centred, 0x1000000 animation end reached
	protected int flags = 0;
	protected float scale = 1.0f;
	protected float scaleX = 1.0f;
	protected float scaleY = 1.0f;
	protected float rotation = 0.0f;
	protected float targetScale = 1.0f;
	protected float targetScaleX = 1.0f;
	protected float targetScaleY = 1.0f;
	protected float targetRotation = 0.0f;
	/**
	 * Rates per second; update multiplies them by the elapsed seconds.
	 */
	protected float scaleSpeed = 0.0f;
	protected float scaleXSpeed = 0.0f;
	protected float scaleYSpeed = 0.0f;
	protected float rotationSpeed = 0.0f;
	/**
	 * Degrees a limited spin (0x200) may still turn; update reduces it by each step's rotation.
	 */
	protected float spinLeft = 0.0f;
	protected float targetX;
	protected float targetY;
	protected long moveTimeLeft;
	
	private Sprite()
	{
		super();
		this.layoutMode = -1;
		this.roundSizes=false;
	}
	
	/**
	 * Modes outside 0..2 fall back to -1, which draws nothing.
	 */
	public Sprite(final int layoutMode)
	{
		super();
		if (layoutMode >= 0 && layoutMode < 3)
		{
			this.layoutMode = layoutMode;
		}
		else
		{
			this.layoutMode = -1;
		}
		this.roundSizes=true;
	}
	
	/**
	 * Once frameOrder is null, update no longer recomputes currentFrame, so the last frame shown
	 * stays.
	 */
	private void stopFrames()
	{
		this.frameOrder = null;
		// -8 is ~0x7, so this clears bits 0x1, 0x2 and 0x4 along with dropping the frame order.
		this.flags &= -8;
	}
	
	/**
	 * Glides move through here because setPosition refuses moves while bit 0x400 is set; the old
	 * position is still recorded for getDeltaX/Y.
	 */
	private final void applyMove(final float newX, final float newY)
	{
		this.lastX = this.getX();
		this.lastY = this.getY();
		super.setPosition(newX, newY);
	}
	
	/**
	 * Shifts the whole scaled image left and up by the frame's source offset, then clips to one
	 * cell at the destination. With layout 1, frame 3 and drawWidth 16, srcX is 48, so the image
	 * starts at -48 and only its pixels 48..64 show inside the clip 0..16.
	 */
	private final void drawSprite(final Renderer render)
	{
		float srcX;
		float srcY;
		if (this.layoutMode != -1)
		{
			final Canvas g = render.getCanvas();
			if (this.layoutMode == 1)
			{
				srcX = this.currentFrame * this.drawWidth;
				srcY = 0.0f;
			}
			else if (this.layoutMode == 2)
			{
				// In grid mode cols is the number of frames per row. With cols 4, frame
				// 6 is column 2 of row 1.
				final int row = this.currentFrame / this.cols;
				srcX = (this.currentFrame - this.cols * row) * this.drawWidth;
				srcY = row * this.drawHeight;
			}
			else
			{
				srcX = 0.0f;
				srcY = 0.0f;
			}
			float destX = 0.0f;
			float destY = 0.0f;
			// In centred mode the cell sits around the node origin: drawWidth 16 gives a clip of
			// -8..8.
			if ((this.flags & 0x100000) > 0)
			{
				destX = destX - this.drawWidth * 0.5f;
				destY = destY - this.drawHeight * 0.5f;
			}
			final int l = (int)(destX - srcX);
			final int t = (int)(destY - srcY);
			final int r = (int)(destX - srcX + this.drawImageWidth);
			final int b = (int)(destY - srcY + this.drawImageHeight);
			// Only the clip is saved; restore() then drops the clip set below.
			g.save(Canvas.CLIP_SAVE_FLAG);
			g.clipRect(destX, destY, destX + this.drawWidth, destY + this.drawHeight);
			this.image.setBounds(l, t, r, b);
			this.image.draw(g);
			g.restore();
		}
	}
	
	/**
	 * Makes a single correction of 360 each way, so 600 becomes 240.
	 */
	protected final void wrapRotation()
	{
		if (this.rotation > 180.0f)
		{
			this.rotation -= 360.0f;
		}
		if (this.rotation < -180.0f)
		{
			this.rotation += 360.0f;
		}
	}
	
	public final float getScaleX()
	{
		return this.scaleX;
	}
	
	public final float getScaleY()
	{
		return this.scaleY;
	}
	
	public final float getRotation()
	{
		return this.rotation;
	}
	
	@Override
	public final Node firstChild()
	{
		return this.child;
	}
	
	/**
	 * Ignored while a scale tween (0x10) runs, so it can't fight the tween.
	 */
	public void setScale(final float scale)
	{
		if ((this.flags & 0x10) <= 0)
		{
			this.scale = ((scale < 0.0f) ? 0.0f : scale);
			this.updateSize();
		}
	}
	
	/**
	 * While a glide (0x400) is active, the move is not applied and Log.shutdown is called instead.
	 */
	@Override
	public final void setPosition(final float toX, final float toY)
	{
		if ((this.flags & 0x400) != 0x0)
		{
			Log.shutdown();
		}
		else
		{
			this.lastX = this.getX();
			this.lastY = this.getY();
			super.setPosition(toX, toY);
		}
	}
	
	@Override
	public final void setLayer(final int newDepth)
	{
		this.depth = newDepth;
	}
	
	@Override
	public final void setPosition(final int toX, final int toY)
	{
		if ((this.flags & 0x400) != 0x0)
		{
			Log.shutdown();
		}
		else
		{
			this.lastX = this.getX();
			this.lastY = this.getY();
			super.setPosition(toX, toY);
		}
	}
	
	/**
	 * Call once per frame with the elapsed ms. With frameDuration 500, a 16 ms step moves progress
	 * by 32. Reaching either end first sets 0x1000000 and holds the end frame for one more call.
	 * The next call at that end then loops, turns round for ping-pong, or stops.
	 */
	public void update(final long timeMs)
	{
		if (this.frameOrder != null)
		{
			int timeStep = (int)(1000L * timeMs / this.frameDuration);
			if ((this.flags & 0x2) > 0)
			{
				this.frameProgress -= timeStep;
				if (this.frameProgress <= 0)
				{
					this.frameProgress = 0;
					if ((this.flags & 0x1000000) > 0)
					{
						if ((this.flags & 0x1) > 0)
						{
							this.frameProgress = 1000;
							this.currentFrame = this.frameCells.length - 1;
							// -16777217 is ~0x1000000, which rearms the end check for the next
							// run.
							this.flags &= -16777217;
						}
						else if ((this.flags & 0x4) > 0)
						{
							// -16777219 clears 0x1000000 and 0x2, so a ping-pong turns forward
							// again.
							this.flags &= -16777219;
						}
						else
						{
							this.stopFrames();
						}
					}
					else
					{
						this.flags |= 0x1000000;
					}
				}
			}
			else
			{
				this.frameProgress += timeStep;
				if (this.frameProgress >= 1000)
				{
					this.frameProgress = 1000;
					if ((this.flags & 0x1000000) > 0)
					{
						if ((this.flags & 0x1) > 0)
						{
							this.frameProgress = 0;
							this.currentFrame = 0;
							this.flags &= -16777217;
						}
						else if ((this.flags & 0x4) > 0)
						{
							this.flags &= -16777217;
							this.flags |= 0x2;
						}
						else
						{
							this.stopFrames();
						}
					}
					else
					{
						this.flags |= 0x1000000;
					}
				}
			}
		}
		// For 8 frames, progress 500 maps to frame 3 and progress 1000 to frame 7.
		if (this.frameOrder != null)
		{
			// 1001 keeps the index below the frame count at full progress
			this.currentFrame = this.frameProgress * this.frameOrder.length / 1001;
		}
		// Each tween adds speed times seconds, snaps to its target once it passes it in the
		// direction of travel, and clears its own bit; with speed 0 the bit stays set.
		if ((this.flags & 0xF0) > 0)
		{
			final float timeStepF = 0.001f * timeMs;
			if ((this.flags & 0x10) > 0)
			{
				this.scale += this.scaleSpeed * timeStepF;
				if ((this.scaleSpeed > 0.0f && this.scale > this.targetScale) || (this.scaleSpeed < 0.0f && this.scale < this.targetScale))
				{
					this.scale = this.targetScale;
					this.scaleSpeed = 0.0f;
					this.flags &= 0xFFFFFFEF;
				}
			}
			if ((this.flags & 0x20) > 0)
			{
				this.scaleX += this.scaleXSpeed * timeStepF;
				if ((this.scaleXSpeed > 0.0f && this.scaleX > this.targetScaleX) || (this.scaleXSpeed < 0.0f && this.scaleX < this.targetScaleX))
				{
					this.scaleX = this.targetScaleX;
					this.scaleXSpeed = 0.0f;
					this.flags &= 0xFFFFFFDF;
				}
			}
			if ((this.flags & 0x40) > 0)
			{
				this.scaleY += this.scaleYSpeed * timeStepF;
				if ((this.scaleYSpeed > 0.0f && this.scaleY > this.targetScaleY) || (this.scaleYSpeed < 0.0f && this.scaleY < this.targetScaleY))
				{
					this.scaleY = this.targetScaleY;
					this.scaleYSpeed = 0.0f;
					this.flags &= 0xFFFFFFBF;
				}
			}
			if ((this.flags & 0x80) > 0)
			{
				this.rotation += this.rotationSpeed * timeStepF;
				// Once spinLeft's sign differs from rotationSpeed's, -0x301 clears both spin bits,
				// and the target check below then ends the rotation.
				if ((this.flags & 0x200) != 0x0)
				{
					this.spinLeft -= timeStepF * this.rotationSpeed;
					if (this.spinLeft * this.rotationSpeed < 0.0f)
					{
						this.flags &= 0xFFFFFCFF;
					}
				}
				// An endless spin skips this check. Because wrapping happens afterwards, the
				// target is compared with the angle before it is wrapped.
				if ((this.flags & 0x100) == 0x0 && ((this.rotationSpeed > 0.0f && this.rotation > this.targetRotation) || (this.rotationSpeed < 0.0f && this.rotation < this.targetRotation)))
				{
					this.rotation = this.targetRotation;
					this.rotationSpeed = 0.0f;
					this.flags &= 0xFFFFFF7F;
				}
				this.wrapRotation();
			}
			this.updateSize();
		}
		// Each step covers the fraction timeMs/moveTimeLeft of the remaining distance, so it
		// arrives on time. With 100 px and 200 ms left, a 50 ms step moves 25 px.
		if ((this.flags & 0x400) != 0x0)
		{
			if (this.moveTimeLeft <= 0L)
			{
				this.applyMove(this.targetX, this.targetY);
			}
			else
			{
				float scaleTime = timeMs / (this.moveTimeLeft * 1.0f);
				if (scaleTime > 1.0f)
				{
					scaleTime = 1.0f;
				}
				final float newX = this.getX() + (this.targetX - this.getX()) * scaleTime;
				final float newY = this.getY() + (this.targetY - this.getY()) * scaleTime;
				this.moveTimeLeft -= timeMs;
				this.applyMove(newX, newY);
			}
			if (this.moveTimeLeft <= 0L)
			{
				this.flags &= 0xFFFFFBFF;
			}
		}
	}
	
	@Override
	public void draw(final Renderer render)
	{
		this.drawSprite(render);
	}
	
	/**
	 * Translates by the difference between the two points after Node.toLocalPoints converts them,
	 * then restores the canvas so the shift doesn't leak.
	 */
	public final void drawAt(final Renderer render, final float offsetY)
	{
		final Canvas g = render.getCanvas();
		g.save();
		final float[] points = { 0.0f, 0.0f, 0.0f, offsetY };
		Node.toLocalPoints(render, points);
		g.translate(points[2] - points[0], points[3] - points[1]);
		this.drawSprite(render);
		g.restore();
	}
	
	public final void setImage(final ResourceValue resourceVal)
	{
		this.image = resourceVal.getDrawable();
	}
	
	/**
	 * A time of 0 or less jumps straight to the target on the next update.
	 */
	public final boolean glideTo(final float toX, final float toY, final long timeMs)
	{
		this.targetX = toX;
		this.targetY = toY;
		this.moveTimeLeft = timeMs;
		this.flags |= 0x400;
		return true;
	}
	
	/**
	 * Replaces any earlier child; nextChild returns null, so iteration sees only this one.
	 */
	@Override
	public final boolean addChild(final Node node)
	{
		this.child = node;
		node.setParent(this);
		return true;
	}
	
	@Override
	public final Node nextChild()
	{
		return null;
	}
	
	/**
	 * Sets the tween and endless bits (0x180) and clears the limited bit (-513 is ~0x200), so
	 * rotation goes on until reset.
	 */
	public final void startSpin(final float turnSpeed)
	{
		this.targetRotation = 0.0f;
		this.rotationSpeed = turnSpeed;
		this.flags |= 0x180;
		this.flags &= -513;
	}
	
	/**
	 * The target is clamped to 0..1. A speed pointing away from the target makes the call do
	 * nothing and leaves any running tween as it was: with scaleX 0.5, target 1 and speed -2, it
	 * returns at once.
	 */
	public final void startScaleX(float toScale, final float speed)
	{
		if (toScale < 0.0f)
		{
			toScale = 0.0f;
		}
		if (toScale > 1.0f)
		{
			toScale = 1.0f;
		}
		if ((toScale > this.scaleX && speed < 0.0f) || (toScale < this.scaleX && speed > 0.0f))
		{
			return;
		}
		this.targetScaleX = toScale;
		this.scaleXSpeed = speed;
		this.flags |= 0x20;
	}
	
	public final void setFrame(final int frame)
	{
		this.currentFrame = frame;
	}
	
	public final void setCellSize(int width, int height)
	{
		// The column and row counts come from the image's intrinsic size, so the image must be set
		// first.
		if (this.image == null)
		{
			Log.error("Sprite you must initialise image before cell sizes");
		}
		else
		{
			// Non-positive sizes become 1 so the divisions below and in updateSize never divide
			// by zero.
			if (width <= 0)
			{
				width = 1;
				Log.shutdown();
			}
			this.cellWidth = width;
			// Grid mode uses cols to find a frame's row; a 64 px image with width 16 gives 4.
			this.cols = this.image.getIntrinsicWidth() / width;
			if (height <= 0)
			{
				height = 1;
				Log.shutdown();
			}
			this.cellHeight = height;
			this.rows = this.image.getIntrinsicHeight() / height;
			this.updateSize();
		}
	}
	
	/**
	 * Ancestors are applied first so this node's translation and rotation compose inside theirs;
	 * the angle is negated before Canvas.rotate.
	 */
	@Override
	public final void applyTransform(final Renderer render)
	{
		if (this.parent != null)
		{
			this.parent.applyTransform(render);
		}
		this.applyTranslation(render);
		final Canvas g = render.getCanvas();
		if (this.rotation > 0.1f || this.rotation < 0.1f)
		{
			g.rotate(-this.rotation);
		}
	}
	
	@Override
	public final boolean removeChild(final Node node)
	{
		boolean result = false;
		if (this.child == node)
		{
			this.child = null;
			result = true;
		}
		return result;
	}
	
	@Override
	public final boolean isGroup()
	{
		return false;
	}
	
	public final void setScaleX(float scale)
	{
		if (scale < 0.0f)
		{
			scale = 0.0f;
		}
		if (scale > 1.0f)
		{
			scale = 1.0f;
		}
		this.scaleX = scale;
	}
	
	public final void startScaleY(float toScale, final float speed)
	{
		if (toScale < 0.0f)
		{
			toScale = 0.0f;
		}
		if (toScale > 1.0f)
		{
			toScale = 1.0f;
		}
		if ((toScale > this.scaleY && speed < 0.0f) || (toScale < this.scaleY && speed > 0.0f))
		{
			return;
		}
		this.targetScaleY = toScale;
		this.scaleYSpeed = speed;
		this.flags |= 0x40;
	}
	
	@Override
	public final int getLayer()
	{
		return this.depth;
	}
	
	public final void setScaleY(float scale)
	{
		if (scale < 0.0f)
		{
			scale = 0.0f;
		}
		if (scale > 1.0f)
		{
			scale = 1.0f;
		}
		this.scaleY = scale;
	}
	
	/**
	 * The product only tests the sign of turnSpeed, so any negative speed replaces angle with
	 * -719. 0x380 sets the tween, endless and limited bits.
	 */
	public final void startRotate(float turnSpeed, float angle)
	{
		final float totalTurn = turnSpeed * 719.0f;
		if (totalTurn < 0.0f)
		{
			angle = -719.0f;
		}
		this.targetRotation = 0.0f;
		this.rotationSpeed = turnSpeed;
		this.spinLeft = angle;
		this.flags |= 0x380;
	}
	
	/**
	 * The unscaled cell size; getScaledHeight applies scale but not scaleY.
	 */
	@Override
	public final int getHeight()
	{
		return (int)(this.cellHeight + 0.99f);
	}
	
	public final void setRotation(final float degrees)
	{
		this.rotation = degrees;
		this.wrapRotation();
	}
	
	@Override
	public final int getWidth()
	{
		return (int)(this.cellWidth + 0.99f);
	}
	
	public final float getDeltaX()
	{
		return this.getX() - this.lastX;
	}
	
	public final float getDeltaY()
	{
		return this.getY() - this.lastY;
	}
	
	public final void setCentered()
	{
		this.flags |= 0x100000;
	}
	
	public final int getScaledHeight()
	{
		// Rounds up. For a cell height of 3 at scale 0.5, 1.5 + 0.99 gives 2.
		return (int)(this.cellHeight * this.scale + 0.99f);
	}
	
	public final int getScaledWidth()
	{
		return (int)(this.cellWidth * this.scale + 0.99f);
	}
	
	/**
	 * Clearing flags also ends any glide, tween or centring; currentFrame and position are kept.
	 */
	public void reset()
	{
		this.rotation = 0.0f;
		this.scale = this.scaleX = this.scaleY = 1;
		this.flags = 0;
		this.frameOrder = null;
		this.updateSize();
	}
	
	/**
	 * Does nothing until an image is set.
	 */
	protected final void updateSize()
	{
		if (this.image != null)
		{
			// For cellWidth 4, scale 1 and scaleX 0.5, drawWidth is 2. A 64 px wide image then gives
			// drawImageWidth 32.
			this.drawWidth = this.cellWidth * this.scale * this.scaleX;
			this.drawHeight = this.cellHeight * this.scale * this.scaleY;
			// Sizes are rounded to whole pixels only when roundSizes is true.
			if (this.roundSizes)
			{
				this.drawWidth = (int)(this.drawWidth + 0.5f);
				this.drawHeight = (int)(this.drawHeight + 0.5f);
			}
			// Dividing by cellWidth scales the whole image by the same factor as one cell.
			this.drawImageWidth = this.image.getIntrinsicWidth() * this.drawWidth / this.cellWidth;
			this.drawImageHeight = this.image.getIntrinsicHeight() * this.drawHeight / this.cellHeight;
		}
	}
}
