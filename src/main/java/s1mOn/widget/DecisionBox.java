package s1mOn.widget;

import android.graphics.Canvas;

import java.util.ArrayList;

import app.core.AppBase;
import app.core.TextRenderer;
import s1mOn.debug.Log;
import s1mOn.graphics.Node;
import s1mOn.graphics.Renderer;

/**
 * This class implements a simple decision box.<p>
 * It offers the user two options to choose from, shown along with a formatted text.
 *
 */
public final class DecisionBox extends ScrollBox
{
	protected Widget[] items			= null;
	protected int[] itemActions			= null;

	protected boolean layoutValid		= false;
	protected int layout				= 0;
	protected int textTop				= 0;

	protected TextRenderer textRenderer	= null;
	protected String text				= null;

	protected ArrayList lines			= null;
	protected long textKey				= 0;
	protected float scale				= 1.0f;

	protected int itemCount;



	private DecisionBox()
	{
		// nothing to do
	}

	/**
	 * Constructs a decision box object.
	 * @param	width			overall width of widget in pixel
	 * @param	height			overall height of widget in pixel
	 * @param	scrollMode		mode passed on to the scroll box
	 * @param	item			template for the option items
	 */

	public DecisionBox(int width, int height, int scrollMode, Widget item)
	{
		// The box always has exactly two options.
		itemCount		= 2;

		this.width		= width;
		this.height		= height;

		super.open(scrollMode, false);

		items			= new Widget[itemCount];
		itemActions		= new int[itemCount];

		for (int i = 0; i < itemCount; i++)
		{
			itemActions[i]				= 0;

			// Each option is a copy of the template, tagged with its index and placed one layer
			// above the box.
			items[i]					= new Widget(item);
			items[i].setPressTap(i);
			items[i].setNormal();

			addChild(items[i]);
			items[i].setActive(true);
			items[i].setLayer(layer + 1);
		}

		layoutValid 					= false;
		this.layout						= 0;
		setPadding(6);
	}

	/**
	 * Returns a flag indicating whether the item at the given index is visible.
	 * @param	itemIndex		value 0 &le; itemIndex &lt; number of items
	 * @return							true if the item is visible, false otherwise
	 */

	private boolean isItemActive(int itemIndex)
	{
		// An option counts only when its text is set and getState() is not 3. Other options are
		// skipped in layout, touch handling and the active count.
		return (itemIndex >= 0 && itemIndex < itemCount && items[itemIndex].text != null && items[itemIndex]
				.getState() != 3);
	}


	/**
	 * @inherit
	 */

	@Override
	public final int onInputTick(AppBase engine, long now)
	{

		// The layout is rebuilt lazily, before animation and input are handled.
		if (!layoutValid)
			layoutItems();

		updateScrollAnimation(now);

		for (int i = 0; i < items.length; i++)
			if (items[i] != null)
				items[i].advanceAnimation(now);


		if (isActive())
		{
			// The consumed key is read as an option index. A non-zero state jumps to that state
			// and pauses the app; a zero state calls Log.shutdown.
			int key = engine.consumeLastKey();

			if (key >= 0 && itemActions != null && key < itemActions.length)
			{
				int next = itemActions[key];

				if (next != 0)
				{
					gotoState(next, true);
					AppBase.getInstance().playClickSound();
				}
				else
				{
					Log.shutdown();
				}
			}
		}

		updateScrollAnimation(now);

		return 0;
	}

	/**
	 * Fill the decision box and connect a state variable to an option.
	 * @param	position		option to to be set
	 * @param	text			text for option to be set
	 * @param	state			state to get to if user chooses this option
	 */

	public final void setButton(int position, String text, int state)

	{
		// Out-of-range positions are logged and leave the layout untouched; valid positions force
		// a relayout.
		if (position >= 0 && position < itemCount)
		{
			itemActions[position] = state;
			items[position].setText(text);
		}
		else
		{
			Log.error("DecisionBox.setButton: invalid index");

			return;
		}

		layoutValid = false;
	}

