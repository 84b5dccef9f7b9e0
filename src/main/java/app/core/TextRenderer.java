/*
 * Draws and measures text through a single Paint set up with a size, a color and either the
 * sans-serif face or a typeface from a ResourceValue. Drawing calls take an anchor bit mask that
 * computeOffset turns into a text alignment and a baseline offset, and that alignment stays on the
 * Paint for later calls. wrapText splits a string into lines that fit a pixel width, keeping empty
 * lines for repeated newlines, and drawLines renders such a list one line under another. Size and
 * alpha changes made for one call are put back before it returns.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;

import s1mOn.graphics.Renderer;

public final class TextRenderer
{
    protected Paint paint = new Paint();
    /**
     * source is 0 for the sans-serif constructor and 1 for the resource one.
     */
    protected final int source;
    protected final int style;
    protected final int textSize;

    private TextRenderer() { this.source = 0; this.style = 0; this.textSize = 2; }

    public TextRenderer(final int size, final int color)
    {
        this.paint.setTypeface(Typeface.SANS_SERIF);

        this.style = 2;
        this.source = 0;
        this.paint.setTextSize(size);
        this.paint.setColor(color);
        this.textSize = size;
    }

    public TextRenderer(final ResourceValue resource, final int size, final int color)
    {
        final Typeface typeface = resource.getTypeface();
        if(null == typeface)
        {
            // A resource that is not a typeface calls Log.shutdown, and construction then goes on
            // with a null typeface.
            s1mOn.debug.Log.shutdown();
        }

        this.style = -1;
        this.source = 1;
        this.paint.setTextSize(size);
        this.paint.setColor(color);
        this.paint.setTypeface(typeface);
        this.textSize = size;
    }

    public final int measureWidth(final String text)
    {
        // Adding 0.99 before truncating rounds up: 12.3 gives 13, while 12.0 stays 12.
        return (int)(this.paint.measureText(text) + 0.99f);
    }

    public final void drawScaledText(final Renderer renderer,
                               final CharSequence text,
                               final float x, final float y,
                               final int length,
                               final float scale)
    {
        final Canvas canvas = renderer.getCanvas();

        // left aligned, shifted down by one text height
        final float dy = this.computeOffset(17);
        // The offset above used the unscaled size; only the glyphs are scaled, and the size is
        // restored after drawing.
        final float textSize = this.paint.getTextSize();
        this.paint.setTextSize(textSize * scale);

        // length counts characters from the start of text.
        canvas.drawText(text, 0, length, x, y + dy, this.paint);

        this.paint.setTextSize(textSize);
    }

    /**
     * Returns the line count; lines is cleared first and then receives one String per line.
     */
    public final int wrapText(String text, ArrayList lines, int width)
    {
        int length = text.length();

        lines.clear();

        int pos = 0;
        while(pos < length)
        {
            if(pos > 0)
            {
                // Between lines, a run of newlines adds one empty line per newline after the one
                // that ended the previous line. For a\n\nb, with everything fitting, the result is
                // a, an empty line, b.
                int newlines = 0;
                while(pos < length)
                {
                    final char cChar = text.charAt(pos);

                    if(cChar == '\n')
                    {
                        // A newline right after a space does not count when it opens the run: in a
                        // \n\nb trimming leaves pos on the first newline, and this rule keeps the
                        // output at a, an empty line, b.
                        if(pos <= 0 || text.charAt(pos - 1) != ' ' || newlines != 0)
                        {
                            newlines++;
                        }

                        pos++;
                    }
                    else
                    {
                        break;
                    }
                }

                // Newlines at the end of the text add no empty lines.
                if(pos < length)
                {
                    while(newlines > 0)
                    {
                        lines.add("");
                        newlines--;
                    }
                }
            }

            while(pos < length && Character.isWhitespace(text.charAt(pos)))
            {
                pos++;
            }

            // breakText gives how many characters from pos fit in width.
            int count = this.paint.breakText(text, pos, length, true, width, null);

            int end = pos + count;

            // The break fell inside a word, so it moves back to just after the last whitespace.
            if(end < length && !Character.isWhitespace(text.charAt(end)))
            {
                int lastSpace = end;
                while(0 < lastSpace && lastSpace >= pos
                        && !Character.isWhitespace(text.charAt(lastSpace - 1)))
                {
                    lastSpace--;
                }
                // A single word wider than width replaces all lines with ERROR, calls Log.shutdown
                // and returns 1.
                if(lastSpace <= pos)
                {
                    lines.clear();
                    lines.add("ERROR");
                    s1mOn.debug.Log.shutdown();
                    return 1;
                }
                else
                {
                    end = lastSpace;
                }
            }

            // Setting end stops the loop, so the line ends at its first newline.
            for(int k = pos; k < end; k++)
            {
                final char cChar = text.charAt(k);
                if(cChar == '\n')
                {
                    end = k;
                }
            }

            // Trailing whitespace is trimmed, and a line that trims to nothing is not added.
            while(0 < end && end >= pos && Character.isWhitespace(text.charAt(end - 1)))
            {
                end--;
            }

            if(end > pos)
            {
                lines.add(text.substring(pos, end));
            }

            // Skips one character at the break; further whitespace is handled at the top of the
            // loop.
            pos = end + 1;
        }

        return lines.size();
    }

    public final int measureWidth(final StringBuilder text)
    {
        return (int)(this.paint.measureText(text, 0, text.length()) + 0.99f);
    }

    public final void setBold()
    {
        this.paint.setFakeBoldText(true);
    }

    /**
     * Text size rounded up the same way as measureWidth.
     */
    public final int getTextHeight() { return (int)(0.99f + this.paint.getTextSize()); }

    public final void drawText(final Renderer renderer,
                               final String text,
                               final float x, final float y,
                               final int anchor,
                               final int alpha)
    {
        final Canvas canvas = renderer.getCanvas();

        // computeOffset also sets the alignment used by this draw.
        final float dy = this.computeOffset(anchor) + y;

        // Alpha applies to this call only and is put back afterwards.
        final int oldAlpha = this.paint.getAlpha();
        this.paint.setAlpha(alpha);
        canvas.drawText(text, x, dy, this.paint);
        this.paint.setAlpha(oldAlpha);
    }

    public final void drawLines(final Renderer renderer,
                                final ArrayList lines,
                                final float x, final float y,
                                final int anchor,
                                int firstLine, int lastLine,
                                final int lineSpacing)
    {
        final Canvas canvas = renderer.getCanvas();

        // Every line uses the same anchor offset from y and then moves down by the text size plus
        // lineSpacing: size 20 and spacing 4 put baselines 24 apart.
        final float dy = this.computeOffset(anchor) + y;
        final int numLines = lines.size();
        float line = dy;

        // Draws firstLine through lastLine inclusive, stopping early at the end of the list;
        // nothing is drawn when firstLine is past lastLine.
        while(firstLine < numLines && firstLine <= lastLine)
        {
            final String text = (String)lines.get(firstLine);
            canvas.drawText(text, x, line, this.paint);
            line += this.paint.getTextSize() + lineSpacing;
            firstLine++;
        }
    }

    public final void drawLinesWithAlpha(final Renderer renderer,
                                   final ArrayList lines,
                                   final float x, final float y,
                                   final int anchor,
                                   final int lastLine,
                                   final int lineSpacing,
                                   final int opacity)
    {
        final int oldAlpha = this.paint.getAlpha();
        this.paint.setAlpha(opacity);
        this.drawLines(renderer, lines, x, y, anchor, 0, lastLine, lineSpacing);
        this.paint.setAlpha(oldAlpha);
    }

    // PRIVATE MEMBERS

    // bits 0x20 and 0x40 pick the alignment, bits 1, 4 and 2 the vertical offset
    private float computeOffset(final int anchor)
    {
        // Right takes precedence over center, and the chosen alignment stays on the Paint.
        if((anchor & 0x20) > 0)
        {
            this.paint.setTextAlign(Paint.Align.RIGHT);
        }
        else if((anchor & 0x40) > 0)
        {
            this.paint.setTextAlign(Paint.Align.CENTER);
        }
        else
        {
            this.paint.setTextAlign(Paint.Align.LEFT);
        }

        float dy = 0.0f;
        // Only one vertical bit applies, checked in the order 1, 4, 2. With size 20 and descent 5,
        // bit 1 gives 20, bit 4 gives 7.5 and bit 2 gives -5; with none set, y is the baseline.
        if((anchor & 1) > 0)
        {
            dy = this.paint.getTextSize();
        }
        else if((anchor & 4) > 0)
        {
            dy = 0.5f * (this.paint.getTextSize() - this.paint.descent());
        }
        else if((anchor & 2) > 0)
        {
            dy = -this.paint.descent();
        }

        return dy;
    }
}
