/*
 * Builds a slider from a DataDisplay track, held as this widget's child, and an optional label
 * widget hung on the track that shows the integer value. onLayoutChanged sizes and places the
 * track and sets padding so the text keeps clear of it. handleTouch turns a drag position into a
 * value in minValue..maxValue. Each value change, there and in resetValue, goes through
 * getSliderFraction to set the track fill and then rewrites the label.
 */
package s1mOn.widget;

import app.core.TouchArea;
import s1mOn.graphics.Node;
import s1mOn.graphics.Renderer;
import s1mOn.debug.Log;

/**
 * Slider composed of a DataDisplay track and an optional value label.
 * Mode 1 places the track beside the text, mode 2 below it; mode 0 hides
 * the slider.  Dragging over the widget sets the value.
 */
public final class SliderWidget extends Widget
{
	private SliderWidget()
	{
		mode = 0;
		track = null;
	}

	protected Widget label = null;
	protected boolean dragging = false;
	protected boolean released = false;
	protected int minValue = 0;
	protected int maxValue = 100;
	protected int value = 50;
	protected final int mode;

	protected final DataDisplay track;

	public SliderWidget(TouchArea parent, DataDisplay data, int mode)
	{
		if (mode == 1 || mode == 2)
		{
			// A track whose getMode() is not 2 is refused: the error is logged and the slider
			// falls back to mode 0, so it is hidden rather than laid out.
			if (data.getMode() != 2)
			{
				Log.error("WidgetSlider: the slider can only be Scroll Right Mode");
				mode = 0;
			}
			this.mode = mode;
		}
		else
		{
			this.mode = 0;
		}

		configure(1, 0, parent);
		setDefaultRepeat();
		setEnabled(true);

		this.track = data;
		// If the child is already a group the track joins it; otherwise the track takes the child
		// slot and is parented to this widget directly.
		if (child != null && child.isGroup())
		{
			child.addChild(data);
		}
		else
		{
			child = data;
			data.setParent(this);
		}
		data.setVisible(true);
	}

	/**
	 * Maps value to its share of the min..max range, clamped to 0..1; min 0, max 100, value 50
	 * gives 0.5, and a value of 120 would give 1.2 and be clamped to 1.
	 */
	private float getSliderFraction()
	{
		float range = maxValue - minValue;
		float fraction = (value - minValue) / range;
		if (fraction > 1.0f)
		{
			fraction = 1.0f;
		}
		if (fraction < 0.0f)
		{
			fraction = 0.0f;
		}
		return fraction;
	}

	@Override
	protected final void onLayoutChanged()
	{
		float trackX = 0.0f;
		float trackY = 0.0f;

		if (track.getHeight() <= 0)
		{
			Log.error("WidgetSlider.updateLayout: slider zero height");
			return;
		}

		boolean hasText = text != null && font != null;

		// Mode 1 reserves the right-hand 60% of the width for the track (80% without text) and
		// gives that to padRight, so the text is laid out in the left part; width 200 with text
		// gives widgetSize 120.
		if (mode == 1)
		{
			int widgetSize = (int) (0.6f * width);
			if (!hasText)
			{
				widgetSize = (int) (0.8f * width);
			}

			int boxHeight = track.getHeight() + 6;

			if (label == null)
			{
				track.fitToSize(boxHeight);
			}

			// boxHeight becomes the spare room around the track inside widgetSize: 1.2 times the
			// label's scaled width plus 6, or the box height plus 9 without a label, never under
			// 12; track height 10 with no label gives 16, then 25.
			if (label != null)
			{
				int labelExtra = (int) (1.2f * label.getScaledWidth()) + 6;
				boxHeight = (labelExtra > 12) ? labelExtra : 12;
			}
			else
			{
				int labelExtra = boxHeight + 9;
				boxHeight = (labelExtra > 12) ? labelExtra : 12;
			}

			// Continuing the example, the track is 120 − 25 = 95 wide and starts at 200 − 120 + 12
			// = 92, so about half the spare room lies on each side of it.
			track.setSizeByMode(widgetSize - boxHeight, track.getHeight());

			trackX = width - widgetSize + (boxHeight >> 1);
			trackY = 0.5f * (height - track.getHeight());
			padRight = widgetSize - 3;
		}
		else if (mode == 2)
		{
			int trackHeight = (int) (0.4f * height) - 6;
			if (!hasText)
			{
				trackHeight = (int) (height) - 6;
			}
			if (track.getHeight() < trackHeight)
			{
				trackHeight = track.getHeight();
			}

			int trackWidth = (int) (0.8f * width);
			if (label != null)
			{
				label.getWidth();
			}

			track.setSizeByMode(trackWidth, trackHeight);

			trackX = 0.5f * (width - track.getWidth());
			if (!hasText)
			{
				trackY = 0.5f * (height - track.getHeight());
			}
			else if (label != null)
			{
				// The bottom band is the label height plus 2, or the track height if larger; the
				// track is centred in that band 3 px above the bottom and padBottom keeps the text
				// above it. Height 50, track 14, label 18: band 20, trackY 3 + 27 = 30, padBottom
				// 23.
				int labelHeight = (int) (label.getScaledHeight()) + 2;
				if (trackHeight > labelHeight)
				{
					labelHeight = trackHeight;
				}
				int labelY = (labelHeight - trackHeight) >> 1;
				trackY = (labelY) + (height - labelHeight - 3.0f);
				padBottom = labelHeight + 3;
			}
			else
			{
				int labelHeight = trackHeight + 3;
				int iconHeight = track.getIconHeight();
				if (iconHeight > labelHeight + 12)
				{
					iconHeight = labelHeight + 12;
				}
				if (iconHeight <= labelHeight)
				{
					iconHeight = labelHeight;
				}
				track.fitToSize(iconHeight);
				int labelRawH = iconHeight > trackHeight ? iconHeight : trackHeight;
				trackY = height - labelRawH - 3.0f;
				padBottom = labelRawH + 6;
			}
		}

		// Mode 0 also reaches here and leaves the track at the origin; fitTextScale runs last so
		// the text scaling sees the padding just set.
		track.setPosition(trackX, trackY);
		fitTextScale();
	}

