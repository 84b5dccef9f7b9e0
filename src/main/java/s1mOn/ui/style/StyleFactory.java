package s1mOn.ui.style;

import android.graphics.drawable.Drawable;

import app.core.AppBase;
import app.core.ResourceManager;
import app.core.ResourceValue;
import app.core.TextRenderer;
import app.core.TouchArea;
import s1mOn.debug.Log;
import app.color.ColorUtils;
import s1mOn.graphics.Insets;
import s1mOn.graphics.Node;
import s1mOn.graphics.Renderer;
import s1mOn.widget.DataDisplay;
import s1mOn.widget.DecisionBox;
import s1mOn.widget.InfoBox;
import s1mOn.widget.MenuBox;
import s1mOn.widget.ScrollBox;
import s1mOn.widget.TalkBox;
import s1mOn.widget.SliderWidget;
import s1mOn.widget.TextList;
import s1mOn.widget.TypewriterText;
import s1mOn.widget.Widget;
import s1mOn.widget.WidgetSwitch;

/**
 * Leaf node in the scene graph: it has no children, refuses addChild and removeChild and ignores
 * setLayer. Most create methods read fields that advanceLoad fills in, so loading must have passed
 * the stage that builds them, e.g. rootGroup at stage 7 and mainGroup at stage 8.
 */
public abstract class StyleFactory extends Node {
	/**
	 * Default asset names, i.e. the resources packed inside the application
	 * package.
	 */
	static 	{
		// This block runs before the field declarations below. Those declarations have no
		// initialiser, so these values stand; adding "= null" there would overwrite them.
		fontAsset = "menufont";
		closeButtonAsset = "so_closebutton";
		scrollMarkerAsset = "scrollmarker";
		menuWidgetAsset = "menuwidget";
		backgroundAsset = "menubackground";
		buttonAsset = "menubutton";
		stalkAsset = "stalk";
	}
	/** The default font's asset name. */
	protected static String		fontAsset;
	/** Name of the close button image within the app's assets. */
	protected static String		closeButtonAsset;
	/** Name of the scroll marker image within the app's assets. */
	protected static String		scrollMarkerAsset;
	/** Name of the default menu widget background image. */
	protected static String		menuWidgetAsset;
	/** Name of the default background image. */
	protected static String		backgroundAsset;
	/** Name of the default menu button image. */
	protected static String		buttonAsset;
	/** Name of the talk box stalk image. */
	protected static String		stalkAsset;
	/** Optional listener for loading progress. */
	private ProgressListener	progressListener	= null;
	/** State of loading process. */
	private int					state				= 0;
	/** Stage count of loading process. */
	private int					stageCount			= 0;
	/** Progress value. */
	protected float				progress			= 0;
	
	/** Extra stages for additional images or similar. */
	private int					extraStages			= 0;
	/** The group holding the widgets. */
	protected Widget			rootGroup			= null;
	/** The default widget group. */
	protected Widget			mainGroup			= null;
	/** Shared template for the value labels of slider widgets. */
	protected Widget			titleGroup			= null;
	/** Template for the information boxes. */
	protected InfoBox			infoBox				= null;
	/** The font asset to generate textures from. */
	protected ResourceValue		baseImage			= null;
	/** Descriptive font base texture. */
	protected TextRenderer		baseTexture			= null;
	/** Font to display captions for widgets. */
	protected TextRenderer		labelTexture		= null;
	/** Font to display text on buttons. */
	protected TextRenderer		buttonTexture		= null;
	/** Font to use with text captions. */
	protected TextRenderer		captionTexture		= null;
	/** Font to use with talk boxes. */
	protected TextRenderer		talkBoxTexture		= null;
	/** The generated background effect image. */
	protected ResourceValue		shadowImage			= null;
	
	/** The generated glow effect image. */
	protected ResourceValue		glowImage			= null;
	/** The close button image taken from the resource factory. */
	protected ResourceValue		closeButtonImage	= null;
	/** The scroll marker image taken from the resource factory. */
	protected ResourceValue		markerImage			= null;
	/** The menu box background image taken from the resource factory. */
	protected ResourceValue		menuWidgetImage		= null;
	/** Default background image. */
	protected ResourceValue		backgroundImage		= null;
	/** Default button image. */
	protected ResourceValue		buttonImage			= null;
	/** The talk box stalk image. */
	protected ResourceValue		stalkImage			= null;
	/** The calling application. */
	AppBase						display				= null;
	/** The colors of style elements. */
	protected int[]				colors				= null;
	/** The scales of widgets and reference values. */
	protected int[]				scales				= null;
	/** The option flags. */
	protected int[]				options				= null;
	
	/** The font source which defines the fonts to use with the widgets. */
	protected String			fontName			= null;
	
	/** The wanted insets of the app. */
	protected Insets			insets				= null;
	/** Display width, taken from the calling app. */
	protected float				width				= 1.0f;
	/** Display height, taken from the calling app. */
	protected float				height				= 1.0f;
	
