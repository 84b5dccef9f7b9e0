/*
 * Shows up to 32 item widgets in fixed slots as a scrolling menu on top of ScrollBox, each slot
 * optionally mapped to an action code. addItem and setItemCodes fill slots and mark the layout
 * stale; layoutItems, run through ensureLayout, refreshScroll or onInputTick, positions the rows,
 * activates the visible ones and computes scrollRange. onInputTick takes the last key while the
 * menu is active, advances item animations, and turns an unconsumed item index into a state change
 * through itemCodes. attach and release add and remove the items in the app's touch list.
 */
package s1mOn.widget;

import s1mOn.debug.Log;
import app.core.AppBase;
import app.core.ResourceManager;
import s1mOn.graphics.Node;
import s1mOn.graphics.Renderer;

public final class MenuBox extends ScrollBox {
	protected int[] itemCodes;
	protected Widget[] items;
	protected boolean autoLayout;
	protected boolean layoutValid;
	protected int scrollRange;
	protected Widget firstItem;
	protected int itemSpacing;
	protected int alignFlags;

	@Override
	protected final void ensureLayout() {
		
		// layoutValid is set true by layoutItems. While it is false, layout reruns.
		if (!this.layoutValid)
			this.layoutItems();
		
	}

	@Override
	protected final int getMaxScroll() {
		
		return this.scrollRange;
	}

	@Override
	protected final boolean canScroll() {
		
		return this.scrollRange > 0;
	
	}

	@Override
	public final void drawContent(Renderer renderer) {
		
		if (!this.layoutValid) {
		}
	
		return;
	}

	@Override
	public final void release() {
		AppBase app = AppBase.getInstance();
		super.release();
		for (int j = 0; j < this.items.length; j++) {
			Widget item = this.items[j];
			if (item != null) {
				app.removeTouch(item);
			}
		}
	}

	public final int getItemCount() {
		return this.items.length;
	}

	@Override
	public final void setShown(boolean shown) {
		super.setShown(shown);
		// Showing the menu clears the flash state of every item.
		if (!shown || (this.items == null)) {
			return;
		}

		for (int j = 0; j < this.items.length; j++) {
			Widget item = this.items[j];
			if (item != null) {
				item.clearFlash();
			}
		}

		return;
	}

	private MenuBox() {
		this.firstItem = null;
		this.layoutValid = false;
		this.autoLayout = true;
		this.scrollRange = 0;
		this.itemSpacing = 5;
		// In layoutItems, bit 6 (tested as 2 << 5) centers the items horizontally.
		this.alignFlags = (1 << 2) | (1 << 6);
	}

