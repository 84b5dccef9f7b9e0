/*
 * Base widget on top of TouchArea holding a size, padding, rotation, zoom, a text label with a
 * font and optional wrapped lines, a drawable or flat-colour background, a state code, and one
 * direct child node that may be a group holding more. Most setters that change size, padding, text
 * or font call the onLayoutChanged hook so subclasses can place their children. Rendering runs in
 * two steps: applyTransform applies the parent's transform, then this widget's translation, clip,
 * rotation, zoom and flash alpha; draw then paints in local coordinates. The state code drives
 * isActive, the flash animation and the disabled overlay.
 */
package s1mOn.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import app.core.ResourceValue;
import app.core.TextRenderer;
import app.core.TouchArea;
import app.color.ColorUtils;
import s1mOn.graphics.Node;
import s1mOn.graphics.Renderer;
import s1mOn.debug.Log;

import java.util.ArrayList;

/**
 * General-purpose UI widget.  Supports padding, fixed sizing (includes
 * padding), 2D rotation, scaling, a text label, a drawable or flat
 * background colour, and an optional child node.
 */
public class Widget extends TouchArea
{
	public Widget()
	{
		configure(0, 0, null);
		setEnabled(false);
	}

	/**
	 * The arguments reach configure in a different order, with mode first and pressValue second.
	 */
	public Widget(int pressValue, int mode, TouchArea parent)
	{
		configure(mode, pressValue, parent);
		setEnabled(true);
	}

	protected int layer = 1;

	protected Node child = null;

	protected float width = 0.0f;
	protected float height = 0.0f;
	protected float rotation = 0.0f;
	protected float zoom = 1.0f;
	/**
	 * State code: -1 until set, 0 normal, 1 disabled (inactive, dark overlay), 2 flashing
	 * (blinking alpha, ended by advanceAnimation), 3 pressed (inactive).
	 */
	protected int state = -1;
	protected int animTimer = 0;
	protected RectF clipRect = null;
	protected Drawable background = null;
	protected float scale = 1.0f;
	protected String text = null;
	protected TextRenderer font = null;
	protected ArrayList lines = null;
	protected boolean wrapped = false;
	protected boolean autoWrap = true;
	protected int alignment = 68;
	protected int padLeft = 1;
	protected int padRight = 1;
	protected int padTop = 1;
	protected int padBottom = 1;
	protected int bgColor = 0;
	protected int borderColor = 0;

	/**
	 * Copies the layout of {@code src} and then sets the given text.
	 */
	public Widget(Widget src, String text)
	{
		copyFields(src);
		if (this.wrapped)
			setWrappedText(text, this.autoWrap);
		else
			setText(text);
	}

	/** Shared core of the copy constructors. */
	private void copyFields(Widget src)
	{
		// Copies geometry, text, font and styling, but not the child, state, clip or line list;
		// wrapped is cleared and then rebuilt by setWrappedText into this widget's own list.
		// onLayoutChanged runs last so a subclass lays out with the copied values.
		layer = src.layer;
		setPosition(src.getX(), src.getY());
		this.width = src.width;
		this.height = src.height;
		this.rotation = src.rotation;
		this.zoom = src.zoom;
		this.background = src.background;
		this.text = src.text;
		this.font = src.font;
		this.alignment = src.alignment;
		this.scale = src.scale;
		this.padLeft = src.padLeft;
		this.padRight = src.padRight;
		this.padTop = src.padTop;
		this.padBottom = src.padBottom;
		this.autoWrap = src.autoWrap;
		this.wrapped = false;
		if (src.wrapped)
		{
			setWrappedText(this.text, this.autoWrap);
		}
		this.bgColor = src.bgColor;
		this.borderColor = src.borderColor;
		onLayoutChanged();
	}

	public Widget(Widget src)
	{
		copyFields(src);
	}

	public final void setNormal()
	{
		this.state = 0;
	}

	public final void computePadding()
	{
		// Pads by fixed fractions of the size, rounded to nearest: width 200 gives left 6 and
		// right 130, height 40 gives top 1 and bottom 21, leaving the text area at the top left.
		padLeft = (int) (0.03f * width + 0.49f);
		padRight = (int) (0.65f * width + 0.49f);
		padTop = (int) (0.02f * height + 0.49f);
		padBottom = (int) (0.525f * height + 0.49f);
		onLayoutChanged();
	}