	/** Creates an uninitialised style. */
	protected StyleFactory () {
		super();
	}
	
	/**
	 * Style factory constructor.<br>
	 * The style factory holds common settings for the visual style of a
	 * menu.<br>
	 * These menus may use a variety of widgets for a single StyleFactory and
	 * inside a menu, in case widgets with similar appearance are used together.
	 * @param display the calling app.
	 */
	protected StyleFactory (AppBase display) {
		// display must be set before initData, and initData must run before the scaling below,
		// because getScaleFactor reads display and options[6].
		super();
		this.display = display;
		initData ();
		// The factors are 1/480 and 1/320. Whichever of getScreenWidth/480 and getScreenHeight/320 is
		// smaller drives the scaling.
		if (display.getScreenWidth () * 0.0020833334f <=
			display.getScreenHeight () * 0.003125f) {
			// Example: with getScreenWidth at 1440 the factor is 3, dampened to 2.5, so a reference
			// scale of 20 becomes 50.
			int screenWidth = display.getScreenWidth ();
			for (int i = 0; i < scales.length; ++i)
				scales [i] = scaleToScreen (scales [i], screenWidth);
		} else {
			int screenHeight = display.getScreenHeight ();
			for (int i = 0; i < scales.length; ++i) {
				float factor = screenHeight * 0.003125f * getScaleFactor ();
				// dampen upscaling beyond factor 2
				if (factor > 2) {
					// Example: a factor of 3 becomes 2.5 and a factor of 4 becomes 3.
					factor = 2 + (factor - 2) * 0.5f;
				}
				scales [i] = (int) (factor * scales [i]);
			}
		}
		width = display.getScreenWidth ();
		height = display.getScreenHeight ();
		
		// This only logs, and construction continues. Subclasses must supply exactly 18
		// colors, 7 options and 18 scales.
		if (null == colors || null == options || null == scales ||
			18 != colors.length || 7 != options.length ||
			18 != scales.length) {
			Log.error ("Style Factory: initialisation of data failed");
		}
	}
	
	/**
	 * General method to build a menu.
	 * @param display the canvas to use with this menu.
	 * @param caption the caption to display on the menu.
	 * @param codes the item key/value codes as a pair list, or <b>null</b>
	 *              to create an empty menu.
	 * @param screenWidth the target width of the menu
	 * @param screenHeight the target height of the menu
	 * @param length the number of items, used if codes is <b>null</b>
	 * @return returns a ready-to-use menu, or <b>null</b> in case of problems.
	 */
	private MenuBox buildMenu (AppBase display, String caption,
		int[] codes, int screenWidth, int screenHeight, int length) {
		// Requested sizes are capped at the display. Non-positive sizes are replaced by defaults
		// from option 68, which sets both the 4 and the 0x40 bits. The result is then fitted to
		// the insets.
		if (screenHeight > display.getScreenHeight ())
			screenHeight = display.getScreenHeight ();
		if (screenWidth > display.getScreenWidth ())
			screenWidth = display.getScreenWidth ();
		if (screenHeight <= 0)
			screenHeight = computeSize (68, display.getScreenHeight ());
		if (screenWidth <= 0)
			screenWidth = scaledWidth (68, display.getScreenWidth ());
		
		int height = fitHeight (screenHeight, display.getScreenHeight ());
		int width = fitWidth (screenWidth, display.getScreenWidth ());
		int style = options [3] | options [2];
		MenuBox box = null;
		// codes holds key/value pairs, so 10 entries make 5 items.
		if (codes != null)
			length = codes.length >> 1;
		// Reached only with null codes and a negative length; null is then returned.
		if (length < 0) {
			Log.error ("StyleFactory.createMenu: number of items not defined");
		} else {
			box = new MenuBox (length, width, height, style);
			box.setCaption (caption, labelTexture);
			// Each menu gets a fresh group built from rootGroup.
			Widget group = new Widget (rootGroup, "");
			group.setNormal ();
			group.setParent (box);
			// If the code list is rejected, the half-built box is dropped and null is returned.
			if ((codes != null) && !box.setItemCodes (group, codes)) {
				Log.error ("StyleFactory: menu init failed - " + caption);
				box = null;
			} else {
				// scales[17] is the gap between items. refreshScroll runs only when
				// codes filled the box.
				box.resetLayout ();
				box.setItemSpacing (scales [17]);
				styleWidget (box, true, true);
				if (codes != null) box.refreshScroll ();
			}
		}
		return box;
	}
	
