package app.scene.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;

import app.core.ResourceValue;
import app.color.ColorUtils;
import s1mOn.graphics.Node;
import s1mOn.graphics.Renderer;
import s1mOn.debug.Log;

/**
 * Vector-rendered shapes: rectangles, round rectangles, beveled boxes,
 * circles and semicircles, each with a fill color and an optional stroke.
 * A rectangle is used to define each shape's location and bounds.  A shader
 * taken from a resource value, if set, is applied to every shape drawn.
 */
public final 

class ShapeNode extends Node 
{
	/**
	 * Union of all shape bounds, valid only while dirty is true. It supplies the rotation pivot,
	 * width and height.
	 */
	protected RectF
		bounds = new RectF();
	
	//
	// single shape
	//
	protected ShapeData
		singleShape = null;

	//
	// or multiple shapes
	//
	protected ArrayList
		shapeList = null;
	
	/**
	 * Shared by firstShape and nextShape, so only one walk over the shapes may run at a time.
	 */
	protected int
		shapeIndex = 0;

	//
	// shape properties
	//
	protected int	
		layer = 1;
	
	protected Node
		child = null;

	protected Shader
		shader = null;

	//
	// true once bounds holds the union of all shape bounds
	//
	protected boolean
		dirty = false;
	
	//
	// rotation in degrees around the center of the bounds,
	// and a uniform scale, applied when drawing
	//
	protected float
		rotation = 0,
		scale = 1;

	/**
	 * In the same coordinates as the node position; applyTransform subtracts that position before
	 * clipping.
	 */
	protected RectF
		clipRect = null;

	//
	// single or multiple shapes that are rendered with
	// one instance of a ShapeNode. if adding multiple
	// shapes to one node, be sure the first shape added
	// is the bottom most and the last added is the top
	// most. the shape list makes this cleaner, but the 
	// current shape pointer makes it more efficient.
	//
	private ShapeData createShape( int x, int y, int width, int height, int fillColor, int strokeColor, int strokeWidth )
	{
		ShapeData 
			shape = new ShapeData( this );
		
		shape.bounds.top = y;
		shape.bounds.left = x;
		shape.bounds.bottom = y + height;
		shape.bounds.right = x + width;			
		shape.fillColor = fillColor;
		
		// A zero stroke color means no outline: strokeWidth stays 0, which draw checks.
		if ( strokeColor != 0 )
		{
			shape.strokeColor = strokeColor;
			shape.strokeWidth = strokeWidth;
		}		
		
		return shape;
	}
	
	private void addShape( ShapeData shape )
	{
		// A second shape moves the single one into the list first, so add order is kept, and add
		// order is also draw order.
		if ( shapeList != null )
			shapeList.add( shape );
		else
			if ( singleShape != null )
			{
				shapeList = new ArrayList( 5 );
				shapeList.add( singleShape );
				singleShape = null;
				shapeList.add( shape );
			}
			else
				singleShape = shape;
		
		dirty = false;
	}
	
	private ShapeData firstShape()
	{
		ShapeData
			shape = null;
		
		if ( shapeList != null )
		{
			shapeIndex = 0;
			shape = (ShapeData)shapeList.get( 0 );
		}
		else
			shape = singleShape;
		
		return shape;
	}
	
	private ShapeData nextShape()
	{
		ShapeData
			shape = null;
		
		if ( shapeList != null )
		{
			shapeIndex++;
			
			if ( shapeIndex < shapeList.size() )
				shape = (ShapeData)shapeList.get( shapeIndex );
		}
		
		return shape;
	}	
	
	private void updateBounds()
	{
		if ( dirty )
			return;

		ShapeData
			shape = firstShape();
		
		if ( shape == null )
			bounds.setEmpty();
		else
			bounds.set( shape.bounds );
		shape = nextShape();
		
		while ( shape != null )
		{
			bounds.union( shape.bounds );
			shape = nextShape();
		}

		dirty = true;
	}

	@Override
	public final Node firstChild()
	{
		return child;
	}
	
	@Override
	public final void setLayer( int layer )
	{
		this.layer = layer;
	}
	
