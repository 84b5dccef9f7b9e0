/*
 * Draws a rectangular box as a scene-graph node: an optional border, then either an icon stretched
 * over the box or a filled and outlined rectangle, then optional text centered inside the padding.
 * fitTextScale recomputes a shrink factor whenever text, font or size changes, and draw applies
 * that factor around the text center. The box holds at most one direct child and forwards further
 * children only when that child is a group. applyTransform composes the parent's transform first,
 * then this node's translation, an optional rotation, and an optional counter-zoom that partly
 * undoes a shrunken canvas.
 */
package s1mOn.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import s1mOn.debug.Log;
import app.core.ResourceValue;
import app.core.TextRenderer;
import app.color.ColorUtils;
import s1mOn.graphics.Node;
import s1mOn.graphics.Renderer;

public final class InfoBox extends Node {	
	protected int layer = 1;
	protected Node child = null;
	protected float width = 0.0F;
	protected float height = 0.0F;
	protected float rotation = 0.0F;
	protected float anchorX = -999.0F;
	protected float maxZoom = 2.0F;
	protected float zoomAmount = 0.0F;
	protected int borderWidth = 0;
	protected int borderColor = 0;
	protected Drawable icon = null;
	protected String text = null;
	protected TextRenderer font = null;
	protected float textScale = 1.0F;
	protected boolean autoScale = true;
	protected int paddingLeft = 1;
	protected int paddingRight = 1;
	protected int paddingTop = 1;
	protected int paddingBottom = 1;
	protected int fillColor = Color.BLUE;
	protected int strokeColor = Color.WHITE;
	
	
	// Shrinks the text so that it fits inside the padded box.
	private void fitTextScale() {
		if (this.autoScale && (this.text != null) && (this.font != null)) {
		float w = this.font.measureWidth(this.text);
		float maxw  = this.width - this.paddingLeft - this.paddingRight;
		if (w > maxw) {
			this.textScale = ((maxw) / w);
		} else {
			this.textScale = 1.0F;
		}
		// Width-based scale is kept so the smaller of the width and height factors wins below.
		// Example: width 100 with padding 1 and 1 gives maxw 98; text width 196 gives 0.5; if the
		// height fits, its factor is 1.0, so 0.5 is kept.
		float previousScale = this.textScale;
		
		float h = this.font.getTextHeight();
		float maxh = this.height - this.paddingTop - this.paddingBottom;
		if (h > maxh) {
			this.textScale = ((maxh) / h);
		} else {
			this.textScale = 1.0F;
		}
		if (previousScale < this.textScale) this.textScale = previousScale;
		// A factor below 0.3 calls Log.shutdown; the scale is still stored.
		if (textScale < 0.3f) {
			Log.shutdown();
		}
		}	else {
		// Without autoScale, text or font, the text draws at full size.
		this.textScale = 1.0F;
		}
	}
	
		
	@Override
	public final Node firstChild() {
		return this.child;
	}
	
	@Override
	public final Node nextChild() {
		return null;
	}

	@Override
	public final void setLayer(int layer) {
		this.layer = layer;
	}

	public final void setText(String text) {
		// Text is stored only once a font is set, since fitTextScale needs the font to measure it;
		// without a font the old text stays.
		if (this.font == null)
			Log.shutdown();
		else {
			this.text = text;
			this.fitTextScale();
		}
		return;
	}
	
	
	public final void setTextWithNumber(String text, int number) {
		if (this.font == null)
			  Log.shutdown();
		else {
			// The number is appended directly, so "Level" and 3 give "Level3".
			this.text = String.valueOf(text) + number;
			this.fitTextScale();
		}
	}
	
	@Override
	public final void draw(Renderer renderer) {
		int drawWidth;
		
		Canvas canvas = renderer.getCanvas();
		// A width or height below 1 logs an error and draws nothing.
		if ((this.width < 1.0F) || (this.height < 1.0F)) {
			Log.error("InfoBox: SIze not set");
		} else {
			// Adding 0.5 rounds to the nearest pixel: 10.4 gives 10, 10.5 gives 11.
			drawWidth = (int) (this.width + 0.5F);
			
			int drawHeight = (int) (this.height + 0.5F);
			if ((this.borderWidth > 0) && (this.borderWidth != 0)) {
				Paint paint = renderer.getPaint();
				paint.reset();
				// The border color's alpha is scaled by the renderer alpha as a 0 to 1 fraction.
				paint.setColor(ColorUtils.withAlpha(this.borderColor, renderer.getAlpha() / 255.0f));
			
				// The border rectangle reaches borderWidth past every side and is drawn first, so
				// the fill or icon covers its center and only a frame shows.
				canvas.drawRect(
					0 - this.borderWidth, 
					0 - this.borderWidth, 
					drawWidth + this.borderWidth,
					drawHeight + this.borderWidth,
					paint);
			}
			if (this.icon != null) {
				this.icon.setAlpha(renderer.getAlpha());
				this.icon.setBounds(0,0,drawWidth,drawHeight);
				this.icon.draw(canvas);
			} else {
				if ((this.width > 0.0F) && (this.height > 0.0F)) {
					Paint paint = renderer.getPaint();
					paint.reset();
					paint.setColor(this.fillColor);
					paint.setAlpha(renderer.getAlpha());
					canvas.drawRect(0.0F, 0.0F, drawWidth, drawHeight, paint);
					// Second pass over the same rectangle draws only the outline in strokeColor.
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(this.strokeColor);
					paint.setAlpha(renderer.getAlpha());
					canvas.drawRect(0.0F, 0.0F, drawWidth, drawHeight, paint);
				}
			}
			
			if ((this.text != null) && (this.font != null)) {
				float textX =  this.width * 0.5F;
				float textY = this.height * 0.5F;
				// The center moves by half the padding difference: width 100, paddingLeft 10,
				// paddingRight 2 gives textX 54.
				textX += (this.paddingLeft - this.paddingRight) * 0.5F;
				textY += (this.paddingTop - this.paddingBottom) * 0.5F;
				if (this.textScale < 1.0F) {
					// Scaling around the text center shrinks the glyphs while keeping the center
					// in place.
					canvas.scale(this.textScale, this.textScale, textX, textY);
				} 
				this.font.drawText(renderer, this.text, textX, textY, 68, renderer.getAlpha());
			}
			return;
		}
	}
	