	/**
	 * Sets the main text out of which the options are derived.
	 * @param	text			text
	 */

	public final void setText(String text)
	{

		// The renderer must be set before the text. Resetting textKey forces the text to be
		// wrapped again.
		if (textRenderer == null)
			Log.shutdown();

		this.text = text;
		textKey = 0;
		layoutValid = false;
	}

	/**
	 * Sets the renderer used for the main text.
	 */

	public final void setTextRenderer(TextRenderer textRenderer)
	{
		this.textRenderer = textRenderer;

		textKey = 0;
		layoutValid = false;
	}

	/**
	 * @inherit
	 */

	@Override
	public final void attach(Node parent)
	{
		AppBase engine = AppBase.getInstance();

		super.attach(parent);

		// make available options touch capable

		for (int i = 0; i < itemCount; i++)
		{

			// Only options active at attach time are registered for touch, and raised above the
			// box's layer if needed.
			if (isItemActive(i))
			{
				engine.addTouch(items[i]);

				if (items[i].getLayer() <= layer)
					items[i].setLayer(layer + 1);
			}

		}
	}

	/**
	 * @inherit
	 */

	@Override
	public final void drawContent(Renderer renderer)
	{

		// Nothing is drawn until layoutItems has completed.
		if (!layoutValid)
			return;

		int alpha = renderer.getAlpha();

		if (text != null && textRenderer != null)
			if (lines == null || lines.size() == 0)
			{
				textRenderer.drawText(renderer, text, width * 0.5f, textTop, 65, alpha);
			}
			else
			{
				float centerX = width * 0.5f;
				float centerY = textTop;
				Canvas canvas = null;

				// Text shrunk by layoutItems is scaled about its top centre. Save and restore keep
				// the scale from reaching later draws.
				if (scale < 1.0f)
				{
					canvas = renderer.getCanvas();
					canvas.save(Canvas.MATRIX_SAVE_FLAG);
					canvas.scale(scale, scale, centerX, centerY);
				}

				textRenderer.drawLinesWithAlpha(renderer, lines, width * 0.5f, textTop, 65, lines.size(), 1, alpha);

				if (canvas != null)
					canvas.restore();
			}

	}

	/**
	 * @inherit
	 */

	@Override
	protected final void invalidateLayout()
	{
		layoutValid = false;
	}

	/**
	 * @inherit
	 */

	@Override
	protected final boolean canScroll()
	{
		return false;
	}

	/**
	 * @inherit
	 */

	@Override
	protected final int getMaxScroll()
	{
		return 0;
	}

	/**
	 * @inherit
	 */

	@Override
	protected final void ensureLayout()
	{

		if (!layoutValid)
			layoutItems();

	}

	/**
	 * Calculates the items of the box based on the current size.
	 */