	public final void resetValue()
	{
		minValue = 2;
		maxValue = 6;
		value = 4;
		float fraction = getSliderFraction();
		track.setFraction(fraction);
		if (label != null)
		{
			label.setText(Integer.toString(value));
			label.fitTextScale();
		}
	}

	public final int getValue()
	{
		return value;
	}

	@Override
	protected final void onTransform(float worldX, float worldY, float zoom)
	{
		float halfWidth = 0.5f * width * zoom;
		float halfHeight = 0.5f * height * zoom;
		centerX = (int) (worldX + halfWidth + 0.5f);
		centerY = (int) (worldY + halfHeight + 0.5f);
		radiusX = (int) (halfWidth + 0.5f);
		radiusY = (int) (halfHeight + 0.5f);
	}

	@Override
	public final void setLayer(int layer)
	{
		super.setLayer(layer);

		track.setLayer(layer + 1);
		if (label != null)
		{
			label.setLayer(layer + 2);
		}
	}

	@Override
	public final void draw(Renderer renderer)
	{
		// Mode 0 never paints; each draw call marks the widget invisible instead.
		if (mode == 0)
		{
			setVisible(false);
		}
		else
		{
			super.draw(renderer);
		}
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

	public final void setLabel(Widget widget)
	{
		track.setChild(widget);
		label = widget;
		label.setLayer(track.getLayer() + 1);
		label.setVisible(true);
		label.setText(Integer.toString(value));
		label.fitTextScale();
		onLayoutChanged();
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

	@Override
	protected final boolean handleTouch(int key)
	{
		// The touch x is first taken as a fraction of the touch width, then re-based onto the
		// track's span. Width 200, track at 92 and 95 wide, touch at 0.6: (0.6 − 0.46) / 0.475 ≈
		// 0.295, which for range 0..100 truncates to value 29 before the range clamp.
		if (isDragging())
		{
			float fraction = (getLastX() - getCenterX() + getRadiusX()) / (getRadiusX() * 2);
			float trackWidth = track.getWidth();
			float relWidth = trackWidth / this.width;
			float relLeft = track.getX() / this.width;
			float relFraction = (fraction - relLeft) / relWidth;
			value = (int) (relFraction * (maxValue - minValue)) + minValue;
			if (value > maxValue)
			{
				value = maxValue;
			}
			if (value < minValue)
			{
				value = minValue;
			}
			float trackFraction = getSliderFraction();
			track.setFraction(trackFraction);
			if (label != null)
			{
				label.setText(Integer.toString(value));
				label.fitTextScale();
			}
			dragging = true;
		}
		else if (dragging)
		{
			if (getTouchState() == 0)
			{
				released = true;
				dragging = false;
			}
		}
		return true;
	}
}