	public final boolean hasText()
	{
		return this.text != null;
	}

	public final void setUpsideDown()
	{
		this.rotation = 180.0f;
		while (this.rotation > 180.0f)
			this.rotation -= 360.0f;
		while (this.rotation < -180.0f)
			this.rotation += 360.0f;
	}

	public final float getScale()
	{
		return this.scale;
	}

	/**
	 * Finds a scale no larger than 1 that fits the text in both the padded width and the padded
	 * height, keeping the smaller of the two. Width uses the widest wrapped line or the whole
	 * text; height uses (line height + 2) per wrapped line. Example: text 300 wide in 200 − 2 =
	 * 198 gives 0.66, one 20-high line in 40 − 2 = 38 gives 1, so scale stays 0.66.
	 */
	public void fitTextScale()
	{
		if( this.text == null || this.font == null ) return;		
		
		if ( this.text != null && this.font != null )
		{
			float textWidth;
			if (this.wrapped && this.lines != null)
			{
				textWidth = 0.0f;
				for (int lineCount = this.lines.size(), index = 0; index < lineCount; ++index)
				{
					float lineWidth = this.font.measureWidth((String) this.lines.get(index));
					textWidth = ((lineWidth > textWidth) ? lineWidth : textWidth);
				}
			}
			else
			{
				textWidth = this.font.measureWidth(this.text);
			}
			float availableWidth = this.width - this.padLeft - this.padRight;
			if (textWidth > availableWidth)
			{
				this.scale = availableWidth / textWidth;
			}
			else
			{
				this.scale = 1.0f;
			}
		}
		float previousScale = this.scale;
		if ( this.text != null && this.font != null )
		{
			float lineHeight = this.font.getTextHeight();
			float totalHeight;
			if (this.wrapped && this.lines != null)
			{
				totalHeight = (lineHeight + 2.0f) * this.lines.size();
			}
			else
			{
				totalHeight = lineHeight;
			}
			float availableHeight = this.height - this.padTop - this.padBottom;
			if (totalHeight > availableHeight)
			{
				this.scale = availableHeight / totalHeight;
			}
			else
			{
				this.scale = 1.0f;
			}
		}
		if (previousScale < this.scale)
		{
			this.scale = previousScale;
		}
	}

	public final void clearFlash()
	{
		if (this.state != -1 && this.state == 2)
		{
			this.state = 0;
		}
	}

	protected void onLayoutChanged()
	{}

	public final void clearChild()
	{
		this.child = null;
	}

	@Override
	public final boolean isActive()
	{
		// Pressed and disabled widgets report inactive whatever TouchArea says.
		return ( this.state != 3 && this.state != 1 ) && super.isActive();
	}

	@Override
	public final Node nextChild()
	{
		return null;
	}

	@Override
	public final Node firstChild()
	{
		return this.child;
	}

	public final void setScale(float scale)
	{
		this.scale = (scale > 1.0f) ? 1.0f : scale;
	}

	@Override
	protected void onTransform(float worldX, float worldY, float zoom)
	{
		// Touch centre and half-extents use the incoming zoom times the widget's own zoom, rounded
		// to the nearest pixel: worldX 10, width 100 and both zooms 1 give centreX 60 and radiusX
		// 50.
		float halfWidth = 0.5f * this.width * zoom * this.zoom;
		float halfHeight = 0.5f * this.height * zoom * this.zoom;
		centerX = (int) (worldX + halfWidth + 0.5f);
		centerY = (int) (worldY + halfHeight + 0.5f);
		radiusX = (int) (halfWidth + 0.5f);
		radiusY = (int) (halfHeight + 0.5f);
	}

	@Override
	public void setLayer(int layer)
	{
		this.layer = layer;
		unit = layer;
	}

	public final void setColorAndSize(int color, int width, int height)
	{
		this.bgColor = color;
		this.width = width;
		this.height = height;
		onLayoutChanged();
	}

	public final void setPadding(int left, int right, int top, int bottom)
	{
		padLeft = left;
		padRight = right;
		padTop = top;
		padBottom = bottom;
		onLayoutChanged();
	}