	//
	// add a circle to the shape's render list
	//
	public final void addCircle( int x, int y, int diameter )
	{
		// Halving floors, so diameter 7 at x=10 gives left 7 and right 14.
		int 
			left = x - ( diameter >> 1 ),
			top = y - ( diameter >> 1 );
		
		ShapeData 
			shape = new ShapeData( this );
		
		shape.bounds.top = top;
		shape.bounds.left = left;
		shape.bounds.bottom = top + diameter;
		shape.bounds.right = left + diameter;			
		shape.fillColor = 0x80400030;
		shape.type = 3; // circle

		addShape( shape );
	}

	//
	// add a beveled box to the shape's render list
	//
	public final void addBox( int width, int height, int fillColor, int strokeColor )
	{
		if ( strokeColor == 0 )
		{
			Log.shutdown();
			return;
		}

		// Stroke width 6 makes the outer bevel 6 wide and the inner line 2 wide.
		ShapeData shape = createShape( 0, 0, width, height, fillColor, strokeColor, 6 );
		
		// For a beveled box, radius is the lighten amount for the bevel color.
		shape.radius = 180;
		shape.type = 2; // beveled box

		addShape( shape );
	}

	//
	// add a filled halfcircle to the shape's render list
	//
	public final void addSemicircle( int x, int y, int diameter, int startAngle )
	{
		int 
			left = x - ( diameter >> 1 ),
			top = y - ( diameter >> 1 );
		
		ShapeData 
			shape = new ShapeData( this );
		
		shape.bounds.top = top;
		shape.bounds.left = left;
		shape.bounds.bottom = top + diameter;
		shape.bounds.right = left + diameter;			
		shape.fillColor = 0x80400030;
		// For a semicircle, radius is the start angle in degrees. 0 is three o'clock, so
		// startAngle 0 with a 180 sweep fills the lower half.
		shape.radius = startAngle;
		shape.sweepAngle = 180;
		shape.type = 4; // semicircle

		addShape( shape );
	}

	//
	// add a filled rectangle to the shape's render list
	//
	public final void addRect( int x, int y, int width, int height, int fillColor )
	{
		ShapeData 
			shape = createShape( x, y, width, height, fillColor, 0, 0 );
		
		shape.type = 0; // rectangle

		addShape( shape );
	}

	@Override
	public final void draw( Renderer renderer )
	{
		Canvas 
			canvas = renderer.getCanvas();
		Paint
			paint = renderer.getPaint();
		int
			alpha = renderer.getAlpha();

		ShapeData
			shape = firstShape();

		// Paint.setColor replaces the alpha, so the renderer alpha fades the whole node as a layer.
		if ( alpha < 0xFF )
			canvas.saveLayerAlpha( null, alpha );

		while ( shape != null )
		{
			// Reset clears style, stroke width and shader from the previous shape and restores
			// FILL for the fill pass.
			paint.reset();
			paint.setAntiAlias( true );
			
			if ( shader != null )
				paint.setShader( shader );
			
			switch ( shape.type )
			{
				case 0: // rectangular

					paint.setColor( shape.fillColor );
					canvas.drawRect( shape.bounds, paint );
					if ( shape.strokeWidth > 0 )
					{
						paint.setStyle( Paint.Style.STROKE );
						paint.setColor( shape.strokeColor );
						paint.setStrokeWidth( shape.strokeWidth );
						canvas.drawRect( shape.bounds, paint );
					}
					break;
					
				case 1: // round rect
					
					paint.setColor( shape.fillColor );
					canvas.drawRoundRect( shape.bounds, shape.radius, shape.radius, paint );
					if ( shape.strokeWidth > 0 )
					{
						paint.setStyle( Paint.Style.STROKE );
						paint.setColor( shape.strokeColor );
						paint.setStrokeWidth( shape.strokeWidth );
						canvas.drawRoundRect( shape.bounds, shape.radius, shape.radius, paint );
					}
					break;
					
				case 2: // beveled box, looks like button
					
					paint.setColor( shape.fillColor );
					canvas.drawRect( shape.bounds, paint );
					paint.setStyle( Paint.Style.STROKE );
					// The outer stroke blends the fill and stroke colors about evenly, then
					// lightens the result by radius. The narrower line in the stroke color, drawn
					// over it, completes the bevel.
					paint.setColor( ColorUtils.lighten( ColorUtils.blend( shape.fillColor, shape.strokeColor, 127 ), shape.radius ) );
					paint.setStrokeWidth( shape.strokeWidth );
					canvas.drawRect( shape.bounds, paint );
					paint.setColor( shape.strokeColor );
					paint.setStrokeWidth( shape.strokeWidth / 3 );
					canvas.drawRect( shape.bounds, paint );
					break;
					
				case 3: // circle

					paint.setStyle( Paint.Style.FILL );
					paint.setColor( shape.fillColor );
					canvas.drawOval( shape.bounds, paint );
					if ( shape.strokeWidth > 0 )
					{
						paint.setStyle( Paint.Style.STROKE );
						paint.setColor( shape.strokeColor );
						paint.setStrokeWidth( shape.strokeWidth );
						canvas.drawOval( shape.bounds, paint );
					}
					break;

				case 4: // semicircle

					paint.setStyle( Paint.Style.FILL );
					paint.setColor( shape.fillColor );
					// useCenter closes the arc through the center into a filled half disc.
					canvas.drawArc( shape.bounds, shape.radius, shape.sweepAngle, true, paint );
					if ( shape.strokeWidth > 0 )
					{
						paint.setStyle( Paint.Style.STROKE );
						paint.setColor( shape.strokeColor );
						paint.setStrokeWidth( shape.strokeWidth );
						canvas.drawArc( shape.bounds, shape.radius, shape.sweepAngle, true, paint );
					}
					break;
			}	

			shape = nextShape();
		}

		if ( alpha < 0xFF )
			canvas.restore();
	}
	
