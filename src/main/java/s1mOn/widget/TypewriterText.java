/*
 * Pages word-wrapped text inside a ScrollBox, drawing linesPerPage lines from line scrollValue
 * onward. layoutText wraps the text to the inner width and derives the page size from the content
 * height. setFont and invalidateLayout only empty the line list, and the next onInputTick re-wraps
 * through ensureLayout before handling input. In typing mode the badge stays inactive until the
 * last page is reached, and navigatePending starts a countdown during which onInputTick
 * periodically switches the down arrow off.
 */
package s1mOn.widget;

import app.core.AppBase;
import app.core.TextRenderer;
import s1mOn.graphics.Renderer;
import s1mOn.debug.Log;

import java.util.ArrayList;

/**
 * ScrollBox subclass that shows word-wrapped text a page at a time.
 * In typing mode the badge stays hidden until the end of the text has been
 * scrolled to, and the down arrow flashes for a while when navigation is
 * requested.
 */
public final class TypewriterText extends ScrollBox
{
	private TypewriterText()
	{
	}

	protected String text = null;

	protected ArrayList lines = null;

	protected int lineCount = 0;

	protected TextRenderer font = null;

	protected int linesPerPage = 0;

	protected int lineSpacing = 0;

	protected boolean wrap = true;

	protected boolean typing = false;

	protected boolean finished = false;
	protected int stepCount = 0;
	protected int stepSize = 0;

	public TypewriterText(int width, int height, int style)
	{
		this.width = width;
		this.height = height;
		open(style, true);
	}

	@Override
	public final float getStrokeScale()
	{
		return canScroll() ? 0.1f : 10.0f;
	}

	@Override
	public final boolean navigatePending()
	{
		if (typing && !finished && canScroll())
		{
			// The countdown is twice the reported frame rate, at least 6 ticks, split into three
			// periods of stepSize; at 30 fps that is 60 ticks in periods of 20. Returning true
			// consumes the navigation instead of scrolling.
			stepCount = AppBase.getInstance().getFps() * 2;
			if (stepCount < 6)
			{
				stepCount = 6;
			}
			stepSize = stepCount / 3;
			return true;
		}
		else
		{
			return super.navigatePending();
		}
	}

	@Override
	public final int onInputTick(AppBase app, long elapsed)
	{
		// Re-wraps lazily when a font change or invalidateLayout has emptied the line list.
		ensureLayout();
		handleInput(app);

		// The last page starts at getMaxScroll(). With 12 lines and 4 per page, finished is set once
		// scrollValue reaches 8.
		if (scrollValue >= getMaxScroll())
			finished = true;

		updateScrollAnimation(elapsed);

		if (badge != null)
		{
			if (typing && canScroll())
				badge.setActive(finished);
			else
				badge.setActive(true);
		}

		// Flash the down arrow while steps remain
		if (typing && !finished && canScroll() && stepCount > 0)
		{
			// Within each period the arrow is switched off for the upper half of the remainders:
			// with stepSize 20, remainders 10 to 19 clear arrow bit 2 and deactivate downArrow.
			if (stepCount % stepSize > (stepSize / 2) - 1)
			{
				arrowFlags &= ~2;
				if (downArrow != null)
					downArrow.setActive(false);
			}
			--stepCount;
		}

		return 0;
	}

	public final void setText(String text)
	{
		scrollValue = 0;
		finished = false;
		this.text = text;
		layoutText();
	}

	public final void setFont(TextRenderer font)
	{
		// Only empties the line list; the re-wrap with the new font happens in the next
		// ensureLayout.
		this.font = font;
		if (this.lines != null)
		{
			this.lines.clear();
		}
	}

	public final void setTyping(boolean typing)
	{
		this.typing = typing;
		finished = false;
	}

	@Override
	public final void drawContent(Renderer r)
	{
		int visibleStart = scrollValue;
		int lastVisible = linesPerPage + visibleStart - 1;

		float x = contentLeft;
		float y = contentTop;

		font.drawLines(r, lines, x, y, 17, visibleStart, lastVisible, lineSpacing);
	}

	@Override
	protected final void invalidateLayout()
	{
		if (this.lines != null)
		{
			this.lines.clear();
		}
		finished = false;
	}

	/**
	 * Scrolling exists only when the lines overflow one page; getMaxScroll is then the index of
	 * the first line of the last page.
	 */
	@Override
	protected final boolean canScroll()
	{
		return this.lineCount > this.linesPerPage;
	}

	@Override
	protected final int getMaxScroll()
	{
		return this.lineCount - this.linesPerPage;
	}

	@Override
	protected final void ensureLayout()
	{
		if ((this.lines == null || this.lines.size() == 0) && this.text != null && this.text.length() > 0)
		{
			layoutText();
		}
	}

	public final void clearText()
	{
		this.scrollValue = 0;
		this.finished = false;
		this.text = null;
		if (this.lines != null)
		{
			this.lines.clear();
		}
	}

	public final boolean layoutText()
	{
		if (this.text == null || this.font == null)
		{
			Log.shutdown();
			return false;
		}

		layoutContents();

		// Whole lines per page by integer division: contentHeight 100, spacing 2 and line height
		// 16 give 99 / 18 = 5.
		this.linesPerPage = (contentHeight - 1) / (this.lineSpacing + this.font.getTextHeight());

		if (this.lines == null)
		{
			int expectedLines = this.font.measureWidth(this.text) / this.innerWidth + 2;
			this.lines = new ArrayList(expectedLines);
		}

		this.lineCount = this.font.wrapText(this.text, this.lines, this.innerWidth);

		// Lines exist but not even one fits a page, so there is no page to show them on.
		if (this.linesPerPage <= 0 && this.lineCount > 0)
		{
			Log.shutdown();
			return false;
		}

		if (this.wrap)
		{
			if (this.lineCount == 0)
			{
				this.scrollScale = 0.03f;
			}
			// With 5 lines per page and contentHeight 100 this gives 6.5 / 100 = 0.065.
			this.scrollScale = 1.3f * this.linesPerPage / ((1.0f + 0.99f * this.contentHeight));
		}

		updateArrows();
		return true;
	}
}