	public final void setFont(TextRenderer font) {
		this.font = font;
		this.fitTextScale();
	}
	
	public final void setIcon(ResourceValue resource) {
		this.icon = resource.getDrawable();
			return;
	}
	
	public InfoBox() {
		
	}
	
	public InfoBox(InfoBox other) {
		// The copy joins the source's parent before its fields are copied; the child is not
		// copied, so the new box starts empty.
		if (other.getParent() != null) { other.getParent().addChild(this); }
		this.layer = other.layer;
		setPosition(other.getX(), other.getY());
		this.width = other.width;
		this.height = other.height;
		this.rotation = other.rotation;
		this.anchorX = other.anchorX;
		this.icon = other.icon;
		this.text = other.text;
		this.font = other.font;
		this.textScale = other.textScale;
		this.paddingLeft = other.paddingLeft;
		this.paddingRight = other.paddingRight;
		this.paddingTop = other.paddingTop;
		this.paddingBottom = other.paddingBottom;
		this.autoScale = other.autoScale;
		this.fillColor =other.fillColor;
		this.strokeColor = other.strokeColor;
		this.parent = other.parent;
		this.fitTextScale();
	}

	@Override
	public final boolean isGroup() {
		return false;
	}

	@Override
	public final boolean addChild(Node widget) {
		boolean added = true;
		if (this.child != null) {
			if (this.child.isGroup()) {
				// The group's own result is ignored, so added stays true.
				this.child.addChild(widget);
			} else {
				added = false;
			}
		} else {
			this.child = widget;
			widget.setParent(this);
		}
		return added;
	}

	@Override
	public final boolean removeChild(Node widget) {
		boolean removed;
		if (this.child == widget) {
			this.child = null;
			removed = true;
		} else {
			// Only a group child is searched further; a different non-group child gives false.
			removed = this.child != null && this.child.isGroup() ? this.child.removeChild(widget) : false;
		}

		return removed;
	}


	@Override
	public final int getLayer() {
		return this.layer;
	}

	public final void setSize(float width, float height) {
		this.width = width;
		this.height = height;
		this.fitTextScale();
	}

	@Override
	public final int getHeight() {
		// Adding 0.99 rounds up any fraction above 0.01: 10.0 gives 10, 10.01 gives 11.
		return (int) (0.99F + this.height);
	}

	@Override
	public final int getWidth() {
		return (int) (0.99F + this.width);
	}

	@Override
	public final boolean isFocusable() {
		// Only a box without a child is focusable.
		return this.child == null;
	}



	public final void setColors(int fillColor, int strokeColor) {
		this.fillColor = fillColor;
		this.strokeColor = strokeColor;
	}

	@Override
	public final void applyTransform(Renderer renderer) {
		// The parent's transform is applied first so transforms stack from the root down to this
		// node.
		if (this.parent != null) {
			this.parent.applyTransform(renderer);
		}
		
		this.applyTranslation(renderer);

		Canvas canvas = renderer.getCanvas();

		int pivotY = 0;
		int pivotX = 0;

		// Rotations within one degree either way are ignored; the pivot is the box's far corner at
		// rounded width and height.
		if ((this.rotation > 1.0F) || (this.rotation < -1.0F)) {
			pivotX = (int) (0.5F + this.width);
			pivotY = (int) (0.5F + this.height);
			canvas.rotate(-this.rotation, pivotX, pivotY);
		}

		if (this.zoomAmount > 0.0F) {
			float w = this.width;
			float h = this.height;
			float zoom = this.maxZoom;
			float amount = this.zoomAmount;
			// Counter a downscaled canvas, limited by maxZoom and weighted by zoomAmount
			float mapRadius = canvas.getMatrix().mapRadius(1.0F);
			if ((mapRadius > 0.0F) && (mapRadius < 1.0F)) {
				float inverse = 1.0F / mapRadius;
				// The inverse scale is capped at maxZoom.
				if (!(inverse > zoom)) {
					zoom = inverse;
				}

				if (amount > 1.0F)
					amount = 1.0F;

				if (zoom > 1.0F) {
					// The zoom is blended toward 1 by amount. Example: canvas scale 0.5 gives
					// inverse 2, capped at maxZoom 2; amount 0.7 gives zoom 1.7, and the translate
					// of -0.35 times the size keeps the box center fixed.
					zoom = 1.0F + (amount * (zoom - 1.0F));
					canvas.translate((1.0F - zoom) * w * 0.5F, (1.0F - zoom) * h
							* 0.5F);
							canvas.scale(zoom, zoom);
				}
			}
		}

		return;
	}

	public final void setBorder(int width, int color) {
		this.borderWidth = width;
		this.borderColor = color;
	}

	public final void enableCounterZoom() {
		 // Enables the counter-zoom in applyTransform.
		 this.zoomAmount = 0.7F;
		
	}

}