	/** Scale factor to scale widgets and widget elements in multi-density
	 * screens.
	 * @return the factor to match with screen density.
	 */
	public final float getScaleFactor () {
		// Applies only when bit 0 of options[6] is set. The result is never above 1.
		float factor = 1;
		if ((options [6] & 1) != 0) {
			float density = display.getDensity ();
			// This is the stage size divided by the density. Example: 2000 at density 2 gives
			// 1000, so the factor is 1 / (200 * 0.001 + 1), about 0.83. Ratios up to 800 keep a
			// factor of 1.
			density = display.getScreenWidth () / density;
			if (density > 800)
				factor = 1.0f / ((density - 800) * 0.001f + 1);
		}
		return factor;
	}
	
	/** @return the box that holds all other widgets on a menu. */
	public final Widget getMainGroup () {
		return mainGroup;
	}
	
	/** @return the information box template. */
	public final InfoBox getInfoBox () {
		return infoBox;
	}
	
	/**
	 * Set the base group for a new menu from a widget that has the style's
	 * default properties.
	 * @return returns a widget as the root group for a menu to build.
	 */
	public final Widget createGroup () {
		// Needs rootGroup, which exists only after loading stage 7.
		Widget group = new Widget (rootGroup.getPressValue(), 7, null);
		group.copyFrom (rootGroup);
		return group;
	}

	/** @see Node#firstChild */
	@Override
	public Node firstChild () {
		return null;
	}
	
	/** @see Node#nextChild */
	@Override
	public final Node nextChild () {
		return null;
	}
	
	/**
	 * Create a panel (i.e., a DecisionBox) with the default Style options.
	 * @param display the target canvas.
	 * @param width the wanted canvas-related width of the box.
	 * @param height the wanted canvas-related height of the box.
	 * @param labelTex the font for buttons, or <b>null</b> for the default.
	 * @param mainGroup the parent group, or <b>null</b> for the main group.
	 * @return the DecisionBox ready to use.
	 */
	public final DecisionBox createPanel (
		AppBase display, int width, int height, TextRenderer labelTex, Widget mainGroup) {
		// Null arguments fall back to the button font and to mainGroup, which exists only after
		// stage 8.
		if (null == labelTex) labelTex = buttonTexture;
		DecisionBox ret;
		if (null == mainGroup) mainGroup = this.mainGroup;
		if (height > display.getScreenHeight ())
			height = display.getScreenHeight ();
		if (width > display.getScreenWidth ())
			width = display.getScreenWidth ();
		// Option 4 defaults to 80 percent of getScreenHeight. Option 64 (0x40) defaults to 75 percent
		// of getScreenWidth, before insets and scale factor.
		if (height <= 0)
			height = computeSize (4, display.getScreenHeight ());
		if (width <= 0)
			width = scaledWidth (64, display.getScreenWidth ());
		height = fitHeight (height, display.getScreenHeight ());
		width = fitWidth (width, display.getScreenWidth ());
		ret = new DecisionBox (width, height, options [2], mainGroup);
		ret.setCaptionStyle (labelTexture);
		ret.setTextRenderer (labelTex);
		// No scroll markers and no close badge.
		styleWidget (ret, false, false);
		return ret;
	}
	
	/**
	 * Create a grid menu.
	 * @param display the target canvas.
	 * @param length the number of empty items.
	 * @param width the wanted canvas-related width of the menu box.
	 * @param height the wanted canvas-related height of the menu box.
	 * @param group the template group for the items, or <b>null</b>.
	 * @return the MenuBox instance.
	 */
	public final MenuBox createGridMenu (AppBase display, int length,
		int width, int height, Widget group) {
		// Without a template, the items are built from rootGroup.
		if (null == group) group = rootGroup;
		if (height > display.getScreenHeight ())
			height = display.getScreenHeight ();
		if (width > display.getScreenWidth ())
			width = display.getScreenWidth ();
		if (height <= 0)
			height = computeSize (68, display.getScreenHeight ());
		if (width <= 0)
			width = scaledWidth (68, display.getScreenWidth ());
		height = fitHeight (height, display.getScreenHeight ());
		width = fitWidth (width, display.getScreenWidth ());
		int style = options [2] | options [3];
		MenuBox box = new MenuBox (length, width, height, style);
		box.setCaption (null, labelTexture);
		// Items get keys 0 to length - 1 and the text "empty". A length of 0 builds no items.
		for (int i = 0; i < length; i++) {
			Widget boxgroup = new Widget (group, "");
			boxgroup.setNormal ();
			boxgroup.setParent (box);
			box.addItem (i, boxgroup, "empty");
		}
		box.resetLayout ();
		box.setItemSpacing (scales [17]);
		styleWidget (box, true, true);
		box.refreshScroll ();
		return box;
	}
	
	public final MenuBox createTitledMenu (AppBase display, String caption, int length) {
		// Zero sizes select the default sizes. codes is null, so a negative length returns null.
		return buildMenu (display, caption, null, 0, 0, length);
	}
	