	/**
	 * Same as copyFields except that layer, text, lines and wrap state are left as they are.
	 */
	public final void copyFrom(Widget other)
	{
		setPosition(other.getX(), other.getY());
		this.width = other.width;
		this.height = other.height;
		this.rotation = other.rotation;
		this.zoom = other.zoom;
		this.background = other.background;
		this.font = other.font;
		this.alignment = other.alignment;
		this.scale = other.scale;
		this.padLeft = other.padLeft;
		this.padRight = other.padRight;
		this.padTop = other.padTop;
		this.padBottom = other.padBottom;
		this.autoWrap = other.autoWrap;
		this.bgColor = other.bgColor;
		this.borderColor = other.borderColor;
		onLayoutChanged();
	}

	public final void advanceAnimation(long dt)
	{
		// Each step counts at most 49 and never below 0, so one long stall cannot end the flash
		// early; with steps of 49 the timer passes 800 on the 17th call (833), and state returns
		// to 0.
		if (this.state == 2)
		{
			dt = (dt > 49L) ? 49L : dt;
			dt = (dt >= 0L) ? dt : 0L;
			this.animTimer = (int) (dt + this.animTimer);
			if (this.animTimer > 800)
			{
				this.animTimer = 0;
				this.state = 0;
			}
		}
	}

	public final void setClipRect(RectF rect)
	{
		clipRect = rect;
	}

	public final void setText(String text)
	{
		if (font == null)
		{
			Log.shutdown();
			return;
		}
		this.text = text;
		wrapped = false;
		onLayoutChanged();
	}

	public final void setTextWithFont(String text, TextRenderer font)
	{
		this.text = text;
		this.font = font;
		wrapped = false;
		onLayoutChanged();
	}

	/**
	 * Wraps against a fixed width of 1000 instead of the widget width; wrapped becomes true only
	 * if that yields more than one line.
	 */
	public final void setWrappedText(String text, boolean fit)
	{
		if (font == null)
		{
			Log.error("Widget cannot set multi-line text without a font");
			return;
		}

		this.text = text;

		if (lines == null)
		{
			lines = new ArrayList(3);
		}
		else
		{
			lines.clear();
		}

		int lineCount = font.wrapText(text, lines, 1000);
		wrapped = lineCount > 1;
		autoWrap = fit;

		if (wrapped)
		{
			// With fit the text is scaled into the box; otherwise the wrapped block must fit the
			// height at (font height + 2) per line. For example, 3 lines of 16 need 54 and
			// overflow a 40-high box, which drops back to single-line drawing.
			if (fit)
			{
				fitTextScale();
			}
			else if (lineCount > 1)
			{
				int contentHeight = (font.getTextHeight() + 2) * lineCount;
				int boxHeight = getHeight();
				if (contentHeight > boxHeight)
				{
					Log.shutdown();
					wrapped = false;
				}
			}
		}
		onLayoutChanged();
	}

