/*
 * Draws a framed, touchable box with an optional background or rounded frame, a caption, scroll
 * arrows and a thumb, and hands the interior to a subclass through drawContent. Subclasses supply
 * layout through invalidateLayout and ensureLayout, and scroll limits through canScroll and
 * getMaxScroll. handleInput turns touch offset and key presses into changes of scrollValue, and
 * updateArrows clamps that value and syncs the thumb and arrows. A separate show/hide transition
 * moves scrollPos toward scrollTarget in updateScrollAnimation, and applyTransform maps that
 * progress to scale, rotation and alpha. Children live in an internal Group, and attach and
 * release register the box, badge and arrows with the app's touch list.
 */
package s1mOn.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import app.core.AppBase;
import app.core.ResourceValue;
import app.core.StateMachine;
import app.core.TextRenderer;
import app.core.TouchArea;
import s1mOn.graphics.Group;
import s1mOn.graphics.Node;
import s1mOn.graphics.Renderer;
import s1mOn.debug.Log;

public abstract class ScrollBox extends TouchArea {
	/**
	 * Static, so every instance writes into the same array during draw; only the first three
	 * entries are filled, one colour per triangle corner.
	 */
	protected static int[] vertexColors = new int[6];
	protected int layer = 1;
	protected int width;
	protected int height;
	protected Group scene = null;
	protected Widget badge = null;
	protected Widget downArrow = null;
	protected Widget upArrow = null;
	protected DataDisplay thumb = null;
	protected Drawable background = null;
	protected int styleFlags = 0;
	protected int arrowFlags = 0;
	protected int overlayColor = 0;
	private int padding = 0;
	private int cornerRadius = 0;
	private int offsetTop = 0;
	private int offsetBottom = 0;
	private int offsetLeft = 0;
	private int offsetRight = 0;
	protected int barColor = Color.WHITE;
	protected int frameColor = Color.BLACK;
	protected int arrowColor = 0xff808080;
	protected Shader gradient = null;
	protected RectF frameRect = new RectF();
	protected float[] vertices = null;
	protected int scrollPos = 0;
	protected int scrollTarget = 0;
	protected int scrollMax = 0;
	protected String caption = null;
	protected TextRenderer captionStyle = null;
	protected int scrollValue = 0;
	protected int captionY = 0;
	protected int contentLeft = 0;
	protected int contentTop = 0;
	protected int innerWidth = 0;
	protected int contentHeight = 0;
	protected RectF hitRect = new RectF();
	protected float scrollScale = 1.0f;
	protected long holdTime = 0;
	private StateMachine stateOwner = null;
	private int tag = 0;
	private int pendingState = 0;

	/**
	 * Rounds half away from zero: offsetY 2.6 with factor 1 gives (int)(3.0999) = 3, and -2.6
	 * gives -3. Clearing offsetY afterwards stops the same movement from being applied on the next
	 * tick.
	 */
	private int takeScaledDelta(float scaleFactor) {
		int result = this.offsetY > 0f ? (int) (this.offsetY * scaleFactor + 0.4999f)
				: (int) (this.offsetY * scaleFactor - 0.4999f);
		this.offsetY = 0f;
		return result;
	}

	private void initScene() {
		this.scene = new Group();
		this.scene.setParent(this);
		this.scene.setPosition(0, 0);
	}

	/**
	 * Negative insets are raised to 0, and the layout is invalidated so the next ensureLayout
	 * recomputes the content area with the new offsets.
	 */
	private void clampOffsets() {
		if (this.offsetLeft < 0)
			this.offsetLeft = 0;
		if (this.offsetRight < 0)
			this.offsetRight = 0;
		if (this.offsetTop < 0)
			this.offsetTop = 0;
		if (this.offsetBottom < 0)
			this.offsetBottom = 0;
		invalidateLayout();
	}

	public final int getInnerWidth() {
		// Example: width 100, padding 8, cornerRadius 6 gives 100 - 16 - 6 - 2 = 76.
		return this.width - this.padding * 2 - this.cornerRadius - 2;
	}

	public final int getInnerHeight() {
		return this.height - this.padding * 2 - this.cornerRadius - 2;
	}

	public final int getContentLeft() {
		return this.contentLeft;
	}

