/*
 * Shows a touchable speech-bubble panel that wraps text into lines with a TextRenderer and pages
 * through them. show attaches it under a node and registers it for touch. Each update consumes a
 * key press to advance one page; past the last line it either switches the StateMachine to
 * targetState or hides itself. draw paints an optional outline, then a skin, or a rounded
 * border-and-fill box with a pointer placed by shapeType, then the visible lines. Padding and font
 * changes empty the wrapped lines so that update re-wraps them.
 */
package s1mOn.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import app.color.ColorUtils;
import app.core.AppBase;
import app.core.ResourceValue;
import app.core.StateMachine;
import app.core.TextRenderer;
import app.core.TouchArea;
import s1mOn.debug.Log;
import s1mOn.graphics.Node;
import s1mOn.graphics.Renderer;

public final class TalkBox extends TouchArea
{
	// per shape type: x in percent of width, y in percent of height, rotation in degrees
	static final int[] shapeLayouts;
	/**
	 * Scratch arrays for the pointer triangle, shared by all instances and overwritten on each
	 * draw.
	 */
	protected static int[] vertexColors;
	protected static float[] vertexCoords;
	protected int depth = 1;
	protected Node child = null;
	protected Drawable skin = null;
	protected Drawable icon = null;
	protected int clearColor = 0;
	protected int fillColor = Color.WHITE;
	protected int borderColor = Color.BLACK;
	protected RectF bounds = new RectF();
	protected int width;
	protected int height;
	protected int padding = 0;
	protected int margin = 0;
	protected int spacing = 0;
	protected int scrollPos = 0;
	protected int shapeType = 0;
	protected int outlineWidth = 0;
	protected int outlineColor = 0;
	protected int cornerRadius = 0;
	/**
	 * Derived by applyPadding from the box size and padding.
	 */
	protected int textX = 0;
	protected int textY = 0;
	protected int innerWidth = 0;
	protected int innerHeight = 0;
	/**
	 * Half the vertical space left over after the whole lines, which centres the text block.
	 */
	protected int textOffsetY = 0;
	protected String text = null;
	/**
	 * Filled by font.wrapText and kept between layouts; update re-wraps when it is empty.
	 */
	protected ArrayList wrappedLines = null;
	protected int lineCount = 0;
	protected TextRenderer font = null;
	protected int linesPerView = 0;
	protected int lineGap = 0;
	/**
	 * If set along with a nonzero targetState, finishing the last page switches this state instead
	 * of hiding the box.
	 */
	private StateMachine stateOwner = null;
	private int stateIndex = 0;
	private int targetState = 0;
	
	private TalkBox()
	{
		super();
	}
	
	/**
	 * Padding 8 gives a text inset of 11 and an inner width of width - 22.
	 */
	public TalkBox(final int width, final int height)
	{
		super();
		this.width = width;
		this.height = height;
		this.mode = 1;
		this.enabled = true;
		this.pressValue = 50;
		this.applyPadding(8);
	}
	
	private void setShown(final boolean shown)
	{
		this.setEnabled(shown);
		this.setVisible(shown);
	}
	
	/**
	 * The text inset is padding + 3 on each side and the corner radius equals padding. Clearing
	 * wrappedLines makes update re-wrap to the new inner width.
	 */
	private void applyPadding(final int padding)
	{
		this.textX = padding + 3;
		this.textY = padding + 3;
		this.innerWidth = this.width - (padding + 3) * 2;
		this.innerHeight = this.height - (padding + 3) * 2;
		this.cornerRadius = padding;
		if (this.wrappedLines != null)
		{
			this.wrappedLines.clear();
		}
	}
	
	/**
	 * Fits lines of textHeight + lineGap into innerHeight and halves the remainder into
	 * textOffsetY. With innerHeight 100, height 14 and gap 2, 6 lines fit with 4 px left over, so
	 * the offset is 2. Returns false and calls Log.shutdown when text or font is missing, or when
	 * there is text but no line fits.
	 */
	private boolean layoutText()
	{
		boolean ok = false;
		if (this.text != null && this.font != null)
		{
			this.linesPerView = this.innerHeight / (this.lineGap + this.font.getTextHeight());
			this.textOffsetY = this.innerHeight - this.linesPerView * (this.lineGap + this.font.getTextHeight()) >> 1;
			if (this.wrappedLines == null)
			{
				final int sizeEstimate = this.font.measureWidth(this.text) / this.innerWidth + 2;
				this.wrappedLines = new ArrayList(sizeEstimate);
			}
			this.lineCount = this.font.wrapText(this.text, this.wrappedLines, this.innerWidth);
			if (this.linesPerView > 0 || this.lineCount <= 0)
			{
				ok = true;
			}
			else
			{
				Log.shutdown();
			}
		}
		else
		{
			Log.shutdown();
		}
		return ok;
	}
	
