package s1mOn.ui.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;

import app.core.AppBase;
import s1mOn.graphics.Node;
import s1mOn.graphics.Renderer;
import s1mOn.widget.DataDisplay;

/**
 * Loading screen: a radial gradient background, a progress bar child, and a caption with the
 * percentage while the style loads.
 */
public final class LoadingStyle extends StyleFactory {
	private String loadingLabel;
	private String loadingMessage;
	private DataDisplay progressBar;
	private LoadingStyle () {
		super ();
		loadingLabel = null;
		loadingMessage = null;
		progressBar = null;
	}
	
	public LoadingStyle (AppBase display) {
		// super runs initData, so the arrays, width and height are set before use below. Fields of
		// this class have no initialiser, because such initialisers would run after initData.
		super (display);
		loadingLabel = display.getResourceManager ().getString("sLOAD");
		// A missing resource string shows "ERROR" without the trailing dots.
		if (loadingLabel == null) {
			loadingLabel = "ERROR";
			loadingMessage = loadingLabel;
		}
		else loadingMessage = loadingLabel + " ...";
		progressBar = new DataDisplay (5, null);
		// The bar is 35 percent of the height, centred horizontally, with its centre at 35 percent
		// of the height.
		float dim = height * 0.35f;
		progressBar.setSize ((int) dim);
		progressBar.setPosition (width * 0.5f - dim * 0.5f,
				height * 0.35f - dim * 0.5f);
		progressBar.setColors (colors [9], colors [10], colors [3]);
		progressBar.setParent (this);
		progressBar.setLayer (1);
		progressBar.fitToSize (scaleToScreen (20, display.getScreenWidth ()));
	}

	/** @see s1mOn.ui.style.StyleFactory#updateProgress() */
	@Override
	protected final void updateProgress() {
		// progress is the fraction from 0 to 1 computed by advanceLoad.
		progressBar.setFraction (progress);
	}
	
	/** @see Node#firstChild() */
	@Override
	public final Node firstChild() {
		return progressBar;
	}
	
	/** @see Node#applyTransform(Renderer) */
	@Override
	public final void applyTransform (Renderer renderer) {
		// nothing to do, just to override
	}
	
	/** Cached background gradient. */
	private RadialGradient gradient;
	@Override
	protected final void drawBackground(Renderer renderer) {
		Canvas canvas = renderer.getCanvas ();
		Paint paint = renderer.getPaint ();
		paint.reset ();
		// Built once from the size at the first draw; the radius is the shorter side.
		if (gradient == null) {
			float x = width * 0.5f;
			float y = height * 0.5f;
			float r;
			if (width < height)
				r = width;
			else r = height;
			gradient = new RadialGradient (x, y, r,
					colors [9], colors [10], Shader.TileMode.CLAMP);
		}
		paint.setShader (gradient);
		canvas.drawRect (0, 0, width, height, paint);
	}

	/** @see s1mOn.ui.style.StyleFactory#drawForeground(Renderer) */
	@Override
	protected final void drawForeground(Renderer renderer) {
		Canvas canvas = renderer.getCanvas ();
		Paint paint = renderer.getPaint ();
		paint.reset ();
		if (progressBar.isValid ()) {
			paint.reset ();
			paint.setColor (colors [3]);
			paint.setTypeface (Typeface.SANS_SERIF);
			// The text size follows the canvas width, not getScreenWidth.
			paint.setTextSize (scaleToScreen (20, canvas.getWidth ()));
			float y = progressBar.getMappedY () + progressBar.getHeight () + paint.getTextSize () * 2;
			// Centred on the width of loadingLabel, so the trailing " ..." of loadingMessage
			// extends to the right.
			float x = width * 0.5f - paint.measureText (loadingLabel) * 0.5f;
			canvas.drawText (loadingMessage, x, y, paint);
			// display percent
			y += paint.getTextSize () * 1.6f;
			// Adding 0.49 before truncation rounds: 0.475 gives 47 and 0.476 gives 48.
			String str = " " + ((int) (progress * 100 + 0.49f)) + "%";
			x = (width - paint.measureText (str)) * 0.5f;
			canvas.drawText (str, x, y, paint);
		}
	}
	
	/** @see s1mOn.ui.style.StyleFactory#isFocusable() */
	@Override
	public final boolean isFocusable() {
		return false;
	}
	
	/** @see s1mOn.ui.style.StyleFactory#initData() */
	@Override
	protected final void initData() {
		// The constructor check requires exactly 18 colors here, 7 options and 18 scales.
		colors = new int [] {
			0xffa020d0,		// #0 Glow effect base color
			0xff202060,		// #1 Font color, descriptive widgets
			0xff202080,		// #2 Font Color, labels
			0xff151530,		// #3 Font Color, buttons and loading text
			0xffb0a0ff,		// #4 Root group color
			0xffbb90dd,		// #5 Background effect color
			0xffe5ddff,		// #6 Scroll bar color
			0xff605090,		// #7 Scroll bar color, second
			0xff251550,		// #8 Scroll bar color, third
			0xff90a0ff,		// #9 Loading gradient and progress color, inner
			0xff5030a0,		// #10 Loading gradient and progress color, outer
			0xff601080,		// #11 Default indicator color for non-binary widgets
			0xffb020ff,		// #12 Default indicator color for non-binary widgets, background
			0xffffffff,		// #13 Indicator color for sliders, as well as their value labels
			0xffbbddff,		// #14 Font color, captions
			0xff002040,		// #15 Info box color
			0xffbbddff,		// #16 Info box color, second
			0xff151530		// #17 Font Color, talk boxes
		};
		// Reference sizes, which the constructor scales to the screen.
		scales = new int [] {
			20,						// #0 Base font Size
			24,						// #1 Label font size
			18,						// #2 Button font size
			240,					// #3 Root group width
			25,						// #4 Root group height
			14,						// #5 Widget Padding
			12,						// #6 Widget corner radius
			30,						// #7 Background effect size
			10,						// #8 Scroll marker size
			18,						// #9 Indicator size
			12,						// #10 Caption font size
			100,					// #11 Default width for any sub widgets on the screen
			28,						// #12 Default height for any sub widgets on the screen
			12,						// #13 Default indicator size
			40,						// #14 Default height of slider widget
			7,						// #15 Default talk box padding
			16,						// #16 Talk box font size
			9						// #17 Menu item spacing
		};
		// Bit 0 of options[6] enables density scaling in getScaleFactor.
		options = new int [] {
			400,					// #0 Background texture effect opacity, in percent
			32,						// #1 Scroll bar markers
			9,						// #2 Box default options
			0x1300000,				// #3 Additional menu box options
			1000,					// #4 Default scroll value
			1,						// #5 Slider options
			1,						// #6 Bit 0: density-dependent scaling
		};
	}

	/** @see s1mOn.ui.style.StyleFactory#buildWidgets() */
	@Override
	protected final void buildWidgets() {
		// Runs at stage 13, after labelTexture was built at stage 2.
		labelTexture.setBold ();
	}
	
	/** @see s1mOn.ui.style.StyleFactory#cancelLoad() */
	@Override
	public final void cancelLoad() {
		super.cancelLoad();
		// Also hides the bar; the background gradient keeps drawing.
		progressBar.setVisible (false);
	}
}
