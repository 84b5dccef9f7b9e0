/*
 * Holds one sprite inside a group that serves as this widget's child, with the text label drawn
 * along the top. onLayoutChanged subtracts margins, text height and either the insets or a second
 * pair of margins from the bounds. It then scales the sprite uniformly to 95% of the tighter fit
 * and puts it near the bottom, or centred when there is no text. The margin and inset setters and
 * fitScale each re-run that layout at once.
 */
package s1mOn.widget;

import s1mOn.graphics.Group;
import s1mOn.graphics.Node;
import s1mOn.graphics.Renderer;
import s1mOn.debug.Log;

/**
 * Widget that shows a single Sprite inside a group child.  The sprite is
 * scaled to fit the widget bounds (minus margin and optional insets); the
 * text label is drawn at the top and the sprite sits below it.
 */
public final class SpriteBoxWidget extends Widget
{
	private SpriteBoxWidget()
	{
		sprite = null;
	}

	protected int margin = 3;
	protected int insetLeft = 0;
	protected int insetRight = 0;
	protected int insetTop = 0;
	protected int insetBottom = 0;
	protected boolean useInsets = false;

	protected final Sprite sprite;

	public SpriteBoxWidget(Sprite sprite)
	{
		configure(1, 50, null);
		setEnabled(true);
		this.child = new Group(4);
		this.child.setParent(this);
		this.sprite = sprite;
		if (this.child != null && this.child.isGroup())
		{
			this.child.addChild(sprite);
		}
		else
		{
			this.child = sprite;
			sprite.setParent(this);
		}
		this.sprite.setVisible(true);
	}

	@Override
	public final void onLayoutChanged()
	{
		// A zero sprite size would make the fit ratios below infinite, so layout is skipped.
		if (sprite.getHeight() <= 0 || sprite.getWidth() <= 0)
		{
			Log.error("WidgetSpriteBox.updateLayout: sprite zero size");
			return;
		}

		float textHeight = 0.0f;
		if (text != null && font != null)
		{
			float lineHeight = font.getTextHeight() * scale + 1.0f;
			if (wrapped)
			{
				lineHeight = (lineHeight + 2.0f) * lines.size();
			}
			textHeight = lineHeight;
		}

		// Without insets the margin comes off the height four times but off the width only twice.
		// For 100×100, margin 3, no text and padTop 1: innerHeight 100 − 6 − 1 − 6 = 87,
		// innerWidth 94.
		float innerHeight = height - (margin * 2) - (textHeight + padTop);
		float innerWidth = width - (margin * 2);

		if (useInsets)
		{
			innerHeight -= insetTop + insetBottom;
			innerWidth -= insetLeft + insetRight;
		}
		else
		{
			innerHeight -= (margin * 2);
		}

		// A 50×50 sprite in that example gets min(87/50, 94/50) × 0.95 = 1.74 × 0.95 ≈ 1.65, so it
		// stays slightly inside the inner box.
		float heightRatio = innerHeight / sprite.getHeight();
		float widthRatio = innerWidth / sprite.getWidth();
		float scaleFactor = (heightRatio < widthRatio ? heightRatio : widthRatio) * 0.95f;

		sprite.setScale(scaleFactor);

		float iconX = (width - sprite.getScaledWidth()) * 0.5f;
		// With text the sprite sits margin px above the bottom edge, leaving the top for the
		// label; with no text it is centred vertically.
		float iconY = (height - sprite.getScaledHeight()) - margin;
		if (text == null)
		{
			iconY = (height - sprite.getScaledHeight()) * 0.5f;
		}

		if (useInsets)
		{
			iconX += insetLeft - insetRight;
			iconY += insetTop - insetBottom;
		}

		sprite.setPosition(iconX, iconY);
	}

	@Override
	public final void setLayer(int layer)
	{
		super.setLayer(layer);
		sprite.setLayer(layer + 1);
	}

	@Override
	public final void draw(Renderer renderer)
	{
		// Forces top-aligned text on every draw, overriding any alignment copied or set earlier.
		alignment = 65;
		super.draw(renderer);
	}

	@Override
	public final boolean addChild(Node node)
	{
		if (child != null && child.isGroup())
		{
			return child.addChild(node);
		}
		return false;
	}

	@Override
	public final boolean removeChild(Node node)
	{
		if (child != null && child.isGroup())
		{
			return child.removeChild(node);
		}
		return false;
	}

	public final void setUseInsets(boolean use)
	{
		useInsets = use;
		onLayoutChanged();
	}

	public final void setBottomInset(int bottom)
	{
		// Clears the other three insets; the values only take effect while useInsets is on.
		insetLeft = 0;
		insetRight = 0;
		insetTop = 0;
		insetBottom = bottom;
		onLayoutChanged();
	}

	public final void setMargin(int px)
	{
		margin = px;
		onLayoutChanged();
	}

	public final void fitScale(float maxScale)
	{
		if (text == null || font == null)
		{
			return;
		}
		// Unlike Widget.fitTextScale, this can raise the scale above 1, up to maxScale, by
		// comparing the single-line text width with the padded width.
		float textWidth = font.measureWidth(text);
		float availableWidth = width - padLeft - padRight;
		scale = availableWidth / textWidth;
		if (scale > maxScale)
		{
			scale = maxScale;
		}
		onLayoutChanged();
	}
}