	/**
	 * Draws the background, the extra content, the text label and, when
	 * disabled, a dark overlay.
	 */
	@Override
	public void draw(Renderer renderer)
	{
		Canvas canvas = renderer.getCanvas();
		int drawWidth = (int) (width + 0.5f);
		int drawHeight = (int) (height + 0.5f);

		// A drawable background takes precedence; the flat colour, and the border stroked over it,
		// need a positive size and a non-zero colour.
		if (background != null)
		{
			background.setAlpha(renderer.getAlpha());
			background.setBounds(0, 0, drawWidth, drawHeight);
			background.draw(canvas);
		}
		else if ((width > 0.0f) && (height > 0.0f) && bgColor != 0)
		{
			Paint paint = renderer.getPaint();
			paint.reset();
			paint.setColor(bgColor);
			paint.setAlpha(renderer.getAlpha());
			canvas.drawRect(0.0f, 0.0f, drawWidth, drawHeight, paint);

			if (borderColor != 0)
			{
				paint.setColor(borderColor);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(0.0f, 0.0f, drawWidth, drawHeight, paint);
			}
		}

		drawContent(renderer);

		if (text != null && font != null)
		{
			// The default anchor is the centre of the padded area: width 200 with padLeft 6 and
			// padRight 130 puts textX at 100 − 62 = 38.
			float textX = width * 0.5f + 0.5f * (padLeft - padRight);
			float textY = height * 0.5f + 0.5f * (padTop - padBottom);
			int textAnchor = 68;

			// 65: text at the top, 66: text at the bottom, 0x10: left, 0x20: right
			if (alignment == 65)
			{
				textY = padTop + 3;
				textAnchor = 65;
			}
			else if (alignment == 66)
			{
				// Bottom alignment starts 3 px above the bottom padding and moves up by the full
				// scaled text height, so textY is the top of the block.
				textY = height - 3.0f - padBottom;
				if (font != null && text != null)
				{
					float totalHeight = wrapped
							? lines.size() * (font.getTextHeight() + 2) * scale
							: font.getTextHeight() * scale;
					textY -= totalHeight;
				}
				textAnchor = 65;
			}
			else if ((alignment & 0x10) != 0)
			{
				textAnchor = 20;
				textX = padLeft + 3;
			}
			else if ((alignment & 0x20) != 0)
			{
				textAnchor = 36;
				textX = width - 3.0f - padRight;
			}

			// Scaling is applied only when scale is more than 1% away from 1, pivoting on the text
			// anchor so that point stays put; the matching restore keeps the scale away from the
			// overlay.
			if (scale < 0.99f || scale > 1.01f)
			{
				canvas.save(Canvas.MATRIX_SAVE_FLAG);
				canvas.scale(scale, scale, textX, textY);
			}

			if (wrapped && lines != null)
			{
				// The gap between lines grows with scale (2 × scale, rounded); the start y moves
				// up by (n − 1.5) line pitches, e.g. 27 px for 3 lines of 16 with gap 2.
				int lineSpacing = (int) (2.0f * scale + 0.49f);
				float adjustedY = textY - (lines.size() - 1.5f) * (font.getTextHeight() + lineSpacing);
				font.drawLinesWithAlpha(renderer, lines, textX, adjustedY, textAnchor,
						lines.size(), lineSpacing, renderer.getAlpha());
			}
			else
			{
				font.drawText(renderer, text, textX, textY, textAnchor, renderer.getAlpha());
			}

			if (scale < 0.99f || scale > 1.01f)
			{
				canvas.restore();
			}
		}

		// Disabled widgets get a semi-transparent black wash whose opacity also follows the
		// renderer alpha.
		if (state == 1)
		{
			Paint paint = renderer.getPaint();
			paint.reset();
			paint.setColor(ColorUtils.withAlpha(0x80000000, renderer.getAlpha() / 255.0f));
			canvas.drawRect(0.0f, 0.0f, drawWidth, drawHeight, paint);
		}
	}

	/**
	 * Called between background rendering and text rendering.  Override to
	 * draw additional content within the widget bounds.
	 */
	public void drawContent(Renderer renderer)
	{}

	public final void setFont(TextRenderer font)
	{
		this.font = font;
		onLayoutChanged();
	}

	public final void setBackgroundFrom(ResourceValue resource)
	{
		this.background = resource.getDrawable();
	}

	/**
	 * The first node fills the empty child slot; later nodes go into the child only if it is a
	 * group, and true is then returned whatever the group reports.
	 */
	@Override
	public boolean addChild(Node node)
	{
		if (this.child != null)
		{
			if (this.child.isGroup())
			{
				this.child.addChild(node);
			}
			else
			{
				return false;
			}
		}
		else
		{
			this.child = node;
			node.setParent(this);
		}
		return true;
	}

	@Override
	public final boolean isGroup()
	{
		return false;
	}

	protected boolean handleTouch(int key)
	{
		return false;
	}

	public final void scaleDown(float scale)
	{
		// Fits the text first, then shrinks further by factors below 1; factors of 1 or more leave
		// the fitted scale unchanged.
		fitTextScale();
		if (scale < 1.0f)
		{
			this.scale *= scale;
		}
	}

	public final void clampWidth(int maxWidth)
	{
		if (this.width > maxWidth)
		{
			this.width = maxWidth;
		}
		onLayoutChanged();
	}