	/**
	 * Create a menu.
	 * @param display the target canvas.
	 * @param caption the caption to display on the menu.
	 * @param codes the item code matrix.
	 * @param height the wanted canvas-related height of the menu box.
	 * @return the MenuBox instance.
	 */
	public final MenuBox createListMenu (
		AppBase display, String caption, int[] codes, int height) {
		// The length of -1 is replaced by the pair count from codes; null codes return null.
		return buildMenu (display, caption, codes, 0, height, -1);
	}
	
	/**
	 * Create a text list as created by the given style.
	 * @param display the target canvas.
	 * @param label the caption of the list.
	 * @param width the wanted canvas-related width of the list.
	 * @param height the wanted canvas-related height of the list.
	 * @return the TextList instance.
	 */
	public final TextList createTextList (AppBase display, String label, int width, int height) {
		// Option 0 selects the smaller defaults: 70 percent of getScreenHeight and 65 percent of
		// getScreenWidth.
		if (height > display.getScreenHeight ())
			height = display.getScreenHeight ();
		if (width > display.getScreenWidth ())
			width = display.getScreenWidth ();
		if (height <= 0)
			height = computeSize (0, display.getScreenHeight ());
		if (width <= 0)
			width = scaledWidth (0, display.getScreenWidth ());
		height = fitHeight (height, display.getScreenHeight ());
		width = fitWidth (width, display.getScreenWidth ());
		TextList box = new TextList (width, height, options [2]);
		box.setFont (buttonTexture);
		box.setCaption (label, labelTexture);
		box.applyLeftOffset ();
		box.applyRightOffset ();
		styleWidget (box, true, true);
		return box;
	}

	/**
	 * Create a talk box with the style's colours and its stalk image.
	 * @param display the target canvas.
	 * @param width the wanted canvas-related width of the talk box.
	 * @param height the wanted canvas-related height of the talk box.
	 * @return the talk box.
	 */
	public final TalkBox createTalkBox (AppBase display, int width, int height) {
		// Talk boxes skip the inset fitting. The default height is 40 percent of getScreenHeight, e.g.
		// 432 for 1080, and the width defaults to the height.
		if (height > display.getScreenHeight ())
			height = display.getScreenHeight ();
		if (width > display.getScreenWidth ())
			width = display.getScreenWidth ();
		if (height <= 0)
			height = display.getScreenHeight () * 40 / 100;
		if (width <= 0)
			width = height;
		TalkBox ret = new TalkBox (width, height);
		ret.setLayer (3);
		ret.setColors (colors [6], colors [7]);
		ret.setPadding (scales [15]);
		ret.setFont (talkBoxTexture);
		// stalkImage comes from stage 4 and may be null; setIcon is then skipped.
		if (stalkImage != null)
			ret.setIcon (stalkImage);
		return ret;
	}
	
	/**
	 * Create a typewriter text box.
	 * @param display the target canvas.
	 * @param label the caption of the box.
	 * @param text the text to show.
	 * @param width the wanted canvas-related width of the box.
	 * @param height the wanted canvas-related height of the box.
	 * @return the text box.
	 */
	public final TypewriterText createTypewriterText (AppBase display,
		String label, String text, int width, int height) {
		if (height > display.getScreenHeight ())
			height = display.getScreenHeight ();
		if (width > display.getScreenWidth ())
			width = display.getScreenWidth ();
		if (height <= 0)
			height = computeSize (68, display.getScreenHeight ());
		if (width <= 0)
			width = scaledWidth (68, display.getScreenWidth ());
		height = fitHeight (height, display.getScreenHeight ());
		width = fitWidth (width, display.getScreenWidth ());
		// Bit 1 is added to the shared box options.
		int style = options [2] | options[3] | 1;
		TypewriterText box = new TypewriterText (width, height, style);
		box.setFont (buttonTexture);
		box.setCaption (label, labelTexture);
		box.applyLeftOffset ();
		box.applyRightOffset ();
		styleWidget (box, true, true);
		// The text is set last, after styling has applied padding and badge.
		box.setText (text);
		return box;
	}

	/**
	 * Create a slider widget with a horizontal track.
	 * @param caption caption for value line on the widget's button.
	 * @param parent the touch area the slider belongs to.
	 * @param title sample text whose width sizes the value label, or <b>null</b> for none.
	 * @return the new widget.
	 */
	public final SliderWidget createSlider (String caption, TouchArea parent,
		String title) {
		// Needs colors 11 to 13, scales 9, 13 and 14, and rootGroup from stage 7.
		DataDisplay image = new DataDisplay (2, null);
		image.setColors (colors [11], colors [12], colors [13]);
		image.fitToSize (scales [9]);
		image.setSizeByMode (1, scales [13]);
		SliderWidget widget = new SliderWidget (parent, image, options [5]);
		widget.copyFrom (rootGroup);
		if (caption != null)
			widget.setText (caption);
		widget.setSize (widget.getWidth (), scales [14]);
		if (title != null) {
			// The title template is built once, with the width of the first title seen. Later
			// titles reuse that width.
			if (titleGroup == null) {
				titleGroup = new Widget ();
				titleGroup.setFont (captionTexture);
				int[] c = new int [3];
				c [1] = ColorUtils.blend (colors [11], colors [12], 0x80);
				c [1] = ColorUtils.darken (c [1], 0x80);
				// The height is the caption font height plus 4, raised to scales[13] if that is
				// larger.
				c [0] = captionTexture.getTextHeight () + 4;
				c [2] = scales [13];
				if (c [2] <= c [0])
					c [2] = c [0];
				c [0] = captionTexture.measureWidth (title) + 4;
				titleGroup.setBorderAndSize (c [1], colors [13], c [0], c [2]);
			}
			widget.setLabel (new Widget (titleGroup, "0"));
		}
		return widget;
	}
	
