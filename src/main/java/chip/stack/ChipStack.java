/*
 * Draws and keeps up a grid of poker-chip piles sized to the view, where each slot holds one
 * denomination index and up to ten chips. The static init must run before any stack is built: it
 * loads one strip image per denomination, fills the shared per-chip values and seeds the shared
 * random source. add and remove change piles in place when they can, and otherwise call rebuild,
 * which spreads total over the denominations, scatters the piles and sorts each column with
 * sortSlots. draw uses positionSlot to place every non-empty slot, painting all shadows first and
 * then the piles built from the strip's pile sprites.
 */
package chip.stack;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import s1mOn.debug.Log;
import s1mOn.graphics.Node;
import s1mOn.graphics.Renderer;
import s1mOn.graphics.Vec2;
import app.random.SeededRandom;
import app.core.ResourceValue;

/**
 * A leaf scene node: it has no children and draws its grid itself.
 */
public final class ChipStack extends Node
{
	protected static int imageCount;
	protected static SeededRandom random;
	protected static int chipWidth;
	/**
	 * Chip counts of the pile sprites in each strip image, largest first; draw covers a pile
	 * greedily with them.
	 */
	final static int[] pileSizes = {10, 5, 3, 2, 1};
	final static int pileSizeCount = pileSizes.length;

	protected static Drawable[] chipImages = null;
	protected static int[] denomValues = null;
	protected static int[] denomTotals = null;
	/**
	 * Jitter seeds for positionSlot, set per instance by initRandomSeeds.
	 */
	protected int skewA;
	protected int skewB;
	protected int skewC;
	protected int layer = 1;
	protected float scale = 1.0f;
	/**
	 * Bits 0x44 make positionSlot shift piles by half the view (see setCentered).
	 */
	protected int flags = 0;
	/**
	 * Slot index is col + cols * row, so row 0 fills the first cols entries.
	 */
	protected int cols = 0;
	protected int rows = 0;
	protected Vec2 position = new Vec2();
	protected RectF bounds = new RectF();
	protected int columnWidth;
	protected int chipHeight;
	protected float viewWidth;
	protected float viewHeight;
	/**
	 * Height one chip adds to a pile: a twelfth of the scaled image height.
	 */
	protected float rimHeight;
	protected float colSpacing;
	protected float rowSpacing;
	/**
	 * Value the stack stands for; add and remove rebuild from it whenever the piles can't show it
	 * exactly.
	 */
	protected int total;
	protected int slots;
	/**
	 * Chips in each slot, 0 to 10; slotTypes holds its denomination index, or -1 once cleared or
	 * emptied.
	 */
	protected int[] slotValues;
	protected int[] slotTypes;
	protected float baseX;
	protected float baseY;
	protected int gap;

	private ChipStack()
	{
	}

	/**
	 * Sizes the grid to the window. Example: 800x600 window, 120x200 strip: scale stays 1,
	 * rimHeight is about 16.7, colSpacing 18, rowSpacing about 28.3, cols (776/18)+1 = 44, rows
	 * 400/28.3 = 14, giving 616 slots.
	 */
	public ChipStack(final int windowWidth, final int windowHeight)
	{
		if (chipImages == null)
			Log.error("Chipstack: must initilaise chip images and values before creating stack");
		else
		{
			// The chip image holds one column per pile sprite in pileSizes, so a column is a
			// fifth of its width.
			this.columnWidth = chipWidth / pileSizes.length;
			this.chipHeight = chipImages[0].getIntrinsicHeight();
			this.viewWidth = windowWidth;
			this.viewHeight = windowHeight;

			// Caps a pile image at 65% of the view height.
			if (chipHeight > viewHeight * 0.65f)
				scale = (viewHeight * 0.65f) / chipHeight;

			this.rimHeight = (scale * chipHeight) / 12.0f;
			this.colSpacing = columnWidth * scale * 0.75f;
			this.rowSpacing = rimHeight * 1.7f;
			this.cols = (int) ((viewWidth - columnWidth * scale) / colSpacing) + 1;
			this.rows = (int) ((viewHeight - chipHeight * scale) / rowSpacing);
			this.total = 0;
			this.slots = cols * rows;
			// Fresh arrays are zero-filled, so every slot starts as type 0 with no chips; draw and
			// add treat count 0 as free.
			this.slotValues = new int[slots];
			this.slotTypes = new int[slots];

			initRandomSeeds(random);
		}
	}