	public final int update(final AppBase app)
	{
		// update needs wrappedLines to exist, which happens once setText runs with a font set.
		if (this.wrappedLines.size() == 0 && this.text != null && this.text.length() > 0)
		{
			this.layoutText();
		}
		final int maxLines = this.lineCount - 1;
		// Both key checks run every call, whatever the first one returns.
		boolean visitNext = app.consumeKeyPress(this.pressValue);
		if (app.consumeKeyPress(5))
		{
			visitNext = true;
		}
		if (visitNext)
		{
			// With 10 lines and 4 per view, scrollPos goes 0, 4, 8; the next step to 12 passes
			// maxLines 9, which ends the box, and is then clamped to 9.
			this.scrollPos += this.linesPerView;
			if (this.scrollPos > maxLines)
			{
				// past the last page: switch state if one is set, otherwise close
				boolean visible = false;
				if (this.stateOwner != null)
				{
					final int index = this.targetState;
					// targetState 0 means no switch, so the box hides instead.
					if (index != 0)
					{
						visible = true;
						if (this.stateOwner == null)
						{
							Log.error("ScrollBox.gotoState: stateOwner undefiend");
						}
						else
						{
							this.stateOwner.setState(index);
						}
					}
				}
				if (!visible)
				{
					this.visible = false;
					this.enabled = false;
				}
			}
			if (this.scrollPos > maxLines)
			{
				this.scrollPos = maxLines;
			}
			if (this.scrollPos < 0)
			{
				this.scrollPos = 0;
			}
		}
		return 0;
	}
	
	@Override
	public final Node firstChild()
	{
		return this.child;
	}
	
	/**
	 * Sets the touch centre and half-extents from the scaled size, rounded to nearest. Width 100,
	 * scale 1.5 and translateX 10 give radiusX 75 and centerX 85.
	 */
	@Override
	protected final void onTransform(final float translateX, final float translateY, final float scale)
	{
		final float halfWidth = 0.5f * this.width * scale;
		final float halfHeight = 0.5f * this.height * scale;
		this.centerX = (int)(translateX + halfWidth + 0.5f);
		this.centerY = (int)(translateY + halfHeight + 0.5f);
		this.radiusX = (int)(halfWidth + 0.5f);
		this.radiusY = (int)(halfHeight + 0.5f);
	}
	
	/**
	 * Also stores the layer in unit and puts the child, or each member of a group child, one layer
	 * above.
	 */
	@Override
	public final void setLayer(final int layer)
	{
		this.depth = layer;
		this.unit = layer;
		if (this.child != null)
		{
			if (this.child.isGroup())
			{
				for (Node c = this.child.firstChild(); c != null; c = this.child.nextChild())
				{
					c.setLayer(this.depth + 1);
				}
			}
			else
			{
				this.child.setLayer(this.depth + 1);
			}
		}
	}
	
	public final void setText(final String text)
	{
		this.scrollPos = 0;
		this.text = text;
		this.layoutText();
	}
	
