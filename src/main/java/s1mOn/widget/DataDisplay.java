package s1mOn.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import app.core.ResourceValue;
import s1mOn.debug.Log;
import s1mOn.graphics.Node;
import s1mOn.graphics.Renderer;

/**
 * This class displays data values symbolically.<p>
 * There are different render modes:
 * <ul>
 * <li>0 = vertical bar, filled from the top edge</li>
 * <li>1 = vertical bar, filled from the bottom edge</li>
 * <li>2 = horizontal bar</li>
 * <li>3 = vertical pointer</li>
 * <li>4 = horizontal pointer</li>
 * <li>5 = meter</li>
 * </ul> 
 *
 */
public final class DataDisplay extends Node
{
	protected int depth				= 1;

	protected Widget child			= null;
	protected float width			= 0;
	protected float height			= 0;
	protected Drawable icon			= null;
	protected int halfWidth			= 20;
	protected int halfHeight		= 20;

	protected RectF bounds			= new RectF();
	protected int mode				= 0;
	protected float fraction		= 0;
	protected int fillColor			= Color.BLACK;
	protected int strokeColor		= Color.WHITE;
	protected int barColor			= Color.WHITE;



	private DataDisplay()
	{
		// nothing to do
	}

	/**
	 * Constructs a data display element.
	 * @param	mode			one of the six render modes
	 * @param	iconResource	resource for the optional icon
	 */

	public DataDisplay(int mode, ResourceValue iconResource)
	{

		// Modes outside 0..5 are logged and fall back to mode 0, so draw always reaches one of
		// the switch cases.
		if (mode < 0 || mode >= 6)
		{
			Log.error("DataDisplay illegal mode");

			mode = 0;
		}

		if (iconResource != null)
			icon = iconResource.getDrawable();

		this.mode		= mode;

		if (icon != null)
		{
			// Half extents default to 20 and otherwise follow the icon; a 48x32 icon gives 24 and
			// 16.
			halfWidth	= icon.getIntrinsicWidth() >> 1;
			halfHeight	= icon.getIntrinsicHeight() >> 1;
		}
	}

	/**
	 * @inherit
	 */

	@Override
	public final Node firstChild()
	{
		return child;
	}

	/**
	 * Sets the fraction of the fill region. A value of 1 fills the complete interval, a value of 0 none.
	 * @param	fraction	0 &le; fraction &le; 1
	 */

	public final void setFraction(float fraction)
	{
		// Clamped to 0..1 so bars, pointer bands and the meter sector stay inside the frame.
		this.fraction = fraction;

		if (this.fraction > 1.0f)
			this.fraction = 1.0f;

		if (this.fraction < 0.0f)
			this.fraction = 0.0f;
	}

	/**
	 * @inherit
	 */

	@Override
	public final void setLayer(int layer)
	{
		this.depth = layer;

		// The child is kept one layer above this element.
		if (child != null)
			child.setLayer(depth + 1);
	}

	/**
	 * Sets the colors used in rendering.
	 * @param	fillColor		color drawn behind the fill gauge
	 * @param	fillGaugeColor	color of the fill gauge
	 * @param	strokeColor		frame color
	 */

	public final void setColors(int fillColor, int fillGaugeColor, int strokeColor)
	{
		this.fillColor	= fillColor;
		this.strokeColor= strokeColor;
		this.barColor	= fillGaugeColor;
	}

	/**
	 * Sets an optional child element, i.e., a widget. If no child element is set, the optional icon is used if present.
	 * @return	true on success
	 */

	public final boolean setChild(Widget child)
	{
		this.child = child;

		if (this.child != null)
		{
			child.setParent(this);
			// Half extents follow the child's size so draw can centre the child on the indicator
			// point.
			halfWidth	= this.child.getWidth() >> 1;
			halfHeight	= this.child.getHeight() >> 1;
		}

		return true;
	}

	/**
	 * @inherit
	 */