	/**
	 * Copies the layout of another stack but none of its piles or total; the copy gets its own
	 * jitter seeds.
	 */
	public ChipStack(final ChipStack chipStack)
	{
		if (chipImages == null)
			Log.error("Chipstack: must initilaise chip images and values before creating stack");
		else
		{
			this.baseX = chipStack.baseX;
			this.baseY = chipStack.baseY;
			this.scale = chipStack.scale;
			this.flags = chipStack.flags;
			this.columnWidth = chipStack.columnWidth;
			this.chipHeight = chipStack.chipHeight;
			this.gap = chipStack.gap;
			this.viewWidth = chipStack.viewWidth;
			this.viewHeight = chipStack.viewHeight;
			this.colSpacing = chipStack.colSpacing;
			this.rowSpacing = chipStack.rowSpacing;
			this.cols = chipStack.cols;
			this.rows = chipStack.rows;
			this.rimHeight = chipStack.rimHeight;
			this.total = 0;
			this.slots = chipStack.slots;
			this.slotValues = new int[slots];
			this.slotTypes = new int[slots];

			initRandomSeeds(random);
		}
	}

	/**
	 * Keys each pile as count + type * 6, so a single chip of type 1 (key 7) outranks six chips of
	 * type 0 (key 6), and moves higher keys to lower row indices. Slots of type -1 are never
	 * swapped. Passes repeat until one makes no swap.
	 */
	private void sortSlots()
	{
		// within each column, move the piles with the higher weighted type and count towards the top rows

		for (int col = 0; col < cols; col++)
		{
			boolean swap = true;

			while (swap)
			{
				swap = false;

				for (int row = 0; row < rows - 1; row++)
				{
					for (int row2 = 1; row2 < rows - row; row2++)
					{
						final int thisSlot = col + cols * row;
						final int thatSlot = col + (row + row2) * cols;

						if ((slotTypes[thisSlot] >= 0) && (slotTypes[thatSlot] >= 0))
						{
							if ((slotValues[thatSlot] + slotTypes[thatSlot] * 6) > (slotValues[thisSlot] + slotTypes[thisSlot] * 6))
							{
								final int temp = slotValues[thisSlot];
								final int tempType = slotTypes[thisSlot];
								slotValues[thisSlot] = slotValues[thatSlot];
								slotTypes[thisSlot] = slotTypes[thatSlot];
								slotValues[thatSlot] = temp;
								slotTypes[thatSlot] = tempType;
								swap = true;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Leaves in position the bottom-left corner of a pile: the slot's grid cell offset by baseX
	 * and baseY, dropped by one scaled chip height.
	 */
	private void positionSlot(final int col, final int row, final int slot, final float baseX, final float baseY)
	{
		float posx = col * colSpacing;
		float posy = row * rowSpacing;

		posy += chipHeight * scale;

		posx += baseX;
		posy += baseY;

		// centered stack (see setCentered)
		if ((flags & 0x44) != 0)
		{
			posx -= viewWidth * 0.5f;
			posy -= viewHeight * 0.5f;
		}

		// small pseudo-random jitter per slot so the piles do not look perfectly aligned
		posx += colSpacing * 0.06f * ((((slot * 3) + 1) * skewA + skewC) % 13 - 6.5f);
		// Example: slot 2, skewA 5, skewC 4 gives (7 * 5 + 4) % 13 = 0, so x moves by -6.5 * 0.06
		// of colSpacing. Java % keeps the sign, so a negative product widens the range.
		posy += rowSpacing * 0.06f * ((((slot * 5) - 3) * skewB + skewC * 3) % 13 - 6.5f);

		position.x = posx;
		position.y = posy;
	}

	/**
	 * Greedy split from the last denomination down; with values 10, 20, 50, value 130 gives 2, 1
	 * and 1 chips. Any remainder below denomValues[0] is not counted.
	 */
	private static void splitValue(final int[] countArray, final int value)
	{
		int remainder = value;

		for (int i = imageCount - 1; i >= 0; i--)
		{
			final int count = countArray[i] = remainder / denomValues[i];

			remainder -= count * denomValues[i];
		}
	}

	/**
	 * Arrays are sized only on the first call after reset, so later calls read chipImages.length
	 * entries from resourceValues. Example: value 10, multipliers {1, 2, 5}, five images gives 10,
	 * 20, 50, 100, 200; multipliers[0] is never read and indexes past it double the previous
	 * value.
	 */
	public static void init(final ResourceValue[] resourceValues, final int value, final int[] multipliers)
	{
		if (chipImages == null)
		{
			imageCount = resourceValues.length;
			chipImages = new Drawable[imageCount];
			denomValues = new int[imageCount];
			denomTotals = new int[imageCount];
		}
		else
		{
			Log.shutdown();
		}

		(random = new SeededRandom()).reseedFromClock();

		for (int i = 0; i < chipImages.length; i++)
			chipImages[i] = resourceValues[i].getDrawable();

		chipWidth = chipImages[0].getIntrinsicWidth();
		denomValues[0] = value;

		for (int i = 1; i < imageCount; i++)
		{
			if (i < multipliers.length)
				denomValues[i] = multipliers[i] * value;
			else
				denomValues[i] = denomValues[i - 1] * 2;
		}
	}

	/**
	 * Before init, falls back to 10, 20, 50, then 100 per step past index 2 (index 4 gives 200);
	 * after init, out-of-range indexes give 0.
	 */
	public static int denomValue(final int index)
	{
		if (denomValues == null)
		{
			if (index == 0)
				return 10;
			else if (index == 1)
				return 20;
			else if (index == 2)
				return 50;
			else
				return 100 * (index - 2);
		}

		return ((index < 0) || (index >= denomValues.length)) ? 0 : denomValues[index];
	}

	/**
	 * Clears the shared tables so the next init allocates new ones; random and chipWidth keep
	 * their values.
	 */
	public static void reset()
	{
		imageCount = 0;
		chipImages = null;
		denomValues = null;
		denomTotals = null;
	}

	/**
	 * Array for add and remove; one shorter than the denomination count is ignored by them.
	 */
	public static int[] newCountArray()
	{
		return new int[imageCount];
	}

	public static void release()
	{
	}

	/**
	 * Draws from the shared random, so each instance gets its own jitter pattern.
	 */
	private void initRandomSeeds(final SeededRandom random)
	{
		skewA = 4 + random.nextIndex(7);
		skewB = 1 + random.nextIndex(9);
		skewC = random.nextIndex(13);
	}

	@Override
	public final Node firstChild()
	{
		return null;
	}

	@Override
	public final Node nextChild()
	{
		return null;
	}

	@Override
	public final boolean addChild(final Node child)
	{
		return false;
	}

	@Override
	public final boolean removeChild(final Node child)
	{
		return false;
	}

	@Override
	public final void setLayer(final int layer)
	{
		this.layer = layer;
	}

	@Override
	public final int getLayer()
	{
		return layer;
	}

	/**
	 * Unscaled size of a single pile image; scale is not applied.
	 */
	@Override
	public final int getHeight()
	{
		return (int) (chipHeight + 0.99f);
	}

	@Override
	public final int getWidth()
	{
		return (int) (columnWidth + 0.99f);
	}

	@Override
	public final boolean isGroup()
	{
		return false;
	}

	/**
	 * Places amount chip by chip from the highest denomination down. Per denomination it tops up a
	 * same-type pile under ten, else claims a slot with no chips, else converts the first
	 * non-empty pile of a smaller type; it drops to a smaller denomination only when nothing fits.
	 * Any value still left makes it rebuild from total.
	 */
	public final void add(int amount, int[] countArray)
	{
		total += amount;

		if ((countArray != null) && (countArray.length < denomValues.length))
		{
			Log.shutdown();
			countArray = null;
		}

		// The grid at nine of the highest chip per slot is the limit for placing chips one by one.
		if (total >= denomValues[imageCount - 1] * slots * 9)
			rebuild(total);
		else
		{
			int denom = imageCount - 1;

			while ((amount > 0) && (denom >= 0))
			{
				// With a count array, chip counts come from the caller and are taken off it as
				// they are placed, so the caller's array changes.
				int count = (countArray != null) ? countArray[denom] : (amount / denomValues[denom]);

				if (count > 0)
				{
					int entry = -1;
					int i = 0;

					while ((i < slots) && (entry < 0))
					{
						if ((slotTypes[i] == denom) && (slotValues[i] < 10))
							entry = i;

						i++;
					}

					i = 0;

					while ((i < slots) && (entry < 0))
					{
						if (slotValues[i] == 0)
						{
							slotTypes[i] = denom;
							entry = i;
						}

						i++;
					}

					// no free slot: convert a pile of a smaller type into this type
					if ((entry < 0) && (denom > 0))
					{
						i = 0;

						while ((i < denom) && (entry < 0))
						{
							int j = 0;

							while ((j < slots) && (entry < 0))
							{
								if ((slotTypes[j] == i) && (slotValues[j] > 0))
								{
									// Example: seven chips of 20 converted for 50 give breakUp 140
									// / 50 = 2, which go back into amount and count.
									final int breakUp = (slotValues[j] * denomValues[i]) / denomValues[denom];
									amount += breakUp * denomValues[denom];

									if (countArray != null)
										countArray[denom] += breakUp;

									count += breakUp;
									slotTypes[j] = denom;
									slotValues[j] = 0;
									entry = j;
								}

								j++;
							}

							i++;
						}
					}

					if (entry >= 0)
					{
						final int stackLimit = 10 - slotValues[entry];

						if (count >= stackLimit)
							count = stackLimit;

						slotValues[entry] += count;

						if (countArray != null)
							countArray[denom] -= count;

						amount -= count * denomValues[denom];
					}
					else
						denom--;
				}
				else
					denom--;
			}

			if (amount > 0)
				rebuild(total);
		}
	}

	/**
	 * Centres the grid in the view, then paints every shadow before any pile, so no shadow lies
	 * over a neighbouring pile's chips.
	 */
	@Override
	public final void draw(final Renderer renderer)
	{
		final Canvas canvas = renderer.getCanvas();
		final Paint paint = renderer.getPaint();
		float startx = 0.5f * (viewWidth - columnWidth * scale - colSpacing * (cols - 1));
		float starty = 0.5f * (viewHeight - chipHeight * scale - rowSpacing * (rows - 1));

		paint.reset();
		paint.setColor(0xA0000000);
		paint.setAntiAlias(true);

		final float shadowWidth = columnWidth * scale * 0.4f;

		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < cols; col++)
			{
				final int slot = col + cols * row;

				if ((slotValues[slot] > 0) && (slotTypes[slot] >= 0))
				{
					positionSlot(col, row, slot, startx, starty);
					bounds.left = position.x - 1;
					// The oval reaches 0.2 of its height below the pile's base.
					bounds.top = position.y - (shadowWidth * 0.8f);
					bounds.right = bounds.left + (columnWidth * scale) + 2.0f;
					bounds.bottom = bounds.top + shadowWidth;
					canvas.drawOval(bounds, paint);
				}
			}
		}

		paint.reset();

		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < cols; col++)
			{
				final int slot = col + cols * row;

				if ((slotValues[slot] > 0) && (slotTypes[slot] >= 0))
				{
					positionSlot(col, row, slot, startx, starty);

					final int image = slotTypes[slot];
					int remainder = slotValues[slot];
					final float posx = position.x;
					float posy = position.y;
					int i = 0;

					// Example: 8 chips skip the 10 sprite, draw the 5 sprite, then stack the 3
					// sprite 5 rims higher.
					while ((remainder > 0) && (i < pileSizeCount))
					{
						if (remainder >= pileSizes[i])
						{
							// the chip image is a strip of pile sprites; shift it so the clip shows sprite i
							final int leftf = (int) (posx - columnWidth * i * scale);
							// The whole strip is drawn at scaled width, shifted left by i columns,
							// and the clip shows one column.
							final int topf = (int) (posy - chipHeight * scale);
							final int rightf = (int) (leftf + chipWidth * scale);
							canvas.save(Canvas.CLIP_SAVE_FLAG);
							canvas.clipRect(posx, posy - chipHeight * scale, posx + columnWidth * scale, posy);
							chipImages[image].setBounds(leftf, topf, rightf, (int) posy);
							chipImages[image].draw(canvas);
							canvas.restore();
							remainder -= pileSizes[i];
							posy -= pileSizes[i] * rimHeight;
						}
						else
							i++;
					}
				}
			}
		}
	}

	/**
	 * Applies the parent's transform before this node's translation, so nested transforms compose.
	 */
	@Override
	public final void applyTransform(final Renderer renderer)
	{
		if (parent != null)
			parent.applyTransform(renderer);

		applyTranslation(renderer);
	}

	/**
	 * fraction is value over the capacity of ten highest chips in every slot; its fourth root
	 * halved plus 0.5 gives the share of what is left that goes to each denomination, highest
	 * first. Example: fraction 1/16 gives 0.75. Piles fill slots in order, ten chips at most, and
	 * value past the last slot is not shown.
	 */
	public final void rebuild(final int value)
	{
		clear();

		total = value;

		final int type = imageCount - 1;
		final int typeValue = denomValues[type];
		final float fraction = value / (typeValue * 10 * slots * 1.0f);
		final float scalingFactor = ((float) Math.sqrt(Math.sqrt(fraction)) * 0.5f) + 0.5f;

		// share of the remaining value to put into each denomination, highest first
		float typeLimit = (scalingFactor > 0.99f) ? 0.99f : scalingFactor;
		int entry = 0;
		int denom = type;
		int v = value;

		while ((entry < slots) && (v > 0) && (denom >= 0))
		{
			// For denomination 1 the share is raised to 0.75, but held to 0.6 while under half the
			// slots are used; denomination 0 then takes all that remains.
			if ((denom == 1) && (typeLimit < 0.75f))
				typeLimit = 0.75f;

			if ((denom == 1) && (entry < slots / 2) && (typeLimit > 0.6f))
				typeLimit = 0.6f;

			int denomAmount = (int) (v * typeLimit);

			if (denom == 0)
				denomAmount = v;

			while ((denomAmount >= denomValues[denom]) && (entry < slots) && (v > 0))
			{
				slotTypes[entry] = (byte) denom;
				final int chipCount = denomAmount / denomValues[denom];
				slotValues[entry] = (byte) ((chipCount > 10) ? 10 : chipCount);
				denomAmount -= denomValues[denom] * slotValues[entry];
				v -= slotValues[entry] * denomValues[denom];
				entry++;
			}

			denom--;
		}

		// scatter the piles randomly before sorting the columns
		if (entry > 2)
		{
			// Half as many random swaps as slots, so sortSlots only orders each column.
			for (int i = 0; i < slots >> 1; i++)
			{
				final int slotA = random.nextIndex(cols) + random.nextIndex(rows) * cols;
				final int slotB = random.nextIndex(cols) + random.nextIndex(rows) * cols;
				final int saveValue = slotValues[slotA];
				final int saveType = slotTypes[slotA];
				slotValues[slotA] = slotValues[slotB];
				slotTypes[slotA] = slotTypes[slotB];
				slotValues[slotB] = saveValue;
				slotTypes[slotB] = saveType;
			}
		}

		sortSlots();
	}

	/**
	 * Clamps amount to total and, with a count array, reports the chips taken per denomination.
	 * Below the capacity of ten highest chips per slot it takes chips from piles, making change by
	 * breaking a larger chip when needed; else, or when no change can be made, it rebuilds from
	 * the new total and splits the removed value greedily.
	 */
	public final void remove(int amount, int[] countArray)
	{
		if (amount > total)
			amount = total;

		total -= amount;

		if ((countArray != null) && (countArray.length < denomValues.length))
		{
			Log.shutdown();
			countArray = null;
		}

		if (total <= denomValues[imageCount - 1] * slots * 10)
		{
			if (countArray != null)
			{
				for (int i = 0; i < countArray.length; i++)
					countArray[i] = 0;
			}

			int denom = imageCount - 1;

			// for small amounts, sometimes start paying out from a plentiful smaller type
			if ((amount < total >> 4) && (random.nextUnitFloat() < 0.65f))
			{
				for (int i = 0; i < imageCount; i++)
					denomTotals[i] = 0;

				for (int slot = 0; slot < slots; slot++)
				{
					final int type = slotTypes[slot];

					if (type >= 0)
						denomTotals[type] += slotValues[slot];
				}

				for (int type = 0; type < imageCount - 1; type++)
				{
					if (type >= denom)
						break;

					if ((amount < denomValues[type] * 5) && (denomTotals[type] > 5))
						denom = type;
				}
			}

			// amount is used up below; the full removed amount is needed if the stack gets rebuilt
			final int removed = amount;

			while (amount > 0)
			{
				int type = denom;

				while ((amount > 0) && (type >= 0))
				{
					final int value = denomValues[type];
					boolean success = false;

					if (amount >= value)
					{
						int entry = 0;

						while ((entry < slots) && !success)
						{
							if ((slotTypes[entry] == type) && (slotValues[entry] > 0))
							{
								int valueAmount = amount / value;

								if (valueAmount > slotValues[entry])
									valueAmount = slotValues[entry];

								slotValues[entry] -= valueAmount;
								amount -= valueAmount * value;

								if (countArray != null)
									countArray[type] += valueAmount;

								if (slotValues[entry] == 0)
									slotTypes[entry] = -1;

								success = valueAmount > 0;
							}

							entry++;
						}
					}

					if (!success)
						type--;
				}

				// A payment that started below the top retries once from the highest denomination
				// before making change.
				if ((amount > 0) && (denom < imageCount - 1))
					denom = imageCount - 1;
				else if (amount > 0)
				{
					// make change: break a bigger chip into smaller ones in an empty slot
					int targetType = imageCount - 1;

					// Picks the type to change into. Example: values 10, 20, 50, 100 and amount 30
					// stop at 50, since 30 is above 20.
					while ((targetType > 0) && (amount <= denomValues[targetType - 1]))
						targetType--;

					boolean fail = true;
					boolean abandon = true;
					int entry = 0;

					while ((entry < slots) && abandon)
					{
						if ((slotTypes[entry] > targetType) && (denomValues[slotTypes[entry]] > amount) && (slotValues[entry] > 0))
						{
							int i = 0;

							while ((i < slots) && abandon)
							{
								if (slotValues[i] == 0)
								{
									int biggerType = slotTypes[entry];
									int smallerType = targetType;
									int smallerValue = denomValues[smallerType];
									int value = denomValues[biggerType];
									int valueCount = value / smallerValue;

									// A chip becomes a new pile only if it splits into at most ten
									// chips of the target type; else one step down is tried, once
									// per pass.
									if (valueCount <= 10)
									{
										slotValues[entry]--;
										slotValues[i] = valueCount;
										slotTypes[i] = targetType;
										abandon = false;
									}
									else if ((slotTypes[entry] - 1 > targetType) && (fail))
									{
										biggerType = slotTypes[entry];
										smallerType = slotTypes[entry] - 1;
										smallerValue = denomValues[smallerType];
										value = denomValues[biggerType];
										valueCount = value / smallerValue;

										if (valueCount <= 10)
										{
											slotValues[entry]--;
											slotValues[i] = valueCount;
											slotTypes[i] = slotTypes[entry] - 1;
											fail = false;
											// entry++ below starts the scan again at slot 0
											entry = -1;
											break;
										}
										else
											fail = false;
									}
								}

								i++;
							}
						}

						entry++;
					}

					if (abandon)
					{
						rebuild(total);

						if (countArray != null)
							splitValue(countArray, removed);

						return;
					}
				}
			}

			sortSlots();
		}
		else
		{
			// Over capacity the piles are not touched; amount here is still the whole clamped
			// removal.
			rebuild(total);

			if (countArray != null)
				splitValue(countArray, amount);
		}
	}

	public final int getTotal()
	{
		return total;
	}

	/**
	 * 68 is 0x44, so positionSlot moves every pile left and up by half the view size.
	 */
	public final void setCentered()
	{
		this.flags = 68;
	}

	/**
	 * Type -1 marks a slot empty for sortSlots and remove.
	 */
	public final void clear()
	{
		for (int i = 0; i < this.slots; i++)
		{
			slotTypes[i] = -1;
			slotValues[i] = 0;
		}

		this.total = 0;
	}
}