	// Spreads the items vertically; the spacing shrinks when they overflow the content area.
	private void layoutItems() {
		// Slot 0 must be filled, because its height sets the row pitch for every row.
		if (this.items[0] == null) {
			Log.error("MenuBox.calcItemList: item 0 not defined");
		} else {
			layoutContents();
			float extra = 0.0F;
			
			int nitems = 0;
			// Items whose getState() is 3 are skipped and take no row.
			for (int j = 0; j < this.items.length; j++) {
				if ((this.items[j] != null)
						&& (this.items[j].getState() != 3)) {
					nitems++;
				}
			}
			
			float xpos = this.contentLeft+2;
			
			
			// The first item's width, capped to innerWidth, is used only to center the column.
			int w = this.firstItem.getWidth();
			if (this.innerWidth < w)
				w = this.innerWidth;
			
			int align = this.alignFlags;
			int pad = 2;
			// Bit 5 (tested as 2 << 4) puts xpos at the right edge minus pad.
			if ((align & (2 << 4)) != 0) {
				xpos = (this.contentLeft + this.innerWidth) - pad;
			}
			if ((align & (2 << 5)) != 0) {
				xpos = (this.contentLeft + this.innerWidth * 0.5F)
						- w * 0.5F;
			}
			
			// The scroll offset is subtracted so rows move up as the menu scrolls.
			float ypos = this.contentTop - this.scrollValue;
			// itemSpacing is added to each row as spacing. Height 20 plus 5 gives a pitch of 25.
			float ph = this.items[0].getHeight() + this.itemSpacing;
			float h = 0.0F;
			float menuHeight = this.contentHeight;

			// Overflow case: the top margin is half of the partial row left over. Example:
			// contentHeight 110 and pitch 25 give 4.4 rows, fraction 0.4, half of it 0.2, times 25
			// gives 5 pixels.
			if ((nitems * ph) - this.itemSpacing >= this.contentHeight) {
				h = this.contentHeight / ph;
				
				h = (h - (int) h) * 0.5F;
				h *= this.items[0].getHeight() + this.itemSpacing;
				
				
			} else {
				// Underflow case: example contentHeight 100, item height 20, spacing 5, two items
				// gives h 12.5 and gap 24.75; the gap exceeds 14 (0.7 of the height), so extra
				// becomes 14 and h grows by 4.3 to 16.8. With one item the divisor 0.01 makes the
				// gap huge, so the cap applies.
				h = 0.25F * (this.contentHeight - (ph * nitems));
				float gap = 2.0F * h / (nitems - 0.99F);
				if (gap > this.items[0].getHeight() * 0.7F) {
					extra = this.items[0].getHeight() * 0.7F;
					nitems--;
					h = nitems * ((gap - extra) * 0.4F) + h;
				} else {
					extra = gap;
				}
			}
			// The margin h is taken from both top and bottom, so the visible window menuHeight
			// shrinks by 2h.
			ypos += h;
			menuHeight -= 2.0F * h;
			float top = this.contentTop + h;
			int total = 0;
			for (int j = 0; j < this.items.length; j++) {
				Widget item = this.items[j];
				if (item != null) {
					if (this.items[j].getState() == 3) {
						item.setActive(false);
					} else {
						int height = item.getHeight();
						item.clampWidth(this.innerWidth);
						// With styleFlags bit 8, partly visible items are shown clipped to hitRect. An
						// item is hovered once at least half of it is inside. Without bit 8, only
						// items fully inside the window are activated.
						if (((this.styleFlags & 8) != 0) && (ypos > ((top - height) + 1.0F))
								&& (ypos < (((top + menuHeight) - 1.0F) - 0.0F))) {

							item.setPosition(xpos, ypos);
							item.setVisible(true);
							if ((ypos >= (top - (height >> 1)))
									&& (ypos <= ((top + menuHeight) - (height >> 1)))) {
								item.setEnabled(true);
							} else {
								item.setEnabled(false);
							}
							item.setClipRect(this.hitRect);
						} else if ((ypos >= (top - 0.0F))
								&& (ypos + height <= ((top + menuHeight) + 0.0F))) {

							item.setPosition(xpos, ypos);
							item.setActive(true);
						} else {
							item.setActive(false);
						}
						
						// total sums each shown row's full pitch plus extra, which the scroll
						// range below is based on.
						total = (int) (total + (this.itemSpacing + height + extra));
						ypos += this.itemSpacing + height + extra;
					}
				}
			}
			// Scroll range is the overflow plus 1. For example, total 150 and window 100 give 51.
			// A range smaller than itemSpacing becomes 0.
			this.scrollRange = (int) (total - extra) - (int) menuHeight + 1;
			if (scrollRange - itemSpacing < 0)
			scrollRange = 0;
		
			
			// Arrows are updated after scrollRange is final, and layoutValid is set last so
			// ensureLayout stops rerunning.
			updateArrows();
			this.layoutValid = true;
		}
	}

	public final void refreshScroll() {
		// Layout runs first so scrollRange is current. Example: range 100 and thumb height 40 give
		// scrollScale 120 / 40.6, about 2.96; without a thumb or item 0 it falls back to 3.0.
		this.layoutItems();
		if (this.autoLayout) {
			if ((this.thumb == null) || (this.items == null)
					|| (this.items[0] == null)) {
				this.scrollScale = 3.0F;
				return;
			}
			float thumbHeight = this.thumb.getHeight();
			this.scrollScale =( 1.2f * scrollRange) / ((thumbHeight * 0.99F) + 1.0F);
		}
	}

	@Override
	public final int onInputTick(AppBase app, long time) {
		
		// The rows are laid out again whenever handleInput returns true.
		if (handleInput(app)) {
			this.layoutItems();
		}
		int key = -1;
		if (isActive()) {
			// Keys are consumed only while the menu is active. Otherwise key stays -1.
			key = app.consumeLastKey();
		} 

		updateScrollAnimation(time);
		
		for (int j = 0; j < this.items.length; j++) {
			Widget item = this.items[j];
			
			if (item != null) {
				item.advanceAnimation(time);

				if (item.handleTouch(key)) {

					// An item that handles the key equal to its own slot index plays the click and
					// consumes the key, so no code for it runs below.
					if (key == j) {
						AppBase.getInstance().playClickSound();

						key = -1;
					}
				}
			}
		}

		int code;
		// Code 0 leaves the key to navigatePending; a negative code calls gotoState with its
		// negation and false, so -4 gives gotoState(4, false); a positive code calls
		// gotoState(code, true). The return value is -1 once consumed, otherwise the unused key.
		if ((key >= 0) && (this.itemCodes != null)
				&& (key < this.itemCodes.length)) {
			code = this.itemCodes[key];
			if (code == 0) {
				if (navigatePending()) {
					key = -1;
				}
			} else if (code < 0) {
				gotoState(-code, false);

				AppBase.getInstance().playClickSound();
				key = -1;
			} else {

				gotoState(code, true);

				AppBase.getInstance().playClickSound();
				key = -1;
			}
		}


		return key;
	}