	@Override
	public final void draw(final Renderer render)
	{
		final Canvas g = render.getCanvas();
		final Paint paint = render.getPaint();
		paint.reset();
		final int alpha = render.getAlpha();
		// A clearColor of 0 skips the full-canvas fill.
		if (this.clearColor != 0)
		{
			g.drawColor(this.clearColor);
		}
		if (this.outlineWidth > 0 && this.outlineWidth != 0)
		{
			paint.reset();
			final int outlineArgb = ColorUtils.withAlpha(this.outlineColor, render.getAlpha());
			paint.setColor(outlineArgb);
			g.drawRect(-this.outlineWidth, -this.outlineWidth, this.width + this.outlineWidth, this.height + this.outlineWidth, paint);
		}
		if (this.skin != null)
		{
			this.skin.setAlpha(alpha);
			this.skin.setBounds(0, 0, this.width, this.height);
			this.skin.draw(g);
		}
		else
		{
			this.bounds.left = 0.0f;
			this.bounds.top = 0.0f;
			this.bounds.right = this.width;
			this.bounds.bottom = this.height;
			// Both rectangles use half the corner radius for their corners, and the fill is inset
			// by the other half. Radius 8 leaves a 4 px border band, and radius 9 a 5 px band.
			// With borderColor 0, no border is drawn and the fill covers the whole box with the
			// full radius.
			int border = this.cornerRadius >> 1;
			int offsetX = this.cornerRadius - border;
			int offsetY = this.cornerRadius - border;
			if (this.borderColor == 0)
			{
				offsetY = (offsetX = 0);
				border = this.cornerRadius;
			}
			if (offsetX > 0)
			{
				paint.reset();
				paint.setColor(this.borderColor);
				paint.setAlpha(alpha);
				g.drawRoundRect(this.bounds, border, border, paint);
			}
			// Rotation happens around the anchor, so the pointer points outward from that corner.
			if (this.shapeType > 0 && this.shapeType < 5)
			{
				final int cx = this.width * TalkBox.shapeLayouts[this.shapeType * 3 + 0] / 100;
				final int cy = this.height * TalkBox.shapeLayouts[this.shapeType * 3 + 1] / 100;
				final int angle = TalkBox.shapeLayouts[this.shapeType * 3 + 2];
				g.save();
				g.translate(cx, cy);
				g.rotate(angle);
				if (this.icon != null)
				{
					// Centres the icon on the anchor, shifted by the border inset.
					g.translate(offsetX - (this.icon.getIntrinsicWidth() >> 1), offsetY - (this.icon.getIntrinsicHeight() >> 1));
					this.icon.setBounds(0, 0, this.icon.getIntrinsicWidth(), this.icon.getIntrinsicHeight());
					this.icon.draw(g);
				}
				else
				{
					// no icon: draw a filled triangle pointer with border lines
					final int halfRadius = this.cornerRadius >> 1;
					paint.reset();
					paint.setStyle(Paint.Style.FILL_AND_STROKE);
					TalkBox.vertexColors[0] = this.fillColor;
					TalkBox.vertexColors[1] = this.fillColor;
					TalkBox.vertexColors[2] = this.fillColor;
					TalkBox.vertexCoords[0] = -this.cornerRadius - halfRadius;
					TalkBox.vertexCoords[1] = -this.cornerRadius - halfRadius;
					TalkBox.vertexCoords[2] = this.cornerRadius * 3;
					TalkBox.vertexCoords[3] = this.cornerRadius;
					TalkBox.vertexCoords[4] = this.cornerRadius;
					TalkBox.vertexCoords[5] = this.cornerRadius * 3;
					g.drawVertices(Canvas.VertexMode.TRIANGLES, 6, TalkBox.vertexCoords, 0, null, 0, TalkBox.vertexColors, 0, null, 0, 0, paint);
					TalkBox.vertexCoords[2] -= halfRadius;
					TalkBox.vertexCoords[3] -= halfRadius;
					TalkBox.vertexCoords[4] -= halfRadius;
					TalkBox.vertexCoords[5] -= halfRadius;
					paint.setColor(this.borderColor);
					paint.setStrokeWidth(offsetX);
					paint.setStrokeCap(Paint.Cap.BUTT);
					g.drawLine(TalkBox.vertexCoords[0], TalkBox.vertexCoords[1], TalkBox.vertexCoords[2], TalkBox.vertexCoords[3], paint);
					g.drawLine(TalkBox.vertexCoords[0], TalkBox.vertexCoords[1], TalkBox.vertexCoords[4], TalkBox.vertexCoords[5], paint);
				}
				g.restore();
			}
			// offsetY always equals offsetX, so one inset serves all four sides.
			this.bounds.left += offsetX;
			this.bounds.top += offsetX;
			this.bounds.right -= offsetX;
			this.bounds.bottom -= offsetX;
			paint.reset();
			paint.setColor(this.fillColor);
			paint.setAlpha(alpha);
			g.drawRoundRect(this.bounds, border, border, paint);
		}
		// Draws lines scrollPos through scrollPos + linesPerView - 1, cut off at the last wrapped
		// line.
		final int firstLine = this.scrollPos;
		final int endLine = this.linesPerView + this.scrollPos - 1;
		final int lastOffset = (endLine > this.lineCount - 1) ? (this.lineCount - 1) : endLine;
		final float x = this.textX;
		final float y = this.textY + this.textOffsetY;
		int anchor = 17;
		final int gap = this.lineGap;
		this.font.drawLines(render, this.wrappedLines, x, y, anchor, firstLine, lastOffset, gap);
	}
	