	public final void setShaderSource( ResourceValue shaderSource )
	{
		if ( shaderSource.getType() == 3 )
			shader = shaderSource.getShader();
	}

	@Override
	public final boolean addChild( Node node )
	{
		// False only when a non-group child already exists and the node was not added.
		boolean
			added = true;
		
		if ( child != null )
		{
			if ( child.isGroup() )
				child.addChild( node );
			else
				added = false;
		}
		else
		{
			child = node;
			node.setParent( this );
		}
		
		return added;
	}	
	
	@Override
	public final Node nextChild()
	{
		return null;
	}
	
	@Override
	public final void applyTransform( Renderer renderer )
	{
		Canvas 
			canvas = renderer.getCanvas();
		
		// Ancestors draw first so their transforms apply before this node's.
		if ( parent != null )
			parent.applyTransform( renderer );
		
		applyTranslation( renderer );
		
		//
		// clip first, then rotate, so that the clip
		// rectangle is rotated along with the shapes
		//
		if ( clipRect != null )
		{
			// Shifted only for the clip call and then shifted back, so the stored rectangle is
			// unchanged.
			clipRect.offset( -getX(), -getY() );
			canvas.clipRect( clipRect );
			clipRect.offset( getX(), getY() );
		}
		
		// Turns within one degree are skipped. The pivot is the rounded bounds center, and the
		// negated angle makes positive values turn counterclockwise.
		if ( rotation > 1 ||
		     rotation < -1 )
		{
			updateBounds();
			int x = (int)( ( bounds.right + bounds.left ) * 0.5f + 0.5f );
			updateBounds();
			int y = (int)( ( bounds.top + bounds.bottom ) * 0.5f + 0.5f );
			canvas.rotate( -rotation, x, y );
		}
		
		// Scaling is about the node origin, not the bounds center; values within 1% of 1 are
		// skipped.
		if ( scale < 0.99f || scale > 1.01f )
			canvas.scale( scale, scale );
	}
	
	@Override
	public final boolean removeChild( Node node )
	{
		boolean
			removalSuccessful = false;
		
		if ( child == node )
		{
			child = null;
			removalSuccessful = true;
		}
		else
			if ( child != null && child.isGroup() )
				removalSuccessful = child.removeChild( node );
				
		return removalSuccessful;
	}
	
	
	@Override
	public final boolean isGroup() 
	{ 
		return false; 
	}
	
	@Override
	public final int getLayer()
	{
		// The renderer draws the layers in order, lowest first.
		return layer;
	}
	
	@Override
	public final int getHeight()
	{
		updateBounds();
		return (int)( bounds.bottom - bounds.top + 0.5f );
	}
	
	@Override
	public final int getWidth()
	{
		updateBounds();
		return (int)( bounds.right - bounds.left + 0.5f );
	}
	
	//
	// a shape node is focusable only while it has no child
	//
	@Override
	public final boolean isFocusable()
	{
		return child == null;
	}
	
	public final void resetShapeList()
	{
		singleShape = null;
		shapeList = null;
		dirty = false;
	}
}