	public final void resetLayout() {
		// Keeps only the centering bit and forces the next layout.
		this.alignFlags = (1 << 6);
		this.layoutValid = false;
	}

	public final int getItemSpacing() {
		
		return this.itemSpacing;
	}

	public final Widget getItem(int index) {
		return this.items[index];
	}

	// Flashes the item at index (Widget state 2); -1 selects none.
	public final void setSelection(int index) {
		for (int j = 0; j < this.items.length; j++) {
			if (this.items[j] != null)
				this.items[j].clearFlash();
		}
		if ((index >= 0) && (index < this.items.length) && (this.items[index] != null))
			this.items[index].setFlash();
	}

	public final void focusFirst() {
		setSelection(0);
	}

	@Override
	public final float getStrokeScale() {
		return canScroll() ? 1.0F : 10.0F;
			
	}

	@Override
	public final void attach(Node container) {
		AppBase app = AppBase.getInstance();
		super.attach(container);
		for (int k = 0; k < this.items.length; k++) {
			Widget item = this.items[k];
			if (item != null) {
				app.addTouch(item);
			}
		}

	}

	@Override
	public final void invalidateLayout() {
		
		this.layoutValid = false;
	}

	/**
	 * An out-of-range or occupied index is only logged. A null widget is built from firstItem with
	 * the given text. The first item added becomes that template.
	 */
	public final boolean addItem(int index, Widget item, String text) {
		boolean added = false;
		if ((index < 0) || (index >= this.items.length)) {
			Log.error("MenuBox.addMenuItem: index out of range");
		} else if (this.items[index] != null) {
			Log.error("MenuBox.addMenuItem: index aleady used");
		} else {
			if (item == null) {
				item = new Widget(this.firstItem, text);

			} else if (text != null) {
				item.setText(text);
			}
			item.setActive(true);
			// Items draw one layer above the menu, and setPressTap gets the slot index that
			// onInputTick compares keys against.
			item.setLayer(layer + 1);
			item.setPressTap(index);
			item.setParent(this);
			this.items[index] = item;
			addChild(item);
			if (this.firstItem == null) {
				this.firstItem = item;
			}
			if (this.layoutValid) {
				this.layoutValid = false;
			}
			added = true;
		}
		
		return added;
	}

	public final boolean setItemCodes(Widget firstRenderable, int[] codes) {
		boolean flag = false;
		ResourceManager resourcemanager = AppBase.getInstance()
				.getResourceManager();
		if (codes.length != 0) {
			// codes holds pairs of a string id and an action code; an odd trailing element is
			// ignored, so length 5 gives 2 items. Having more pairs than slots returns false with
			// nothing changed.
			int nitems = codes.length >> 1;
			if (nitems > this.items.length) {
				return flag;
			}

			this.itemCodes = new int[nitems];

			for (int j = 0; j < nitems; j++) {
				String s = resourcemanager.getFastString(codes[j * 2]);

				if (s == null) {
					// A missing string shows as "ERROR".
					s = "ERROR";
				}

		
				if (j == 0) {
					
					// The first pair uses the caller's widget, which addItem makes the template;
					// later slots are built from it.
					addItem(0, firstRenderable, s);
				} else {
					addItem(j, null, s);
				}

				this.itemCodes[j] = codes[(j * 2) + 1];

			}

			flag = true;
		}

		return flag;
	}

	public final void setItemSpacing(int spacing) {
		// Spacing is never below 3.
		this.itemSpacing = spacing < 3 ? 3 : spacing;
	}

	@Override
	public final void applyTransform(Renderer renderer) {
		super.applyTransform(renderer);

	}

	public final void initItemCodes() {
		if ((this.itemCodes == null) && (this.itemCodes == null)) {
			// One zero code is created per slot, and slot 2, if present, then gets 501.
			this.itemCodes = new int[this.items.length];
			for (int i = 0; i < this.itemCodes.length; i++) {
				this.itemCodes[i] = 0;
			}
		}
		if (2 < this.itemCodes.length)
			this.itemCodes[2] = 501;

	}

	public MenuBox(int count, int width, int height, int style) {
		this();
		// A count outside 1 to 32 calls Log.release and uses 32 slots.
		if ((count <= 0) || (count > 32)) {
			Log.release();
			count = 32;
		}

		this.items = new Widget[count];

		this.width = width;
		this.height = height;
		// Size is set before open so the box opens with its final dimensions.
		this.open(style, true);
		this.scrollScale = 3.0F;

	}

}