	@Override
	public final void draw(Renderer renderer)
	{

		// Elements smaller than 4 pixels on either side draw nothing, not even the frame.
		if (width < 4 || height < 4)
			return;

		Canvas canvas	= renderer.getCanvas();
		Paint paint		= renderer.getPaint();

		// Clears state left by earlier nodes. Each block below sets colour before alpha, because
		// setColor also replaces the alpha.
		paint.reset();

		float confidence;
		float offset = 0.01f;
		int centerX = 0;
		int centerY = 0;
		int layer = renderer.getAlpha();

		// Each case draws background, indicator, then frame, so the frame stays on top. centerX
		// and centerY end up at the point where the marker goes.
		switch (mode)
		{
		case 0:
		case 1:
		case 2:
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(fillColor);
			paint.setAlpha(layer);
			canvas.drawRect(bounds, paint);

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(barColor);
			paint.setAlpha(layer);

			confidence = 0.5f;

			if (mode == 0)
			{
				centerX = (int)(width * confidence + 0.5f);
				// With height 100 and fraction 0.3 the bar spans 0..30 and the marker sits at y
				// 30. The small offset lifts values just below an integer before truncation.
				centerY = (int)(height * fraction + offset);
				canvas.drawRect(0, 0, width, height * fraction, paint);
			}
			else if (mode == 1)
			{
				centerX = (int)(width * confidence + 0.5f);
				// The same bar grown from the bottom: height 100 and fraction 0.3 span 70..100,
				// with the marker at y 70.
				centerY = (int)((1 - fraction) * height + offset);
				canvas.drawRect(0, (1 - fraction) * height, width, height, paint);
			}
			else
			{
				centerY = (int)(height * confidence + 0.5f);
				centerX = (int)(width * fraction + offset);
				canvas.drawRect(0, 0, width * fraction, height, paint);
			}

			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(strokeColor);
			paint.setAlpha(layer);
			canvas.drawRect(bounds, paint);

			break;

		case 3:
		case 4:
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(fillColor);
			paint.setAlpha(layer);
			canvas.drawRect(bounds, paint);

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(barColor);
			paint.setAlpha(layer);

			confidence = 0.2f;

			if (mode == 3)
			{
				centerX = (int)(width * 0.5f + 0.5f);
				centerY = (int)(height * fraction + offset);
				// The pointer is a band reaching 0.2 of the length on each side of the position,
				// clipped to the frame. Height 100 gives 30..70 at fraction 0.5 and 0..20 at
				// fraction 0.
				float bandTop = centerY - confidence * height;
				float bandBottom = centerY + confidence * height;

				if (bandTop < 0)
					bandTop=0;

				if (bandBottom > height)
					bandBottom=height;

				canvas.drawRect(0, bandTop, width, bandBottom, paint);
			}
			else
			{
				centerY = (int)(height * 0.5f + 0.5f);
				centerX = (int)(width * fraction + offset);
				float bandLeft = centerX - confidence * width;
				float bandRight = centerX + confidence * width;

				if (bandLeft < 0)
					bandLeft=0;

				if (bandRight > width)
					bandRight=width;

				canvas.drawRect(bandLeft, 0, bandRight, height, paint);
			}

			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(strokeColor);
			paint.setAlpha(layer);
			canvas.drawRect(bounds, paint);

			break;

		case 5:
			// The sweep starts at 3 o'clock and runs clockwise on screen, as drawArc measures
			// angles.
			float angle = 360.0f * fraction;

			paint.setColor(fillColor);
			paint.setAlpha(layer);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawArc(bounds, 0, 360, true, paint);

			paint.setColor(barColor);
			paint.setAlpha(layer);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawArc(bounds, 0, angle, true, paint);

			double angleRadians = Math.toRadians(angle);

			// Point on the rim at the end of the sweep. With bounds 0..100 and fraction 0.25 the
			// angle is 90, so the needle ends at (50, 100), the bottom.
			centerX = (int)(0.5 * (bounds.left + bounds.right + width * Math.cos(angleRadians)));
			centerY = (int)(0.5 * (bounds.top + bounds.bottom + height * Math.sin(angleRadians)));

			paint.setColor(strokeColor);
			paint.setAlpha(layer);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawArc(bounds, 0, 360, true, paint);

			canvas
					.drawLine(0.5f * (bounds.left + bounds.right), 0.5f * (bounds.top + bounds.bottom), centerX,
							centerY, paint);

			break;
		}

		// A marker appears only when the half width is above 1. A child is only positioned here;
		// an icon is drawn centred on the point; otherwise a dot of radius halfWidth is drawn.
		if (halfWidth > 1)
			if (child != null)
			{
				child.setPosition(centerX - halfWidth, centerY - halfHeight);
			}
			else if (icon != null)
			{
				icon.setBounds(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);

				icon.draw(canvas);
			}
			else
			{
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setColor(strokeColor);
				paint.setAlpha(layer);
				canvas.drawCircle(centerX, centerY, halfWidth,
						paint);
			}


	}

	/**
	 * @inherit
	 */

	@Override
	public final boolean addChild(Node child)
	{
		// General children are refused; only setChild attaches one.
		return false;
	}

	/**
	 * Sets the horizontal and vertical size of the element.
	 * @param	size			size in pixels
	 */

	public final void setSize(int size)
	{
		width	= size;
		height	= size;
	}

