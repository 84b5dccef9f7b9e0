package s1mOn.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.core.AppBase;
import app.core.ResourceValue;
import s1mOn.debug.Log;
import s1mOn.graphics.Node;
import s1mOn.graphics.Renderer;

/**
 * This class is a drawable element on the scene.
 */

public final class DrawableElement extends Node
{
	protected int depth			= 1;

	protected Node child		= null;
	protected int rotateGravity	= 0;
	protected int translateGravity= 0;
	protected float width		= 1.0f;
	protected float height		= 1.0f;
	protected float rotation	= 0;
	protected float sentinel	= -999.0f;
	protected Drawable drawable	= null;

	private BitmapDrawable bitmapDrawable;
	private int tileMode		= 0;

	private DrawableElement()
	{
		// nothing to do
	}

	public DrawableElement(ResourceValue value)
	{
		// The size starts at the drawable's intrinsic size.
		drawable = value.getDrawable();

		width = drawable.getIntrinsicWidth() * 1.0f;
		height = drawable.getIntrinsicHeight() * 1.0f;
	}

	@Override
	public final Node firstChild()
	{
		return child;
	}

	/**
	 * Sets the rotation of this drawable element.
	 * @param	degree
	 * <ul>
	 * <li>0 = origin</li>
	 * <li>90 = 90 degree rotation counterclockwise</li>
	 * </ul>
	 */
	public final void setRotation(float degree)
	{
		// Normalised into -180..180: 270 becomes -90 and -190 becomes 170.
		rotation = degree;

		// truncate to smallest rotation

		while (rotation > 180)
			rotation -= 360;

		while (rotation < -180)
			rotation += 360;
	}

	/**
	 * @inherit
	 */

	@Override
	public final void setLayer(int layer)
	{
		depth = layer;
	}

	/**
	 * @inherit
	 */

	@Override
	public final void draw(Renderer renderer)
	{
		Canvas c	= renderer.getCanvas();
		renderer.getPaint();

		int xWidth = (int)(width + 0.5f);
		int xHeight = (int)(height + 0.5f);

		// Drawn at the origin with its size rounded to the nearest pixel; placement comes from
		// applyTransform.
		drawable.setBounds(0,0 , xWidth, xHeight);

		drawable.draw(c);
	}

	/**
	 * @inherit
	 */

	@Override
	public final boolean addChild(Node child)
	{

		// Holds a single child, so any previous child is detached first.
		if (this.child != null)
			this.child.setParent(null);

		this.child = child;
		child.setParent(this);

		return true;
	}

	/**
	 * @inherit
	 */

	@Override
	public final Node nextChild()
	{
		return null;
	}

	/**
	 * Sets the scale of an unrotated element.
	 * @param	widthScale		scaling factor in x direction
	 * @param	heightScale		scaling factor in y direction
	 */

	public final void setScale(float widthScale, float heightScale)
	{
		// Scale is relative to the intrinsic size and replaces any earlier setSize.
		width = drawable.getIntrinsicWidth() * widthScale;
		height = drawable.getIntrinsicHeight() * heightScale;
	}

	/**
	 * @inherit
	 */

	@Override
	public final void applyTransform(Renderer renderer)
	{

		// Parent transforms go onto the canvas first, then this element's translation, anchor and
		// rotation.
		if (parent != null)
			parent.applyTransform(renderer);

		applyTranslation(renderer);

		Canvas c	= renderer.getCanvas();

		float x = 0;
		float y = 0;

		// Anchor bits: 0x20 puts the right edge at the origin, 0x40 the horizontal centre, 2 the
		// bottom, 4 the vertical centre. The first bit of each pair wins. A width of 80 anchored
		// at the centre shifts by -40.
		if ((translateGravity & 0x20) != 0)
			x = 0 - width;
		else if ((translateGravity & 0x40) != 0)
			x = 0 - (width * 0.5f);

		if ((translateGravity & 2) != 0)
			y = 0 - height;
		else if ((translateGravity & 4) != 0)
			y = 0 - (height * 0.5f);

		if (x != 0 || y != 0)
			c.translate(x, y);

		// Rotations within one degree are skipped. The pivot uses the same bits, measured from the
		// anchored top left. The angle is negated because Canvas.rotate turns clockwise.
		if (rotation > 1.0f || rotation < -1.0f)
		{
			x = 0;
			y = 0;

			if ((rotateGravity & 0x20) != 0)
				x = 0 + width;
			else if ((rotateGravity & 0x40) != 0)
				x = 0 + (width * 0.5f);

			if ((rotateGravity & 2) != 0)
				y = 0 + height;
			else if ((rotateGravity & 4) != 0)
				y = 0 + (height * 0.5f);

			c.rotate(-rotation, x, y);
		}

	}

	/**
	 * @inherit
	 */

	@Override
	public final boolean removeChild(Node child)
	{

		if (this.child == child)
		{
			this.child = null;

			return true;
		}

		return false;
	}

	/**
	 * Sets the horizontal and vertical size of the element if in unrotated mode.
	 * @param	width			horizontal size in pixels
	 * @param	height			vertical size in pixels
	 */

	public final void setSize(float width, float height)
	{
		this.width		= width;
		this.height		= height;
	}

	/**
	 * @inherit
	 */

	@Override
	public final boolean isGroup()
	{
		return false;
	}

	/**
	 * @inherit
	 */

	@Override
	public final int getLayer()
	{
		return depth;
	}

	/**
	 * Returns the height of the drawable with ceiling.
	 * @inherit
	 */

	@Override
	public final int getHeight()
	{
		return (int)(height + 0.99f);
	}

	/**
	 * Returns the width of the drawable with ceiling.
	 * @inherit
	 */

	@Override
	public final int getWidth()
	{
		return (int)(width + 0.99f);
	}

	@Override
	public final boolean isFocusable()
	{
		return child == null;
	}

	/**
	 * Rasterizes a vector drawable to a bitmap which is then handled as a bitmap drawable.
	 */
	public final void rasterize()
	{

		if (bitmapDrawable == null)
		{
			// Runs only once: the drawable is drawn at its intrinsic size into an ARGB_8888
			// bitmap, which then replaces it. A second call goes to Log.shutdown.
			int xWidth = drawable.getIntrinsicWidth();
			int xHeight = drawable.getIntrinsicHeight();
			drawable.setBounds(0,0 , xWidth, xHeight);

			Bitmap b = Bitmap.createBitmap(xWidth, xHeight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			drawable.draw(c);

			bitmapDrawable = new BitmapDrawable(AppBase.getInstance().getResources(), b);

			drawable = bitmapDrawable;
		}
		else
		{
			Log.shutdown();
		}

	}

	/**
	 * Sets the rotation pivot to the center of the element.
	 */
	public final void setRotateCenter()
	{
		// 68 is 0x44, both centre bits.
		rotateGravity = 68;
	}

	/**
	 * Anchors the element at its center when translating.
	 */
	public final void setTranslateCenter()
	{
		translateGravity = 68;
	}


	/**
	 * Enables repeated tiling of the rasterized bitmap in both directions.
	 */
	public final void enableTiling()
	{
		if (bitmapDrawable == null)
			Log.release();

		// Requires rasterize to have run first. REPEAT tiles the bitmap across bounds larger than
		// itself.
		bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		tileMode = 2;
	}
}