	public final void layoutItems()
	{

		// Option 0 is the size template for all options.
		if (items[0] == null)
		{
			Log.error("DecisionBox.calcItemList: item 0 not defined");

			return;
		}

		layoutContents();

		int p, n, add, dy, dx, y, x, btnH, btnW;
		float zoomH, zoomW, zoom;
		float liBorderX, liBorderY;

		n = itemCount;

		// Every option is deactivated and unzoomed first, so only the options placed below are
		// shown. n ends as the number of active options.
		for (p = 0; p < itemCount; p++)
		{
			items[p].setActive(false);
			items[p].setZoom(1.0f);

			if (!isItemActive(p))
				n--;
		}

		if (text != null)
		{

			if (textRenderer.measureWidth(text) > innerWidth)
			{
				// Cache key for the wrap. Width 300 with text height 20 gives 300 + 81920 = 82220;
				// lines are rewrapped when the width or line height changes, or after tall text was
				// rewrapped wider below.
				long key = innerWidth + textRenderer.getTextHeight() * 4096;

				if (lines == null)
					lines = new ArrayList(4);

				if (key != textKey)
				{
					textKey = key;
					textRenderer.wrapText(text, lines, innerWidth);
				}

				int vertADD = 2;
				this.scale = 1.0f;

				int textHeight = lines.size() * (textRenderer.getTextHeight() + 1) + vertADD;
				int maxTextHeight;

				// Text may take half the content height when there are at most two options and the
				// layout is not 1; otherwise it gets a third. A content height of 300 gives 150 or
				// 100.
				if (n <= 2 && layout != 1)
					maxTextHeight = contentHeight / 2;
				else
					maxTextHeight = contentHeight / 3;


				if (textHeight > maxTextHeight)
				{

					// Text that is too tall is scaled, then rewrapped at the wider width
					// innerWidth / fitwidth - 2. Capping scale at fitwidth keeps the scaled
					// lines within innerWidth. A limit of 100 against a text height of 200 gives
					// scale 0.5 and fitwidth 0.75; 5 rewrapped lines of height 20 measure 107, so
					// the scale is capped at 0.75 and the text takes 81.
					this.scale = (maxTextHeight / (float)textHeight);

					float fitwidth = (this.scale + 1.0f) * 0.5f;

					add = 2;

					textRenderer.wrapText(text, lines, (int)(innerWidth / fitwidth) - add);
					textKey = 0;

					int recalculatedTextHeight = vertADD + lines.size() *
							(textRenderer.getTextHeight() + 1);

					this.scale = (maxTextHeight / (float)recalculatedTextHeight);

					if (this.scale > fitwidth)
						this.scale = fitwidth;

					textHeight = (int)(this.scale * recalculatedTextHeight + 0.99f);
				}

				// The text sits at the top; the options share the space left below it.
				textTop	= contentTop;
				contentTop += textHeight;
				contentHeight -= textHeight;
			}
			else
			{
				textKey = 0;

				if (lines != null)
					lines.clear();

				int height = textRenderer.getTextHeight() + 1;

				textTop = contentTop;
				contentTop += height;
				contentHeight -= height;
			}

		}

		// With no active options, the layout is complete once the text is placed.
		if (n == 0)
		{
			Log.release();

			layoutValid = true;

			return;
		}

		// A single row with gaps of at least 6. Layout 2 with fewer than 3 options uses this row
		// too.
		if (layout == 0 || (layout == 2 && n < 3))
		{
			dx = 6;

			add = n - 1;
			x = contentLeft;
			// Width 300 with two options allows (300 - 6) / 2 = 147 each. A wider template zooms
			// all options down.
			btnW = (innerWidth - (dx * add)) / n;

			if (items[0].getWidth() > btnW)
			{
				// too large
				// scale

				zoom = btnW / (float)items[0].getWidth();

				for (p = 0; p < itemCount; p++)
				{
					items[p].setZoom(zoom);
				}

			}
			else
			{
				// calculate plain x space

				add = innerWidth - (6 * (n - 1)) - (items[0].getWidth() * n);

				// Half of the spare width widens the gaps and the rest becomes equal side margins.
				// Width 300 with 100 pixel options leaves 94 spare, so the gaps become 53 and x
				// moves by 23.
				if (n > 1)
				{
					p = add / (2 * (n - 1));
					dx = p + 6;
					add -= p * (n - 1);
				}
				else
				{
					dx = 6;
				}

				x += (add >> 1);
			}

			// Steps use the scaled extents rounded up, because zoom may have changed the size.
			btnH = (int)(items[0].getScaledHeight() + 0.99f);
			btnW = (int)(items[0].getScaledWidth() + 0.99f);
			y = contentTop + ((contentHeight - btnH) >> 1);

			for (p = 0; p < itemCount; p++)
			{

				if (isItemActive(p))
				{
					items[p].setPosition(x, y);
					x += btnW + dx;
					items[p].setActive(true);
					items[p].fitTextScale();
				}

			}

		}
		else if (layout == 1)
		{
			// A single column with gaps of at least 4, spread out like the row.
			dy = 4;

			add = n - 1;
			y = contentTop;
			btnH = (contentHeight - (dy * add)) / n;

			if (items[0].getHeight() > btnH)
			{

				// too large
				// scale

				zoom =  btnH / (float)items[0].getHeight();

				for (p = 0; p < itemCount; p++)
				{
					items[p].setZoom(zoom);
				}

				// end scaling
			}
			else
			{
				// calculate plain y space
				add = contentHeight - (4 * (n - 1)) - (items[0].getHeight() * n);

				if (n > 1)
				{
					p = add / (2 * (n - 1));
					dy = p + 4;
					add -= p * (n - 1);
				}
				else
				{
					dy = 4;
				}

				y += (add >> 1);
			}

			btnH = (int)(items[0].getScaledHeight() + 0.99f);
			btnW = (int)(items[0].getScaledWidth() + 0.99f);
			x = contentLeft + ((innerWidth - btnW) >> 1);

			for (p = 0; p < itemCount; p++)
			{

				if (isItemActive(p))
				{
					items[p].setPosition(x, y);

					y += btnH + dy;
					items[p].setActive(true);
					items[p].fitTextScale();
				}

			}

		}
		else if (layout == 2)
		{

			add = 6;

			// A two-column grid. The smaller zoom keeps options inside both cell dimensions, and
			// it is applied only when below 1.
			btnW = (innerWidth - add) / n;
			btnH = (contentHeight - add) / n;

			zoomW = (float)btnW / (float)items[0].getWidth();
			zoomH = (float)btnH / (float)items[0].getHeight();
			zoom = zoomW < zoomH ? zoomW : zoomH;

			if (zoom < 1.0f)
				for (p = 0; p < itemCount; p++)
				{
					items[p].setZoom(zoom);
				}

			if (zoomW > 1.0f)
			{
				// space horizontally

				add = innerWidth - (6 * 1) - (items[0].getWidth() * 2);

				if (n > 1)
				{
					p = add / (2 * (n - 1));
					dx = p + 6;
					add -= p * (n - 1);
				}
				else
				{
					dx = 6;
				}

				liBorderX = (add >> 1);
			}
			else
			{
				dx = 6;
				liBorderX = 0;
			}

			if (zoomW > 1.0f)
			{

				// space vertically

				add = contentHeight - (6 * 1) - (items[0].getWidth() * 2);

				if (n > 1)
				{
					p = add / (2 * (n - 1));
					dy = p + 6;
					add -= p * (n - 1);
				}
				else
				{
					dy = 6;
				}

				liBorderY = (add >> 1);

			}
			else
			{
				dy = 6;
				liBorderY = 0;
			}

			int j = 0;

			btnH = (int)(items[0].getScaledHeight() + 0.99f);
			btnW = (int)(items[0].getScaledWidth() + 0.99f);

			for (p = 0; p < itemCount; p++)
			{

				if (isItemActive(p))
				{
					// Active option j goes to column j % 2 and row j / 2.
					x = contentLeft + (int)liBorderX + (j % 2) * (btnW + dx);
					y = contentTop + (int)liBorderY + (j >> 1) * (btnH + dy);
					items[p].setPosition(x, y);
					items[p].setActive(true);
					items[p].fitTextScale();
					j += 1;
				}
			}

		}

		updateArrows();

		layoutValid = true;
	}


	/**
	 * @inherit
	 */

	@Override
	public final void release()
	{
		AppBase engine = AppBase.getInstance();

		super.release();

		// release the available options from the touch manager

		for (int p = 0; p < itemCount; p++)
		{

			// Unregisters the options that pass isItemActive at release time.
			if (isItemActive(p))
				engine.removeTouch(items[p]);
		}

	}
}