	public final void setFont(final TextRenderer font)
	{
		this.font = font;
		if (this.wrappedLines != null)
		{
			this.wrappedLines.clear();
		}
	}
	
	/**
	 * With no icon, draw falls back to the triangle pointer.
	 */
	public final void setIcon(final ResourceValue image)
	{
		if (image != null)
		{
			this.icon = image.getDrawable();
		}
		else
		{
			this.icon = null;
		}
	}
	
	public final void setStateOwner(final StateMachine owner)
	{
		this.stateOwner = owner;
	}
	
	/**
	 * The first node becomes the child. Later nodes go into the child only when it is a group and
	 * are otherwise dropped; the result is true either way.
	 */
	@Override
	public final boolean addChild(final Node node)
	{
		if (this.child == null)
		{
			this.child = node;
			node.setParent(this);
		}
		else if (this.child.isGroup())
		{
			this.child.addChild(node);
		}
		return true;
	}
	
	@Override
	public final Node nextChild()
	{
		return null;
	}
	
	public final void setTargetState(final int targetState)
	{
		this.targetState = targetState;
	}
	
	public final void setColors(final int fillColor, final int borderColor)
	{
		this.fillColor = fillColor;
		this.borderColor = borderColor;
	}
	
	@Override
	public final void applyTransform(final Renderer render)
	{
		if (this.parent != null)
		{
			this.parent.applyTransform(render);
		}
		this.applyTranslation(render);
	}
	
	@Override
	public final boolean removeChild(final Node node)
	{
		boolean ok = false;
		if (this.child != null)
		{
			// Any other node is passed to a group child to remove, and the child itself is
			// cleared.
			if (node != this.child && this.child.isGroup())
			{
				ok = this.child.removeChild(node);
			}
			else if (node == this.child)
			{
				this.child = null;
				ok = true;
			}
		}
		return ok;
	}
	
	public final void setPadding(final int padding)
	{
		this.applyPadding(padding);
	}
	
	@Override
	public final boolean isGroup()
	{
		return false;
	}
	
	@Override
	public final int getLayer()
	{
		return this.depth;
	}
	
	public final void setShapeType(final int shapeType)
	{
		this.shapeType = shapeType;
	}
	
	/**
	 * Detaches from any earlier parent first, then attaches under node, registers for touch and
	 * restarts at the first page.
	 */
	public final void show(final Node node)
	{
		if (this.parent != null)
		{
			this.hide();
		}
		node.addChild(this);
		AppBase.getInstance().addTouch(this);
		this.setShown(true);
		this.scrollPos = 0;
	}
	
	@Override
	public final int getHeight()
	{
		return (int)(this.height + 0.99f);
	}
	
	/**
	 * Also resets the outline colour to a fixed ARGB value; draw skips the outline when the width
	 * is 0 or less.
	 */
	public final void setOutlineWidth(final int width)
	{
		this.outlineWidth = width;
		this.outlineColor = -2130715342;
	}
	
	@Override
	public final int getWidth()
	{
		return (int)(this.width + 0.99f);
	}
	
	@Override
	public final void onEnter()
	{
	}
	
	/**
	 * After the base detach the box is hidden and disabled; hide also unregisters the touch area.
	 */
	@Override
	public final void detach()
	{
		super.detach();
		this.setShown(false);
	}
	
	public final void hide()
	{
		this.detach();
		AppBase.getInstance().removeTouch(this);
		this.setShown(false);
	}
	
	static
	{
		shapeLayouts = new int[] { 0, 0, 0, 0, 0, 0, 100, 0, 90, 100, 100, 180, 0, 100, 270 };
		TalkBox.vertexColors = new int[6];
		TalkBox.vertexCoords = new float[6];
	}
}