	/**
	 * Create a switch with the given number of states.
	 * @param caption the caption to display, or <b>null</b>
	 * @param parent the touch area the switch belongs to
	 * @param length the number of states
	 * @param percent the ratio of the switch
	 * @return the new switch.
	 */
	public final WidgetSwitch createSwitch (String caption, TouchArea parent,
		int length, float percent) {
		WidgetSwitch widget = new WidgetSwitch (parent, length);
		widget.copyFrom (rootGroup);
		widget.setRatio (percent);
		if (caption != null)
			widget.setText (caption);
		return widget;
	}
	
	/**
	 * Create a toggle switch with On and Off state.
	 * @param caption the caption to display
	 * @param parent the touch area the switch belongs to
	 * @return the new toggle switch.
	 */
	public final WidgetSwitch createToggle (String caption, TouchArea parent) {
		WidgetSwitch widget = createSwitch (caption, parent, 2, 0.3f);
		// The resource manager comes from AppBase.getInstance, not from the display given to the
		// constructor. State 0 shows "sOFF" and state 1 shows "sON".
		ResourceManager m = AppBase.getInstance().getResourceManager();
		widget.setState (0, 0, m.getString ("sOFF"));
		widget.setState (1, 1, m.getString ("sON"));
		return widget;
	}
	
	/**
	 * Create a new widget group from the default design metrics.
	 * @return the requested new group.
	 */
	public final Widget createNamedGroup (String label) {
		return new Widget (rootGroup, label);
	}

	/** @see Node#setLayer(int) */
	@Override
	public final void setLayer (int layer) {
	}
	
	/**
	 * Scale a dimension value of a widget or asset.<br>
	 * @param index the index [0, 17] of the dimension to scale.
	 * @param factor the factor to scale with.
	 */
	public final void scaleValue (int index, float factor) {
		// Scales may change only while state is 0, before any loading stage has read them.
		// Example: 25 times 1.5 is stored as 37, because the compound assignment truncates.
		if (state != 0)
			Log.shutdown ();
		else if (index < 0 || index >= 18)
			Log.shutdown ();
		else
			scales [index] *= factor;
	}
	
	/** Override this method to get the default settings for all
	 * style elements. */
	protected abstract void initData ();
	
	/** Override this method to provide further widgets. */
	protected abstract void buildWidgets ();
	
	/**
	 * Set the name of the required font.<br>
	 * This must be done before the style loads its assets.
	 * @param fontName asset name of the wanted font.
	 */
	public final void setFontName (String fontName) {
		// Read only at stage 0 of advanceLoad; a null name selects fontAsset.
		this.fontName = fontName;
	}

	/** @see Node#draw */
	@Override
	public final void draw (Renderer renderer) {
		// The background is drawn even after cancelLoad; only the foreground is skipped.
		drawBackground (renderer);
		if (state >= 0) {
			drawForeground (renderer);
		}
	}
	
	/** Centers a node within its parent, adjusted by the insets. */
	public final void centerWithin (Node node, Node parent) {
		if (null == node || null == parent) return;
		int h = node.getHeight ();
		int w = node.getWidth ();
		int ph = parent.getHeight ();
		int pw = parent.getWidth ();
		// A parent without size leaves the node's position unchanged.
		if (0 == pw || 0 == ph) return;
		float x = 0;
		// The halving shift rounds negative slack down when the node is larger than its parent.
		// Example: for a parent 1000 high, a node 200 high and insets of top 40 and bottom 0, y =
		// 400 + 20 = 420.
		float y = (ph - h) >> 1;
		if (insets != null)
			y += (insets.top - insets.bottom) * 0.5f;
		x = (pw - w) >> 1;
		if (insets != null)
			x += (insets.left - insets.right) * 0.5f;
		node.setPosition (x, y);
	}
	
	/** @param insets the wanted inset size. */
	public final void setInsets (Insets insets) {
		this.insets = insets;
	}
	