	/**
	 * Compensates the horizontal and vertical size for the orientation of the display element.
	 * @param	larger			value > smaller in pixels
	 * @param	smaller			value
	 */

	public final void setSizeByMode(int larger, int smaller)
	{
		// Modes 2 and 4 are laid out wide; every other mode takes the larger value as its height.
		if (mode == 2 || mode == 4)
		{
			height	= smaller;
			width	= larger;
		}
		else
		{
			height	= larger;
			width	= smaller;
		}
	}

	/**
	 * @inherit
	 */

	@Override
	public final void applyTransform(Renderer renderer)
	{

		if (parent != null)
			parent.applyTransform(renderer);

		applyTranslation(renderer);
	}

	/**
	 * @inherit
	 */

	@Override
	public final boolean removeChild(Node child)
	{

		if (this.child == child)
		{
			this.child = null;

			return true;
		}

		return false;
	}

	/**
	 * Sizes box containing optional icon to the given size. Size is interpreted as horizontal and vertical extension.
	 * @param	orthogonalSize	size
	 */

	public final void fitToSize(int orthogonalSize)
	{
		int halfSize = orthogonalSize >> 1;

		if (child != null)
		{
			int originalHeight = child.getHeight();
			int originalWidth = child.getWidth();
			// The zoom maps the child's height onto half the requested size; a request of 64 for a
			// 64 pixel child gives 0.5.
			float scaleH = halfSize / (float)originalHeight;

			child.setZoom(scaleH);

			if (!child.sizeFromDrawableUniform(scaleH))
				child.sizeFromDrawable(originalWidth, originalHeight);

			halfWidth = (int)child.getScaledWidth();
			halfHeight = (int)child.getScaledHeight();
		}
		else if (icon != null)
		{
			int currentHeight = icon.getIntrinsicHeight() >> 1;
			int currentWidth = icon.getIntrinsicWidth() >> 1;
			// The tolerance is a quarter of the larger intrinsic half extent, plus one.
			int delta = (((currentHeight > currentWidth) ? currentHeight : currentWidth) >> 2) + 1;

			float factor = currentHeight / (float)currentWidth;

			if (factor > 1)
			{
				halfWidth = (int)(halfSize / factor);
				halfHeight = halfSize;
			}
			else
			{
				halfWidth = halfSize;
				halfHeight = (int)(factor * halfSize);
			}

			// If the fitted size is within delta of the intrinsic size on both axes, the intrinsic
			// half extents are kept. A 40x40 icon fitted to 44 gives 22 against 20, which is
			// within 6, so 20 stays.
			if (((currentHeight - halfHeight) < delta && (currentHeight - halfHeight) > -delta) &&
							((currentWidth - halfWidth) < delta && (currentWidth - halfWidth) > -delta))
			{
				halfWidth	= currentWidth;
				halfHeight	= currentHeight;
			}
		}
		else
		{
			halfWidth	= halfSize;
			halfHeight	= halfSize;
		}
	}

	/**
	 * @inherit
	 */

	@Override
	public final Node nextChild()
	{
		return null;
	}

	/**
	 * @inherit
	 */

	@Override
	public final boolean isGroup()
	{
		return false;
	}

	/**
	 * @inherit
	 */

	@Override
	public final int getLayer()
	{
		// Returns the layer set by setLayer.
		return depth;
	}

	/**
	 * @inherit
	 */

	@Override
	public final int getHeight()
	{
		// Rounds up: 10.2 gives 11, while 10.0 stays 10.
		return (int)(height + 0.99f);
	}

	/**
	 * @inherit
	 */

	@Override
	public final int getWidth()
	{
		return (int)(width + 0.99f);
	}

	/**
	 * @inherit
	 */

	@Override
	public final void onEnter()
	{
		// Bounds are fixed here from the current size, so later size changes take effect at the
		// next onEnter.
		bounds.top		= 0;
		bounds.left		= 0;
		bounds.bottom	= height;
		bounds.right	= width;

		if (child != null)
			child.setLayer(depth + 1);
	}

	/**
	 * @inherit
	 */

	@Override
	public final boolean isFocusable()
	{
		// Focusable only when no child is set.
		return child == null;
	}

	/**
	 * @return the mode
	 */
	public final int getMode()
	{
		return mode;
	}

	/**
	 * @return the fraction
	 */
	public final float getFraction()
	{
		return fraction;
	}

	/**
	 * Returns the intrinsic height of the icon if one is set, 0 otherwise.
	 */
	public final int getIconHeight()
	{
		return icon == null ? 0 : icon.getIntrinsicHeight();
	}

}