	public final int getContentTop() {
		return this.contentTop;
	}

	public final void applyLeftOffset() {
		this.offsetLeft = 2;
		clampOffsets();
	}

	public final void applyRightOffset() {
		this.offsetRight = 2;
		clampOffsets();
	}

	public final void setOverlayColor() {
		this.overlayColor = 0x60000000;
	}

	public final int getTag() {
		return this.tag;
	}

	public final void resetScroll() {
		this.scrollValue = 0;
		invalidateLayout();
		ensureLayout();
	}

	public final int getPadding() {
		return this.padding;
	}

	public final int getCornerRadius() {
		return this.cornerRadius;
	}

	public final void resetScrollRange() {
		this.scrollMax = 0;
		this.scrollPos = 0;
		this.scrollTarget = 0;
	}

	public final boolean isScrollable() {
		// The mask 0xFF00000 covers the transition bits that applyTransform tests: 0x100000 fade, 0x200000
		// scale, 0xC00000 and 0x3000000 rotations. Without any of them, or with scrollMax 0, state
		// changes happen at once.
		return (this.scrollMax > 0) && ((this.styleFlags & 0xFF00000) != 0);
	}

	protected final void updateArrows() {
		// -4 clears the two low bits: bit 1 marks that the content can move up, and bit 2 that it
		// can move down.
		this.arrowFlags &= -4;
		if (canScroll()) {
			int max = getMaxScroll();
			if (this.scrollValue > max)
				this.scrollValue = max;
			if (this.scrollValue < 0)
				this.scrollValue = 0;
			if (this.scrollValue > 0)
				this.arrowFlags |= 1;
			if (this.scrollValue < max)
				this.arrowFlags |= 2;
			if (this.thumb != null) {
				if (!this.thumb.isVisible())
					this.thumb.setVisible(true);
				// Example: scrollValue 30 with a maximum of 120 puts the thumb at fraction 0.25.
				float fraction = this.scrollValue / (max * 1.0f);
				this.thumb.setFraction(fraction);
			}
			if (this.upArrow != null) {
				// downArrow must be set whenever upArrow is, because only upArrow is checked
				// before both are used.
				this.upArrow.setActive((this.arrowFlags & 1) > 0);
				this.downArrow.setActive((this.arrowFlags & 2) > 0);
			}
		} else {
			this.scrollValue = 0;
			if (this.thumb != null)
				this.thumb.setVisible(false);
			if (this.upArrow != null)
				this.upArrow.setVisible(false);
			if (this.downArrow != null)
				this.downArrow.setVisible(false);
		}
	}

	/**
	 * A pending state takes precedence over the owner's stack and is not cleared, so every later
	 * call returns to it. Returns false when there is no owner or the stack yields 0; the back
	 * sound plays only when a state change was made.
	 */
	public boolean navigatePending() {
		boolean navigated = false;
		if (this.stateOwner != null) {
			if (this.pendingState != 0) {
				gotoState(this.pendingState, false);
			} else {
				int state = this.stateOwner.popState();
				if (state == 0)
					return navigated;
				gotoState(state, false);
			}
			AppBase.getInstance().playBackSound();
			navigated = true;
		}
		return navigated;
	}