	/** Set a progress listener.
	 * @param listener the listener to report extra loading stages to
	 */
	public final void setProgressListener (ProgressListener listener) {
		// Restarts loading and adds 13 listener stages, reported as progress 0 to 12. Without a
		// listener, stageCount stays 0.
		state = 0;
		stageCount = 13;
		progressListener = listener;
	}
	
	/**	Override this method to draw the background of a screen. */
	protected abstract void drawBackground(Renderer r);
	
	/** Override this method to draw foreground of a screen. */
	protected abstract void drawForeground(Renderer r);
	/** Update the progress-related data, e.g. progress bar. */
	protected abstract void updateProgress ();
	
	/**
	 * Shared code between all loading operations, loading the fonts and images
	 * of the style stage by stage until the given time is used up.
	 * @param app the calling app
	 * @param duration the time available for loading, in milliseconds
	 * @return <b>true</b> when loading is complete
	 */
	public final boolean advanceLoad (AppBase app, long duration) {
		boolean ret;
		// Stage map: 0 font asset, 1-5 fonts, 6-8 images and groups, 9 noise shader, 10-11 images,
		// 12 info box, 13 buildWidgets, then listener stages, then one gc stage. Later stages read
		// fields set by earlier ones, so this order must hold.
		long time = System.currentTimeMillis ();
		// After cancelLoad, nothing loads, progress keeps its value and false is returned.
		if (state < 0)
			ret = false;
		else {
			int i = 0;
			// At least one stage runs per call. More stages run while the elapsed time plus an 8
			// ms margin stays below duration. Without a listener there are 15 states, 0 to 14.
			while (state < stageCount + 14 + extraStages + 1 &&
					(i == 0 || System.currentTimeMillis () - time + 8 < duration)) {
				++i;
				// A null font asset makes stages 1 to 5 build each font from size and color alone.
				if (state == 0)
					if (fontName != null) 
						baseImage = app.loadFontValue (fontName);
					else
						baseImage = app.loadFontValue (fontAsset);
				else if (state == 1) 
					if (baseImage == null)
						baseTexture = new TextRenderer (scales [0], colors [1]);
					else baseTexture = new TextRenderer (
							baseImage, scales [0], colors [1]);
				else if (state == 2) 
					if (baseImage == null)
						labelTexture = new TextRenderer (scales [1], colors [2]);
					else labelTexture = new TextRenderer (
							baseImage, scales [1], colors [2]);
				else if (state == 3) 
					if (baseImage == null)
						buttonTexture = new TextRenderer (scales [2], colors [3]);
					else buttonTexture = new TextRenderer (
							baseImage, scales [2], colors [3]);
				else if (state == 4) {
					stalkImage = app.getImage (stalkAsset);
					if (baseImage == null)
						talkBoxTexture = new TextRenderer (scales [16], colors [17]);
					else talkBoxTexture = new TextRenderer (
							baseImage, scales [16], colors [17]);
				}
				else if (state == 5)
					if (baseImage == null)
						captionTexture = new TextRenderer (scales [10], colors [14]);
					else captionTexture = new TextRenderer (
							baseImage, scales [10], colors [14]);
				else if (state == 6)
					backgroundImage = app.getImage (backgroundAsset);
				else if (state == 7) {
					menuWidgetImage = app.getImage (menuWidgetAsset);
					rootGroup = new Widget (0, 5, null);
					// rootGroup, the template for most widgets, needs baseTexture from stage 1.
					// Images serve as a background only if their type is 1.
					if (menuWidgetImage != null && menuWidgetImage.getType () == 1)
						rootGroup.setBackgroundFrom (menuWidgetImage);
					rootGroup.setColorAndSize (
							colors [4], scales [3], scales [4]);
					rootGroup.setFont (baseTexture);
				}
				else if (state == 8) {
					buttonImage = app.getImage (buttonAsset);
					// A missing button image falls back to the menu widget image, which may also
					// be null.
					if (null == buttonImage) buttonImage = menuWidgetImage;
					mainGroup = new Widget (rootGroup);
					if (buttonImage != null && buttonImage.getType () == 1)
						mainGroup.setBackgroundFrom (buttonImage);
					mainGroup.setSize (scales [11], scales [12]);
				}
				else if (state == 9) {
					int size = scales [7];
					// options[0] is a percentage, so 400 gives an opacity of 4.0.
					float opacity = options [0];
					opacity *= 0.01f;
					shadowImage = ColorUtils.createNoiseShader (
						size, size, colors [5], 0, opacity);
				}
				else if (state == 10)
					closeButtonImage = app.getImage (closeButtonAsset);
				else if (state == 11)
					markerImage = app.getImage (scrollMarkerAsset);
				else if (state == 12) {
					// Template for createInfoBox; needs captionTexture from stage 5.
					infoBox = new InfoBox ();
					infoBox.setColors (colors [15], colors [16]);
					infoBox.setFont (captionTexture);
				}
				else if (state == 13)
					buildWidgets ();
				else if (state == stageCount + 14 + extraStages)
					System.gc ();
				else if (state >= 14 + extraStages) {
					// Reports state minus 14 and extraStages, so the first listener stage reports
					// 0. The gc stage is tested first and is never reported.
					if (progressListener != null)
						progressListener.onProgress (this,
								state - extraStages - 14);
				} else {
					// Reached only for states from 14 up to 14 + extraStages. A zero duration ends
					// the loop after this step.
					duration = 0;
				}
				++state;
			}
			// Example: 7 of 15 states done gives about 0.47.
			progress = state * 1.f / (stageCount + 14 + extraStages + 1);
			updateProgress ();
			// Calls after completion run no stage and keep returning true.
			ret = state >= stageCount + 14 + extraStages + 1;
		}
		return ret;
	}
	
