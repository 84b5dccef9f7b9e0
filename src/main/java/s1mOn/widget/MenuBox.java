package s1mOn.widget;

import s1mOn.debug.Log;
import app.core.AppBase;
import app.core.ResourceManager;
import s1mOn.graphics.Node;
import s1mOn.graphics.Renderer;

/**
 * Scrolling menu of up to 32 item widgets. Each item can carry a code that runs a state change
 * when the item is picked.
 */
public final class MenuBox extends ScrollBox {
	protected int[] itemCodes;
	protected Widget[] items;
	protected boolean autoLayout;
	protected boolean needsLayout;
	protected int contentHeight2;
	protected Widget firstItem;
	protected int visibleCount;
	protected int alignFlags;

	@Override
	protected final void bottomScale() {
		
		// needsLayout is set true by layoutItems. While it is false, layout reruns.
		if (!this.needsLayout)
			this.layoutItems();
		
	}

	@Override
	protected final int rightScale() {
		
		return this.contentHeight2;
	}

	@Override
	protected final boolean topScale() {
		
		// True only when the items overflow the visible area.
		return this.contentHeight2 > 0;
	
	}

	@Override
	public final void drawContent(Renderer renderer) {
		
		if (!this.needsLayout) {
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

	public final int initScene() {
		return this.items.length;
	}

	@Override
	public final void setShown(boolean flag) {
		super.setShown(flag);
		// Showing the menu clears the active state of every item.
		if (!flag || (this.items == null)) {
			return;
		}

		for (int j = 0; j < this.items.length; j++) {
			Widget item = this.items[j];
			if (item != null) {
				item.clearActive();
			}
		}

		return;
	}

	private MenuBox() {
		this.firstItem = null;
		this.needsLayout = false;
		this.autoLayout = true;
		this.contentHeight2 = 0;
		this.visibleCount = 5;
		// Bits 4 and 64. Bit 64 equals 2 << 5, which layoutItems reads as centring.
		this.alignFlags = (1 << 2) | (1 << 6);
	}

	// Spreads the items vertically; the spacing shrinks when they overflow the content area.
	private void layoutItems() {
		// Item 0 is required, because its height sets the row pitch.
		if (this.items[0] == null) {
			Log.error("MenuBox.calcItemList: item 0 not defined");
		} else {
			layoutContents();
			float extra = 0.0F;
			
			int nitems = 0;
			// Items whose rightScale() is 3 are skipped and take no row.
			for (int j = 0; j < this.items.length; j++) {
				if ((this.items[j] != null)
						&& (this.items[j].rightScale() != 3)) {
					nitems++;
				}
			}
			
			float xpos = this.contentLeft+2;
			
			
			int w = this.firstItem.getWidth();
			int w1 = this.innerWidth;
			if (w1 < w)
				w = w1;
			
			int align = this.alignFlags;
			int pad = 2;
			// Bit 32 right-aligns and bit 64 centres. Centring is checked last, so it wins when
			// both are set.
			if ((align & (2 << 4)) != 0) {
				xpos = (this.contentLeft + this.innerWidth) - pad;
			}
			if ((align & (2 << 5)) != 0) {
				xpos = (this.contentLeft + (float) this.innerWidth * 0.5F)
						- (float) w * 0.5F;
			}
			
			float ypos = this.contentTop - this.scrollValue;
			// visibleCount is added to each row as spacing. Height 20 plus 5 gives a pitch of 25.
			float ph = this.items[0].getHeight() + this.visibleCount;
			float h = 0.0F;
			float menu_h = this.contentHeight;

			if (((float) nitems * ph) - this.visibleCount >= this.contentHeight) {
				// On overflow, the top margin is half the leftover fraction of a pitch. For
				// example, contentHeight 110 and pitch 25 give 4.4 rows, so the margin is 0.2 × 25
				// = 5.
				h = this.contentHeight / ph;
				
				h = (h - (int) h) * 0.5F;
				h *= this.items[0].getHeight() + this.visibleCount;
				
				
			} else {
				// A quarter of the free space becomes the margin. The 0.99 keeps a single item
				// from dividing by zero. Gaps above 0.7 of an item height are capped at that size.
				h = 0.25F * (this.contentHeight - (ph * (float) nitems));
				float gap = 2.0F * h / ((float) nitems - 0.99F);
				if (gap > this.items[0].getHeight() * 0.7F) {
					extra = this.items[0].getHeight() * 0.7F;
					nitems--;
					h = nitems * ((gap - extra) * 0.4F) + h;
				} else {
					extra = gap;
				}
			}
			ypos += h;
			menu_h -= 2.0F * h;
			float top = this.contentTop + h;
			int total = 0;
			for (int j = 0; j < this.items.length; j++) {
				Widget item = this.items[j];
				if (item != null) {
					if (this.items[j].rightScale() == 3) {
						item.setActive(false);
					} else {
						int height = item.getHeight();
						item.clampWidth(this.innerWidth);
						// With flags2 bit 8, partly visible items are shown clipped to hitRect. An
						// item is hovered once at least half of it is inside. Without bit 8, only
						// items fully inside the window are activated.
						if (((this.flags2 & 8) != 0) && (ypos > ((top - height) + 1.0F))
								&& (ypos < (((top + menu_h) - 1.0F) - 0.0F))) {

							item.setPosition(xpos, ypos);
							item.setVisible(true);
							if ((ypos >= (top - (height >> 1)))
									&& (ypos <= ((top + menu_h) - (height >> 1)))) {
								item.setEnabled(true);
							} else {
								item.setEnabled(false);
							}
							item.setClipRect(this.hitRect);
						} else if ((ypos >= (top - 0.0F))
								&& (ypos + height <= ((top + menu_h) + 0.0F))) {

							item.setPosition(xpos, ypos);
							item.setActive(true);
						} else {
							item.setActive(false);
						}
						
						total = (int) (total + (this.visibleCount + height + extra));
						ypos += this.visibleCount + height + extra;
					}
				}
			}
			// Scroll range is the overflow plus 1. For example, total 150 and window 100 give 51.
			// A range smaller than visibleCount becomes 0.
			this.contentHeight2 = (int) (total - extra) - (int) menu_h + 1;
			if (contentHeight2 - visibleCount < 0)
			contentHeight2 = 0;
		
			
			updateArrows();
			this.needsLayout = true;
		}
	}

	public final void refreshScroll() {
		this.layoutItems();
		if (this.autoLayout) {
			if ((this.thumb == null) || (this.items == null)
					|| (this.items[0] == null)) {
				this.scrollScale = 3.0F;
				return;
			}
			float f = this.thumb.getHeight();
			// For example, range 51 with a thumb 50 high gives 61.2 / 50.5 ≈ 1.21.
			this.scrollScale =( 1.2f * (float) contentHeight2) / ((f * 0.99F) + 1.0F);
		}
	}

	@Override
	public final int onInputTick(AppBase app, long time) {
		
		if (handleInput(app)) {
			this.layoutItems();
		}
		int i = -1;
		if (isActive()) {
			// Keys are consumed only while the menu is active. Otherwise i stays -1.
			i = app.consumeLastKey();
		} 

		updateScrollAnimation(time);
		
		for (int j = 0; j < this.items.length; j++) {
			Widget item = this.items[j];
			
			if (item != null) {
				item.advanceAnimation(time);

				if (item.handleTouch(i)) {

					// An item that handles its own index pauses the app and consumes the key, so
					// no code is applied.
					if (i == j) {
						AppBase.getInstance().playClickSound();

						i = -1;
					}
				}
			}
		}

		int code;
		// Code 0 defers to navigatePending. A negative code calls gotoState(-code, false) and a
		// positive one calls gotoState(code, true). Both pause and return -1.
		if ((i >= 0) && (this.itemCodes != null)
				&& (i < this.itemCodes.length)) {
			code = this.itemCodes[i];
			if (code == 0) {
				if (navigatePending()) {
					i = -1;
				}
			} else if (code < 0) {
				gotoState(-code, false);

				AppBase.getInstance().playClickSound();
				i = -1;
			} else {

				gotoState(code, true);

				AppBase.getInstance().playClickSound();
				i = -1;
			}
		}


		return i;
	}

	public final void resetLayout() {
		// Keeps only the centring bit and forces a new layout.
		this.alignFlags = (1 << 6);
		this.needsLayout = false;
	}

	public final int getVisibleCount() {
		
		return this.visibleCount;
	}

	public final Widget getItem(int i) {
		return this.items[i];
	}

	// Flashes item i (Widget state 2); -1 selects none.
	public final void setSelection(int i) {
		for (int j = 0; j < this.items.length; j++) {
			if (this.items[j] != null)
				this.items[j].clearActive();
		}
		if ((i >= 0) && (i < this.items.length) && (this.items[i] != null))
			this.items[i].setFlash();
	}

	public final void focusFirst() {
		setSelection(0);
	}

	@Override
	public final float getStrokeScale() {
		return topScale() ? 1.0F : 10.0F;
			
	}

	@Override
	public final void attach(Node titleNode) {
		AppBase app = AppBase.getInstance();
		super.attach(titleNode);
		for (int k = 0; k < this.items.length; k++) {
			Widget items1 = this.items[k];
			if (items1 != null) {
				app.addTouch(items1);
			}
		}

	}

	@Override
	public final void leftScale() {
		
		this.needsLayout = false;
	}

	/**
	 * An out-of-range or occupied index is only logged. A null widget is built from firstItem with
	 * text s. The first item added becomes that template.
	 */
	public final boolean addItem(int index, Widget renderable, String s) {
		boolean added = false;
		if ((index < 0) || (index >= this.items.length)) {
			Log.error("MenuBox.addMenuItem: index out of range");
		} else if (this.items[index] != null) {
			Log.error("MenuBox.addMenuItem: index aleady used");
		} else {
			if (renderable == null) {
				renderable = new Widget(this.firstItem, s);

			} else if (s != null) {
				renderable.setText(s);
			}
			renderable.setActive(true);
			renderable.setLayer(layer + 1);
			renderable.setPressTap(index);
			renderable.setParent(this);
			this.items[index] = renderable;
			addChild(renderable);
			if (this.firstItem == null) {
				this.firstItem = renderable;
			}
			if (this.needsLayout) {
				this.needsLayout = false;
			}
			added = true;
		}
		
		return added;
	}

	/**
	 * codes holds [stringId, code] pairs, and a trailing odd entry is ignored: length 5 gives 2
	 * items. An empty array, or more pairs than slots, returns false. Missing strings show
	 * "ERROR".
	 */
	public final boolean setItemCodes(Widget firstRenderable, int[] codes) {
		boolean flag = false;
		ResourceManager resourcemanager = AppBase.getInstance()
				.getResourceManager();
		if (codes.length != 0) {
			int nitems = codes.length >> 1;
			if (nitems > this.items.length) {
				return flag;
			}

			this.itemCodes = new int[nitems];

			for (int j = 0; j < nitems; j++) {
				String s = resourcemanager.getFastString(codes[j * 2]);

				if (s == null) {
					s = "ERROR";
				}

		
				if (j == 0) {
					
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

	public final void setVisibleCount(int i) {
		// Never below 3.
		this.visibleCount = i < 3 ? 3 : i;
	}

	@Override
	public final void applyTransform(Renderer renderer) {
		super.applyTransform(renderer);

	}

	public final void clampOffsets() {
		if ((this.itemCodes == null) && (this.itemCodes == null)) {
			this.itemCodes = new int[this.items.length];
			for (int i = 0; i < this.itemCodes.length; i++) {
				this.itemCodes[i] = 0;
			}
		}
		// Gives item 2 code 501 when there are at least 3 entries.
		if (2 < this.itemCodes.length)
			this.itemCodes[2] = 501;

	}

	public MenuBox(int count, int x, int y, int mode) {
		this();
		// Counts outside 1..32 call Log.release() and become 32.
		if ((count <= 0) || (count > 32)) {
			Log.release();
			count = 32;
		}

		this.items = new Widget[count];

		this.width = x;
		this.height = y;
		this.open(mode, true);
		this.scrollScale = 3.0F;

	}

}