	protected final void layoutContents() {
		// The top and bottom margins start at 12 and are raised to the side margin or to the arrow
		// height plus 2. Example: padding 8 and cornerRadius 6 give inset 12 and side 15; with no
		// arrows, top and bottom both become 15.
		int top = 12;
		int inset = this.padding + 4;
		int side = (this.cornerRadius >> 1) + inset;
		int bottom;
		if (this.downArrow != null) {
			bottom = this.downArrow.getHeight() + 2;
			if (side >= bottom)
				bottom = side;
		} else if (side < 12) {
			bottom = 12;
		} else {
			bottom = side;
		}
		if (this.upArrow != null) {
			top = this.upArrow.getHeight() + 2;
			if (side >= top)
				top = side;
		} else if (side >= 12) {
			top = side;
		}
		if (this.badge != null) {
			// A badge with scaled height 40 needs 20 + 8 = 28 pixels at the bottom.
			int badgeSpace = (int) (0.5f * this.badge.getScaledHeight()) + 8;
			if (bottom < badgeSpace)
				bottom = badgeSpace;
		}
		this.contentLeft = (this.offsetLeft + side);
		this.contentTop = (top + this.offsetTop);
		if ((this.caption != null) && (this.captionStyle != null)) {
			// The caption takes one and a half text heights above the content: a text height of 20
			// moves contentTop down by 30.
			this.captionY = this.contentTop;
			this.contentTop += this.captionStyle.getTextHeight()
					+ (this.captionStyle.getTextHeight() >> 1);
		}
		this.innerWidth = (this.width - this.contentLeft - this.offsetRight - side);
		this.contentHeight = (this.height - this.contentTop - this.offsetBottom - bottom);
		if (this.upArrow != null) {
			// Both arrows are centred over the content area, the up arrow at the top edge and the
			// down arrow flush with the bottom edge.
			float arrowX = this.contentLeft + 0.5f * this.innerWidth;
			this.upArrow.setPosition(arrowX, 0f);
			float arrowY = this.height - this.downArrow.getHeight();
			this.downArrow.setPosition(arrowX, arrowY);
		}
	}

	@Override
	public final Node firstChild() {
		return this.scene;
	}

	@Override
	protected final void onTransform(float x, float y, float scale) {
		// Rounds the scaled centre and half extents to the nearest int: x 10, width 100 and scale
		// 1 give centerX 60 and radiusX 50.
		float halfWidth = 0.5f * this.width * scale;
		float halfHeight = 0.5f * this.height * scale;
		this.centerX = ((int) (x + halfWidth + 0.5f));
		this.centerY = ((int) (y + halfHeight + 0.5f));
		this.radiusX = ((int) (halfWidth + 0.5f));
		this.radiusY = ((int) (halfHeight + 0.5f));
	}

	@Override
	public final boolean isGroup() {
		return false;
	}

	@Override
	public final void setLayer(int layer) {
		// Children in the scene are put one layer above the box so they draw on top of its frame.
		this.unit = (this.layer = layer);
		if (this.scene != null)
			for (Node child = this.scene.firstChild(); child != null; child = this.scene
					.nextChild())
				child.setLayer(layer + 1);
	}

	@Override
	public final int getLayer() {
		return this.layer;
	}

	public final void setBarColors(int barColor, int frameColor, int arrowColor) {
		this.barColor = barColor;
		this.frameColor = frameColor;
		this.arrowColor = arrowColor;
	}

	/**
	 * Must run before the box is used, because it creates the scene. pressValue stays 0 unless
	 * pressable; it is the key checked by consumeLongPress in handleInput.
	 */
	protected final void open(int flags, boolean pressable) {
		this.mode = 1;
		this.enabled = true;
		this.pressValue = 0;
		this.repeatValue = 50;
		this.holdValue = 50;
		if (pressable)
			this.pressValue = 50;
		this.styleFlags = flags;
		initScene();
	}

	/**
	 * The transition advances by elapsed units, clamped at the target: pos 100, target 300 and
	 * elapsed 16 give 116. While visible, the box is disabled during the motion and enabled again
	 * once it arrives.
	 */
	protected final void updateScrollAnimation(long elapsed) {
		if (isScrollable()) {
			if (this.scrollTarget > this.scrollPos) {
				this.scrollPos = (int) (this.scrollPos + elapsed);
				if (this.scrollPos > this.scrollTarget)
					this.scrollPos = this.scrollTarget;
			} else if (this.scrollTarget < this.scrollPos) {
				this.scrollPos = (int) (this.scrollPos - elapsed);
				if (this.scrollPos < this.scrollTarget)
					this.scrollPos = this.scrollTarget;
			}
			if (isVisible()) {
				if ((this.scrollPos != this.scrollTarget) && (isActive()))
					setEnabled(false);
				if ((this.scrollPos == this.scrollTarget) && (!isActive()))
					setEnabled(true);
			}
		}
	}

	public final void setCaption(String caption, TextRenderer style) {
		this.caption = caption;
		this.captionStyle = style;
		invalidateLayout();
	}