	/**
	 * Provide the colour of a given style element.
	 * @param item [0, 17], the colour catalogue value to access
	 * @return the value in question, or <b>0</b> in case of problems
	 */
	public final int getColor (int item) {
		int ret = 0;
		// Out of range ends in Log.shutdown; 0 is returned if that call returns.
		if (item < 0 || item >= 18)
			Log.shutdown ();
		else ret = colors [item];
		return ret;
	}
	
	/**
	 * Provide a widget's size adjusted to the needs of a given display (i.e.,
	 * calling application).
	 * @param option the screen scale option flags
	 * @param size the size to adjust
	 * @return the adjusted size for screen display
	 */
	public final int computeSize (int option, int size) {
		float scale = size;
		// Example: size 1000 with option 68 gives 800. With top or bottom insets it is averaged
		// with 950 to 875, and a scale factor of 0.8, softened to 0.9, then gives 787.
		if ((option & 4) != 0) {
			scale *= 0.8f;
		} else scale *= 0.7f;
		if (insets != null && (insets.top + insets.bottom) > 0)
			scale = (scale + size * 0.95f) * 0.5f;
		float factor = getScaleFactor ();
		// Factors below 1 apply only half their reduction here, unlike in scaledWidth.
		if (factor < 1) {
			factor = (1 + factor) * 0.5f;
		}
		scale *= factor;
		return (int) scale;
	}
	
	/**
	 * Provide a widget's width adjusted to the needs of a given display.
	 * @param option the screen scale option flags
	 * @param size the size to adjust
	 * @return the adjusted size for screen display
	 */
	public final int scaledWidth (int option, int size) {
		float scale;
		// Example: size 1000 gives 750 with option 68 and 650 with option 0, before insets and the
		// full scale factor.
		if ((option & 0x40) != 0) {
			scale = 0.75f;
		} else scale = 0.65f;
		scale *= size;
		if (insets != null && insets.left + insets.right > 0)
			scale = (scale + size * 0.95f) * 0.5f;
		scale *= getScaleFactor ();
		return (int) scale;
	}
	
	/**
	 * Converts a widget dimension value to its screen size equivalent.
	 * @param value reference value to scale
	 * @param size related screen size
	 * @return the value scaled to screen
	 */
	public final int scaleToScreen (int value, int size) {
		// Example: size 1440 gives 3, dampened to 2.5, so a value of 20 becomes 50.
		float factor = size * 0.0020833334f * getScaleFactor ();
		if (factor > 2) { // dampen scaling beyond factor 2
			factor = (factor - 2.0f) * 0.5f + 2.0f;
		}
		return (int) (factor * value);
	}
	
	/** @see Node#isGroup */
	@Override
	public final boolean isGroup () {
		return false;
	}
	
	/** @see Node#getLayer */
	@Override
	public final int getLayer () {
		return 0;
	}

	/**
	 * Create an empty InfoBox as created by the given style options.
	 * @param width the first size value of the InfoBox.
	 * @param height the second size value of the InfoBox.
	 * @return the InfoBox instance.
	 */
	public final InfoBox createInfoBox (int width, int height) {
		// Copies the template built at stage 12; before that stage, the template is null.
		InfoBox ret = new InfoBox (infoBox);
		ret.setSize (width, height);
		return ret;
	}
	
	/**
	 * Apply the default scroll value option settings to the given
	 * scroll box.
	 * @param box the wanted scroll box
	 */
	public final void applyDefaults (ScrollBox box) {
		box.setScrollValue (options [4]);
	}
	
	/** @see Node#getHeight */
	@Override
	public final int getHeight () {
		// Fractional sizes round up: 719.5 gives 720, and whole numbers stay.
		return (int) (height + 0.99f);
	}

	/** @see Node#getWidth */
	@Override
	public final int getWidth () {
		return (int) (width + 0.99f);
	}
	
	/** @see Node#addChild(Node) */
	@Override
	public final boolean addChild (Node child) {
		return false;
	}
	
	/** @see Node#removeChild(Node) */
	@Override
	public final boolean removeChild (Node child) {
		return false;
	}
	
