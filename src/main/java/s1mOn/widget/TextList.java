/*
 * Shows up to 21 StringBuilder lines in a scrolling box. Each line is either plain text or a
 * "label : value" pair whose value part can be rewritten in place. setFont and invalidateLayout
 * clear layoutValid; on the next onInputTick, ensureLayout works out how many lines fit, the
 * shrink factor for over-wide text and the horizontal centring, before input and scrolling run.
 * The line setters leave layoutValid alone. drawContent draws nothing until a layout has run.
 */
package s1mOn.widget;

import app.core.AppBase;
import app.core.TextRenderer;
import s1mOn.debug.Log;
import s1mOn.graphics.Renderer;

public final class TextList extends ScrollBox
{
	/**
	 * Unset slots stay null and are skipped by layout and drawContent.
	 */
	protected StringBuilder[] lines = null;
	// start of the value part of each line
	protected int[] lineOffsets = null;
	protected boolean layoutValid = false;
	protected int lineCount = 0;
	protected TextRenderer font = null;
	protected int visibleLines = 0;
	protected int lineSpacing = 0;
	protected char separator = ':';
	protected int lineCapacity = 32;
	protected float textScale = 1.0f;
	protected int textOffsetX = 0;
	
	private TextList()
	{
	}
	
	/**
	 * Has 21 fixed slots, all starting empty.
	 */
	public TextList(final int width, final int height, final int style)
	{
		super();
		this.width = width;
		this.height = height;
		this.open(style, true);
		this.lines = new StringBuilder[21];
		this.lineOffsets = new int[21];
		for (int i = 0; i < this.lines.length; ++i)
		{
			this.lines[i] = null;
		}
		this.layoutValid = false;
		this.lineCount = 0;
	}
	
	/**
	 * Indexes must be non-negative. With clearValue, the line is cut back to its stored offset, so
	 * a label survives while the old value is dropped.
	 */
	private final boolean prepareLine(final int lineIndex, final boolean clearValue)
	{
		boolean ok = false;
		if (lineIndex >= this.lines.length)
		{
			Log.shutdown();
		}
		else if (this.lines[lineIndex] == null)
		{
			Log.shutdown();
		}
		else
		{
			if (clearValue)
			{
				this.lines[lineIndex].delete(this.lineOffsets[lineIndex], this.lines[lineIndex].length());
			}
			ok = true;
		}
		return ok;
	}
	
	public final boolean layout()
	{
		this.layoutContents();
		// One text height is taken off first, then each further line costs height + spacing. With
		// contentHeight 100, text height 14 and spacing 2 this gives 5. drawContent draws
		// scrollValue through scrollValue + visibleLines, which brings back the line taken off.
		this.visibleLines = (this.contentHeight - this.font.getTextHeight()) / (this.lineSpacing + this.font.getTextHeight());
		if (this.visibleLines <= 0)
		{
			this.visibleLines = 1;
		}
		int maxWidth = 0;
		for (int i = 0; i < this.lineCount; ++i)
		{
			if (this.lines[i] != null)
			{
				final int lineWidth = this.font.measureWidth(this.lines[i]);
				if (lineWidth > maxWidth)
				{
					maxWidth = lineWidth;
				}
			}
		}
		if (maxWidth > this.innerWidth)
		{
			// With innerWidth 150, maxWidth 200 and text height 14, the scale is 0.75 and snaps to
			// 10/14. The scaled width is about 143, so the offset is 3.
			this.textScale = (float)this.innerWidth / maxWidth;
			final int textHeight = this.font.getTextHeight();
			// snap the scale to a whole text height
			this.textScale = (float)(int)(this.textScale * textHeight * 0.999f) / textHeight;
			this.textOffsetX = (int)((this.innerWidth - maxWidth * this.textScale) * 0.5f);
		}
		else
		{
			this.textScale = 1.0f;
			// Text that fits is centred at its natural size.
			this.textOffsetX = this.innerWidth - maxWidth >> 1;
		}
		this.scrollScale = 1.3f * this.visibleLines / (this.contentHeight * 0.99f + 1.0f);
		this.updateArrows();
		this.layoutValid = true;
		return true;
	}
	
