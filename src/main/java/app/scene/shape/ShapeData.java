package app.scene.shape;

import android.graphics.RectF;

/**
 * Class for storing primitive shape data that is used within
 * ShapeNode class.
 */
final
class ShapeData
{
	/**
	 * radius holds a corner radius, a lighten amount or an arc start angle, depending on type.
	 */
	public int
		fillColor, 
		strokeColor,
		strokeWidth,
		radius,
		sweepAngle;
	
	final ShapeNode
		owner;
	
	public int
		type;
	public RectF
		bounds;
	
	ShapeData( ShapeNode owner )
	{
		this.owner = owner;
		this.type = 0;
		bounds = new RectF();			
	}		
}