	public final void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
		onLayoutChanged();
	}

	public final void setBorderAndSize(int bg, int border, int width, int height)
	{
		borderColor = border;
		bgColor = bg;
		this.width = width;
		this.height = height;
		onLayoutChanged();
	}

	public final void setSecondLine(String text)
	{
		if (this.lines != null)
		{
			int lineCount = this.lines.size();
			if (1 < lineCount)
			{
				this.lines.set(1, text);
			}
		}
	}

	@Override
	public final int getLayer()
	{
		return this.layer;
	}

	public final void setZoom(float zoom)
	{
		this.zoom = zoom;
	}

	@Override
	public final int getHeight()
	{
		// Rounds the float size up unless the fraction is tiny: 40.2 gives 41, 40.0 gives 40.
		return (int) (height + 0.99f);
	}

	/**
	 * Base widget rendering: walks the parent chain, applies translation +
	 * clip/rotation/zoom transforms.
	 */
	@Override
	public final void applyTransform(Renderer renderer)
	{
		// The parent goes first so its transform is already on the canvas when this widget's
		// translation, clip, rotation and zoom are added.
		if (parent != null)
		{
			parent.applyTransform(renderer);
		}

		applyTranslation(renderer);

		Canvas canvas = renderer.getCanvas();

		if (clipRect != null)
		{
			// The rectangle is shifted by the negated widget position for the clip and shifted
			// back afterwards, so the stored rectangle is left as it was.
			clipRect.offset(-getX(), -getY());
			canvas.clipRect(clipRect);
			clipRect.offset(getX(), getY());
		}
		// Rotations within ±1 degree are skipped; otherwise the canvas turns by the negated angle
		// about the point (width, height).
		if (rotation > 1.0f || rotation < -1.0f)
		{
			int drawWidth = (int) (width + 0.5f);
			int drawHeight = (int) (height + 0.5f);
			canvas.rotate(-rotation, drawWidth, drawHeight);
		}
		if (zoom < 0.99f || zoom > 1.01f)
		{
			canvas.scale(zoom, zoom);
		}
		// While flashing, alpha drops to 0.3 for the upper half of every 100 units of animTimer,
		// which makes the widget blink.
		if (state == 2)
		{
			renderer.setAlpha(((animTimer % 100) > 50) ? 0.3f : 1.0f);
		}
	}

	public final void setActive(boolean active)
	{
		setEnabled(active);
		setVisible(active);
	}

	@Override
	public final boolean isFocusable()
	{
		// Only a widget with no child can take focus.
		return this.child == null;
	}

	/**
	 * Sizes the widget to the background's intrinsic size times the factors; with no background it
	 * returns false and changes nothing.
	 */
	public final boolean sizeFromDrawable(float xScale, float yScale)
	{
		if (this.background == null)
		{
			return false;
		}
		this.width = this.background.getIntrinsicWidth() * xScale;
		this.height = this.background.getIntrinsicHeight() * yScale;
		onLayoutChanged();
		return true;
	}

	public final boolean sizeFromDrawableUniform(float scale)
	{
		return sizeFromDrawable(scale, scale);
	}

	@Override
	public final int getWidth()
	{
		return (int) (width + 0.99f);
	}

	@Override
	public boolean removeChild(Node node)
	{
		// A direct child is dropped outright; otherwise removal is passed into a group child.
		if (this.child == node)
		{
			this.child = null;
			return true;
		}
		if (this.child != null && this.child.isGroup())
		{
			return this.child.removeChild(node);
		}
		return false;
	}

	public final void scaleUp(float factor)
	{
		this.scale *= factor;
		if (this.scale > 1.0f)
		{
			this.scale = 1.0f;
		}
	}

	public final float getScaledHeight()
	{
		// Only the widget's own zoom counts here, not any parent's.
		return height * zoom;
	}

	public final float getScaledWidth()
	{
		return width * zoom;
	}

	public final int getState()
	{
		return state;
	}

	public final void clearState()
	{
		this.state = 0;
	}

	public final void setDisabled()
	{
		this.state = 1;
	}

	public final void setPressed()
	{
		this.state = 3;
	}

	public final void setFlash()
	{
		this.state = 2;
	}

	public final void reset()
	{
		this.state = 0;
	}
}