	@Override
	public final int onInputTick(final AppBase app, final long timeMs)
	{
		this.ensureLayout();
		this.handleInput(app);
		this.updateScrollAnimation(timeMs);
		return 0;
	}
	
	public final void appendText(final String next)
	{
		if (this.prepareLine(4, false))
		{
			this.lines[4].append(next);
		}
	}
	
	/**
	 * Stores "label : " and sets the value start just after it, so label "HP" gives "HP : " with
	 * offset 5. lineCount grows to cover the index.
	 */
	public final void setLabeledLine(final int lineIndex, final String label)
	{
		if (lineIndex >= this.lines.length)
		{
			Log.shutdown();
		}
		else
		{
			this.lines[lineIndex] = new StringBuilder(this.lineCapacity);
			final StringBuilder line = this.lines[lineIndex];
			line.insert(0, label);
			final int labelLen = label.length();
			line.insert(labelLen, ' ');
			line.insert(labelLen + 1, this.separator);
			line.insert(labelLen + 2, ' ');
			this.lineOffsets[lineIndex] = labelLen + 3;
			if (lineIndex + 1 > this.lineCount)
			{
				this.lineCount = lineIndex + 1;
			}
		}
	}
	
	public final void setFont(final TextRenderer font)
	{
		this.font = font;
		this.layoutValid = false;
	}
	
	/**
	 * The value start is the end of contents, so the append methods add after the whole text.
	 */
	public final void setPlainLine(final int lineIndex, final String contents)
	{
		if (lineIndex >= this.lines.length)
		{
			Log.shutdown();
		}
		else
		{
			this.lines[lineIndex] = new StringBuilder(this.lineCapacity);
			final StringBuilder line = this.lines[lineIndex];
			line.insert(0, contents);
			final int contentsLen = contents.length();
			this.lineOffsets[lineIndex] = contentsLen;
			if (lineIndex + 1 > this.lineCount)
			{
				this.lineCount = lineIndex + 1;
			}
		}
	}
	
	/**
	 * Each append method here first cuts the line back to its stored offset, so it replaces the
	 * previous value.
	 */
	public final void appendNumber(final int lineIndex, final int value)
	{
		if (this.prepareLine(lineIndex, true))
		{
			this.lines[lineIndex].append(value);
		}
	}
	
	public final void appendLine(final int lineIndex, final String text)
	{
		if (this.prepareLine(lineIndex, true))
		{
			this.lines[lineIndex].append(text);
		}
	}
	
	public final void appendPrice(final int lineIndex, final int value)
	{
		if (this.prepareLine(lineIndex, true))
		{
			this.lines[lineIndex].append("$" + value);
		}
	}
	
	@Override
	public final void drawContent(final Renderer render)
	{
		if (!this.layoutValid)
		{
			return;
		}
		int i = this.scrollValue;
		final int lastVisible = this.visibleLines + this.scrollValue;
		int lastLine = (lastVisible > this.lineCount - 1) ? (this.lineCount - 1) : lastVisible;
		final float baseX = this.contentLeft + this.textOffsetX;
		float baseY = this.contentTop;
		while (i <= lastLine)
		{
			if (this.lines[i] != null)
			{
				final int len = this.lines[i].length();
				this.font.drawScaledText(render, this.lines[i], baseX, baseY, len, this.textScale);
			}
			baseY += this.font.getTextHeight() + this.lineSpacing;
			++i;
		}
	}
	
	@Override
	protected final void invalidateLayout()
	{
		this.layoutValid = false;
	}
	
	@Override
	protected final boolean canScroll()
	{
		return this.lineCount > this.visibleLines;
	}
	
	/**
	 * With 12 lines and 5 visible, scrolling reaches 7.
	 */
	@Override
	protected final int getMaxScroll()
	{
		return this.lineCount - this.visibleLines;
	}
	
	@Override
	protected final void ensureLayout()
	{
		if (!this.layoutValid)
		{
			this.layout();
		}
	}
	
	public final boolean hasLines()
	{
		return this.lineCount > 0;
	}
	
	public final void clearLine4Value()
	{
		this.prepareLine(4, true);
	}
}