	@Override
	public final void draw(Renderer renderer) {
		// Runs first so contentLeft, innerWidth and captionY are current before anything is drawn.
		ensureLayout();
		Canvas canvas = renderer.getCanvas();
		Paint paint = renderer.getPaint();
		paint.reset();
		int alpha = renderer.getAlpha();
		if (this.overlayColor != 0)
			canvas.drawColor(this.overlayColor);
		if (this.background != null) {
			this.background.setAlpha(alpha);
			this.background.setBounds(0, 0, this.width, this.height);
			this.background.draw(canvas);
		} else {
			this.frameRect.left = 0.0f;
			this.frameRect.top = 0.0f;
			this.frameRect.right = this.width;
			this.frameRect.bottom = this.height;
			// A frame is drawn only when padding is positive. Flag 0x2 forces alpha 128. With flag
			// 0x1 and a gradient, a solid frame is drawn first and the gradient over it; with 0x1
			// and no gradient, the frame is drawn at alpha 128.
			if (this.padding > 0) {
				paint.setColor(this.frameColor);
				paint.setAlpha(alpha);
				if ((this.styleFlags & 0x2) != 0)
					paint.setAlpha(128);
				if ((this.styleFlags & 0x1) != 0) {
					if (this.gradient != null) {
						canvas.drawRoundRect(this.frameRect, this.cornerRadius,
								this.cornerRadius, paint);
						paint.setShader(this.gradient);
					} else {
						paint.setAlpha(128);
					}
				} else if (this.gradient != null) {
					paint.setShader(this.gradient);
				}
				canvas.drawRoundRect(this.frameRect, this.cornerRadius,
						this.cornerRadius, paint);
				// The bar is inset by padding at the sides and, vertically, by the down arrow
				// height plus 2 or by 12, unless flag 0x4 turns the drawn arrows off.
				int inset = this.padding;
				if (this.downArrow != null) {
					int arrowSpace = this.downArrow.getHeight() + 2;
					if (arrowSpace > inset)
						inset = arrowSpace;
				} else if (((this.styleFlags & 0x4) == 0) && (12 > inset)) {
					inset = 12;
				}
				this.frameRect.top += inset;
				this.frameRect.left += this.padding;
				this.frameRect.bottom -= inset;
				this.frameRect.right -= this.padding;
			}
			// Reset drops any gradient shader, so the bar is a flat fill in barColor.
			paint.reset();
			paint.setColor(this.barColor);
			paint.setAlpha(alpha);
			canvas.drawRoundRect(this.frameRect, this.cornerRadius, this.cornerRadius,
					paint);
		}
		drawContent(renderer);
		if ((this.caption != null) && (this.captionStyle != null)) {
			float captionX = 0.5f * this.width;
			float captionTop = this.captionY;
			this.captionStyle.drawText(renderer, this.caption, captionX, captionTop, 65,
					renderer.getAlpha());
		}
		if ((this.upArrow != null) || ((this.styleFlags & 0x4) != 0))
			return;
		// No arrow widgets: draw the scroll arrows as triangles
		canvas = renderer.getCanvas();
		paint = renderer.getPaint();
		paint.reset();
		// Allocated once and reused; six floats hold the three corners of one triangle, and the
		// vertex count passed to drawVertices is that float count.
		if (this.vertices == null)
			this.vertices = new float[6];
		int argb = Color.argb(renderer.getAlpha(), Color.red(this.arrowColor),
				Color.green(this.arrowColor), Color.blue(this.arrowColor));
		paint.setColor(argb);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		vertexColors[0] = argb;
		vertexColors[1] = argb;
		vertexColors[2] = argb;
		float arrowX = this.contentLeft + 0.5f * this.innerWidth;
		if ((this.arrowFlags & 1) > 0) {
			// The up triangle has its apex at y 0 and a base 20 pixels wide at y 10.
			this.vertices[0] = arrowX;
			this.vertices[1] = 0.0f;
			this.vertices[2] = (arrowX + 10.0f);
			this.vertices[3] = 10.0f;
			this.vertices[4] = (arrowX - 10.0f);
			this.vertices[5] = 10.0f;
			canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 6, this.vertices, 0, null,
					0, vertexColors, 0, null, 0, 0, paint);
		}
		if ((this.arrowFlags & 0x2) > 0) {
			float bottom = this.height;
			this.vertices[0] = arrowX;
			this.vertices[1] = bottom;
			this.vertices[2] = (arrowX + 10.0f);
			this.vertices[3] = (bottom - 10.0f);
			this.vertices[4] = (arrowX - 10.0f);
			this.vertices[5] = (bottom - 10.0f);
			canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 6, this.vertices, 0, null,
					0, vertexColors, 0, null, 0, 0, paint);
		}
	}

	public final void attachThumb(DataDisplay display, int align, int thumbWidth) {
		// Padding is raised to at least 8 and grows by a quarter of any excess thumb width.
		// Example: padding 8 and thumbWidth 24 give padding 12, gap max(3, 4) = 4, and the thumb
		// is cut to 12 - 4 = 8 wide.
		int gap = 4;
		if (this.padding < 8)
			this.padding = 8;
		if (thumbWidth > this.padding) {
			int excess = thumbWidth - this.padding;
			this.padding += excess / 4;
		}
		gap = thumbWidth >> 3;
		if (gap < 4)
			gap = 4;
		if (thumbWidth > this.padding - gap)
			thumbWidth = this.padding - gap;
		// Runs layout here because contentHeight and contentTop are needed to size and place the
		// thumb.
		layoutContents();
		int available = this.contentHeight;
		// A badge in the lower half of the box takes its scaled height off the thumb's track.
		if ((this.badge != null) && (this.badge.getY() > this.height >> 1))
			available = (int) (available - this.badge.getScaledHeight());
		int minHeight = 20;
		if (thumbWidth * 2 < 20)
			minHeight = thumbWidth * 2;
		// The track must be at least 20, or twice the thumb width when that is smaller; otherwise
		// Log.shutdown is called and no thumb is attached.
		if (available < minHeight) {
			Log.shutdown();
		} else {
			display.setSizeByMode(available, thumbWidth);
			int top = this.contentTop;
			if ((align & 0x10) != 0) {
				// Shift binds after subtraction, so this is (padding - thumbWidth) / 2: with
				// padding 12 and width 8 the thumb sits 2 pixels from the left, or from the right
				// edge with flag 0x20.
				display.setPosition(this.padding - thumbWidth >> 1, top);
			} else if ((align & 0x20) != 0) {
				display.setPosition(
						this.width - (this.padding - thumbWidth >> 1) - thumbWidth, top);
			}
			this.thumb = display;
			display.setLayer(this.layer + 1);
			addChild(display);
		}
	}

	public final void setBackground(ResourceValue resource) {
		this.background = resource.getDrawable();
	}

	public final void setBadge(ResourceValue resource, float zoom) {
		// A null resource leaves the badge unchanged. The widget is placed in the bottom-right
		// corner from its scaled size, so width and height must already be set.
		if (resource != null) {
			Widget widget = new Widget(50, 4, this);
			widget.setBackgroundFrom(resource);
			widget.sizeFromDrawableUniform(1.0f);
			widget.setLayer(this.layer + 1);
			widget.setZoom(zoom);
			widget.setDirectionDefault();
			addChild(widget);
			int y = (int) (this.height - widget.getScaledHeight());
			widget.setPosition((int) (this.width - widget.getScaledWidth()), y);
			this.badge = widget;
			this.badge.setFlags(257);
			this.badge.setDefaultPress();
			this.badge.zOrder = 939;
		}
	}

	public final void setStateOwner(StateMachine stateOwner) {
		this.stateOwner = stateOwner;
	}

	@Override
	public final Node nextChild() {
		return null;
	}

	@Override
	public final boolean addChild(Node node) {
		// Creates the scene on demand, so children can be added before open; the call always
		// reports success.
		if (this.scene == null)
			initScene();
		this.scene.addChild(node);
		node.setParent(this.scene);
		return true;
	}

	protected final boolean handleInput(AppBase app) {
		boolean changed = false;
		int delta;
		if (canScroll()) {
			// Touch movement is inverted: a positive offsetY lowers scrollValue. A held key
			// replaces any delta from the press and sets holdTime to 1000.
			if (app.consumeKeyPress(this.holdValue)) {
				delta = takeScaledDelta(this.scrollScale * app.getScaleX()) * -1;
			} else {
				delta = 0;
			}
			if (app.isKeyHeld(this.repeatValue)) {
				delta = takeScaledDelta(this.scrollScale * app.getScaleY()) * -1;
				this.holdTime = 1000L;
			}
			if ((this.downArrow != null)
					&& (app.consumeKeyPress(this.downArrow.getPressValue()))) {
				// Each arrow press steps by (int)(scrollScale - 0.99) + 1, which is at least 1 for
				// scales down to about 0: scale 1.0 gives 1 and 2.5 gives 2. The down arrow raises
				// scrollValue and the up arrow lowers it.
				delta -= ((int) (this.scrollScale - 0.99F) + 1) * -1;
			}
			if ((this.upArrow != null)
					&& (app.consumeKeyPress(this.upArrow.getPressValue()))) {
				delta += ((int) (this.scrollScale - 0.99F) + 1) * -1;
			}
			this.scrollValue += delta;
		} else {
			delta = 0;
		}
		updateArrows();
		// A long press returns to the previous state, or hides and disables the box when there is
		// nowhere to go.
		if (app.consumeLongPress(this.pressValue)) {
			app.setKeyCooldown(this.pressValue, 2);
			if (!navigatePending()) {
				this.visible = false;
				this.enabled = false;
			}
		}
		if (app.consumeKeyPress(5)) {
			navigatePending();
		}
		// With a badge, holdTime is reset to 0 on every call. A press or release of the badge key
		// always disables the box, and hides it only when no navigation happened.
		if (this.badge != null) {
			int badgeKey = this.badge.getPressValue();
			this.holdTime = 0L;
			if ((app.consumeKeyPress(badgeKey))
					|| (app.consumeKeyRelease(badgeKey))) {
				app.setKeyCooldown(badgeKey, 2);
				if (!navigatePending()) {
					this.visible = false;
				}
				this.enabled = false;
				app.resetKeyState(badgeKey);
			}
		}
		// Returns true only when the scroll position was asked to move this tick.
		return delta != 0 ? true : changed;
	}

	public final void resetInsets() {
		this.offsetTop = 0;
		this.offsetBottom = 0;
		this.offsetLeft = 0;
		this.offsetRight = 0;
		clampOffsets();
	}

	protected final void gotoState(int state, boolean pushCurrent) {
		if (this.stateOwner == null) {
			Log.error("ScrollBox.gotoState: stateOwner undefiend");
		} else {
			// Pushing the current state lets navigatePending pop back to it later.
			if (pushCurrent) {
				int current = this.stateOwner.getState();
				this.stateOwner.pushState(current);
			}
			// With a transition configured, the state change is timed to scrollMax and the box
			// plays its closing transition; otherwise the state switches at once.
			if ((isScrollable()) && (this.stateOwner != null)) {
				this.stateOwner.setTimedState(state, this.scrollMax, false);
				setExpanded(false);
			} else {
				this.stateOwner.setState(state);
			}
		}
	}

	public final void setCaptionText(String caption) {
		// Does not call invalidateLayout, so the caption space reserved by layoutContents changes
		// only on the next layout pass.
		if (this.captionStyle == null)
			Log.shutdown();
		this.caption = caption;
	}

	@Override
	public void applyTransform(Renderer renderer) {
		float degrees;
		// Parent transforms are applied first so they compose from the root down.
		if (this.parent != null)
			this.parent.applyTransform(renderer);
		applyTranslation(renderer);
		if ((isScrollable()) && (this.scrollPos < this.scrollMax)) {
			Canvas canvas = renderer.getCanvas();
			// Example: scrollMax 400 and scrollPos 100 give progress 0.25: scale 0.25, a 270
			// degree rotation (810 with the triple bit), alpha 0.25. Rotation with 0xC00000 turns
			// about the origin and with 0x3000000 about the box centre.
			float progress = this.scrollPos / (this.scrollMax * 1.0F);
			if ((this.styleFlags & 0x200000) != 0)
				canvas.scale(progress, progress);
			if ((this.styleFlags & 0xC00000) != 0) {
				degrees = 360.0f;
				if ((this.styleFlags & 0x800000) != 0)
					degrees *= 3.0f;
				canvas.rotate(degrees * (1.0F - progress));
			} else if ((this.styleFlags & 0x3000000) != 0) {
				degrees = 360.0f;
				if ((this.styleFlags & 0x2000000) != 0)
					degrees *= 3.0f;
				canvas.rotate(degrees * (1.0F - progress), 0.5F * this.width,
						0.5F * this.height);
			}
			if ((this.styleFlags & 0x100000) != 0)
				renderer.setAlpha(progress);
		}
	}

	public final void setCaptionStyle(TextRenderer style) {
		this.captionStyle = style;
		invalidateLayout();
	}

	public final void setGradient(ResourceValue resource) {
		this.gradient = resource.getShader();
	}

	public void setShown(boolean shown) {
		setEnabled(shown);
		setVisible(shown);
	}

	@Override
	public final boolean removeChild(Node node) {
		return this.scene != null ? this.scene.removeChild(node) : false;
	}

	public final void setExpanded(boolean expanded) {
		// Opening runs toward scrollMax and closing toward 0; when the position already sits at
		// the target, it restarts from the opposite end so the animation plays again.
		if (expanded) {
			this.scrollTarget = this.scrollMax;
			if (this.scrollPos == this.scrollTarget)
				this.scrollPos = 0;
		} else {
			this.scrollTarget = 0;
			if (this.scrollPos == 0)
				this.scrollPos = this.scrollMax;
		}
		// Input stays off until updateScrollAnimation sees the position reach its target.
		setEnabled(false);
	}

	public final void setBottomOffset(int offset) {
		this.offsetBottom = offset;
		clampOffsets();
	}

	// Moves this box under the given container, releasing any previous attachment first.
	public void attach(Node container) {
		AppBase app = AppBase.getInstance();
		if (this.parent != null)
			release();
		container.addChild(this);
		// The badge and arrow widgets are registered with the app as well, so their presses reach
		// consumeKeyPress.
		app.addTouch(this);
		if (this.badge != null)
			app.addTouch(this.badge);
		if (this.downArrow != null)
			app.addTouch(this.downArrow);
		if (this.upArrow != null)
			app.addTouch(this.upArrow);
		setShown(true);
		resetScroll();
	}

	@Override
	public final int getHeight() {
		return (int) (this.height + 0.99F);
	}

	public final void setTag(int tag) {
		this.tag = tag;
	}

	public abstract void drawContent(Renderer renderer);

	@Override
	public final int getWidth() {
		return (int) (this.width + 0.99F);
	}

	public final void setPendingState(int state) {
		this.pendingState = state;
	}

	public final void setPadding(int padding) {
		this.padding = padding;
		invalidateLayout();
	}

	public final void setCornerRadius(int radius) {
		this.cornerRadius = radius;
		invalidateLayout();
	}

	/**
	 * Sets the transition length and puts the box at the fully shown end. setScrollValue(300)
	 * leaves applyTransform inactive until setExpanded restarts the motion; 0 or less turns
	 * transitions off through isScrollable.
	 */
	public final void setScrollValue(int scrollValue) {
		if (scrollValue < 0)
			scrollValue = 0;
		this.scrollMax = scrollValue;
		this.scrollPos = scrollValue;
		this.scrollTarget = scrollValue;
	}

	@Override
	public final void onEnter() {
		// The hit area equals the content rectangle from the last layout pass.
		this.hitRect.set(this.contentLeft, this.contentTop, this.contentLeft
				+ this.innerWidth, this.contentTop + this.contentHeight);
	}

	@Override
	public final void detach() {
		super.detach();
		setShown(false);
	}

	protected abstract void invalidateLayout();

	protected abstract boolean canScroll();

	protected abstract int getMaxScroll();

	protected abstract void ensureLayout();

	public void release() {
		AppBase app = AppBase.getInstance();
		// Detaches before unregistering, so the box, badge and arrows leave the touch list after
		// leaving the scene.
		detach();
		app.removeTouch(this);
		if (this.badge != null)
			app.removeTouch(this.badge);
		if (this.downArrow != null)
			app.removeTouch(this.downArrow);
		if (this.upArrow != null)
			app.removeTouch(this.upArrow);
		setShown(false);
	}

	public abstract int onInputTick(AppBase app, long elapsed);
}