	/** @see Node#isFocusable() */
	@Override
	public boolean isFocusable () {
		return true;
	}
	

	/**
	 * Assign a set of default values to the given menu.
	 * @param menu the box to style
	 * @param markers whether to attach scroll markers
	 * @param closeButton whether to attach the close button
	 */
	private void styleWidget (ScrollBox menu, boolean markers, boolean closeButton) {
		menu.setLayer (3);
		menu.setBarColors (colors [6], colors [7], colors [8]);
		menu.setPadding (scales [5]);
		menu.setCornerRadius (scales [6]);
		applyDefaults (menu);
		Drawable ref = null;
		// Only a type 1 image serves as background; otherwise the noise shader from stage 9 is
		// used.
		if (backgroundImage != null && backgroundImage.getType() == 1) {
			menu.setBackground (backgroundImage);
			ref = backgroundImage.getDrawable ();
		} else {
			menu.setGradient (shadowImage);
		}
		if (closeButton) {
			float factor;
			// The badge scale is the box width over the background image width. Without a
			// background image it is padding plus half the corner radius over the close image
			// width, which needs closeButtonImage from stage 10.
			if (ref != null) {
				factor = menu.getWidth () * 1.0f / (ref.getIntrinsicWidth () * 1.0f);
			} else {
				factor = (scales [5] + scales [6] * 0.5f) / 
						closeButtonImage.getDrawable ().getIntrinsicWidth ();
			}
			// Reductions are halved and floored at 0.7; growth above 1.7 is kept at 40 percent.
			// Examples: 0.5 gives 0.75, 0.2 gives 0.7, 2.7 gives 2.1.
			if (factor < 1) factor = 1 - (1 - factor) * 0.5f;
			if (factor < 0.7f) factor = 0.7f;
			if (factor > 1.7f) factor = 1.7f + (factor - 1.7f) * 0.4f;
			menu.setBadge (closeButtonImage, factor);
		}
		// options[1] both enables the markers and is passed on as their mode.
		if (markers && options [1] != 0) {
			DataDisplay thumb = new DataDisplay (0, markerImage);
			thumb.setColors (colors [11], colors [12], colors [13]);
			thumb.fitToSize (scales [9]);
			menu.attachThumb (thumb, options [1], scales [8]);
		}
	}
	
	/**
	 * Fit menu box height to screen, as specified in the Insets.
	 * @param height the wanted height
	 * @param screenHeight the screen size to fit in
	 * @return the fitted height
	 */
	private int fitHeight (int height, int screenHeight) {
		if (insets != null) {
			// The margin is the top and bottom insets plus 8 percent of the screen, rounded.
			// Example for screen 1000 and zero insets: pd is 80, so 950 becomes 920, 600 becomes
			// 580 and 400 stays. Without insets nothing changes.
			int pd =  (int)(insets.top + insets.bottom + 0.5f + screenHeight * 0.08f);
			if (height > screenHeight - pd)
				height = screenHeight - pd;
			else if (height > screenHeight >> 1)
				height -= pd >> 2;
		}
		return height;
	}
	
	/** 
	 * Fit menu box width to screen, as specified in the Insets.
	 * @param width the wanted width
	 * @param screenWidth the screen size to fit in
	 * @return the fitted width
	 */
	private int fitWidth (int width, int screenWidth) {
		if (insets != null) {
			// Same rule as fitHeight, using the left and right insets.
			int pd =  (int)(insets.left + insets.right + 0.5f + screenWidth * 0.08f);
			if (width > screenWidth - pd)
				width = screenWidth - pd;
			else if (width > screenWidth >> 1)
				width -= pd >> 2;
		}
		return width;
	}
	
	/** Cancels the loading process. */
	public void cancelLoad () {
		// Stops advanceLoad and foreground drawing; setProgressListener sets state back to 0.
		state = -1;
	}
	
	/** @return the base texture for descriptive text. */
	public final TextRenderer getBaseTexture () {
		return baseTexture;
	}
	
	/** @return the font texture for buttons. */
	public final TextRenderer getButtonTexture () {
		return buttonTexture;
	}
	
	/** @return the font texture for captions. */
	public final TextRenderer getCaptionTexture () {
		return captionTexture;
	}
	
	/**
	 * @return the faded glow effect for a non-specific default menu tree,
	 * created on first use.
	 */
	public final ResourceValue getGlowImage () {
		// Built on the first call and cached. It needs only scales and colors, not loading.
		if (glowImage == null) {
			int size = scales [7];
			int color = ColorUtils.darken (colors [0], 196);
			color = ColorUtils.withAlpha (color, 0.5f);
			int other = ColorUtils.withAlpha (color, 0.5f);
			glowImage = ColorUtils.createNoiseShader (size, size, other, color, 0.1f);
		}
		return glowImage;
	}
}
