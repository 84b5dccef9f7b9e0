/*
 * Keeps a zooming, panning view over a bounded world area and supplies the canvas matrix for the
 * nodes drawn beneath it. The pan point (panX, panY) is the world point shown at the screen
 * center, and scale is the zoom. clampViewport keeps both inside the world bounds and moves the
 * node position to the visible top-left. focusOn and includeRect collect a content rectangle,
 * animateFocus turns it into a target center and scale, and advance steps toward those targets
 * each frame. When this controller is the scene root, SceneRenderer calls invalidateMatrix and
 * onEnter before drawing, so getViewMatrix rebuilds from freshly clamped state.
 */
package app.scene.view;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import s1mOn.graphics.Group;
import s1mOn.graphics.Node;
import s1mOn.graphics.Renderer;

public final	
class ZoomPanController extends Group
{
	/**
	 * minX..maxX and minY..maxY are the world bounds; a negative minX means unset, and
	 * clampViewport then uses the node size. Velocities are in units per time step passed to
	 * advance.
	 */
	private float
		maxScale,
		minScale,
		scale,
		targetScale,
		targetX,
		targetY,
		maxX,
		minX,
		maxY,
		minY,
		panX = 0,
		panY = 0,
		velocityX = 0, 
		velocityY = 0,
		scaleVelocity = 0;

	/**
	 * Cleared by anything that moves pan or scale; ensureLayout reclamps once and sets it again.
	 */
	private boolean
		layoutValid = false;
	
	private long
		lastChangeTime = 0;
	
	private boolean
		matrixValid = false;

	private Matrix 
		viewMatrix = new Matrix();
	
	private RectF
		contentRect = new RectF();
		
	private boolean 
		hasContent = false;
	
	public ZoomPanController()
	{
		super();
		minX = -1;
		maxX = -1;
		minY = -1;
		maxY = -1;
		minScale = 1;
		maxScale = 1;
		resetView();
	}
	
	public ZoomPanController( float minScale, float maxScale, float viewRight, float viewBottom, int screenWidth, int screenHeight )
	{
		super();
		setSize( screenWidth, screenHeight );
		this.minScale = minScale;
		this.maxScale = maxScale;
		clampScale();
		minX = 0;
		// viewRight and viewBottom are multiples of the screen size, e.g. a screen width of 800
		// with viewRight 2 gives a world 1600 wide.
		maxX = screenWidth * viewRight;
		minY = 0;
		maxY = screenHeight * viewBottom;
		resetView();
	}
	
	/**
	 * Limits the zoom to 0.1..10 and keeps maxScale at least minScale.
	 */
	private final void clampScale()
	{
		if ( minScale < 0.1f )	  minScale = 0.1f;
		if ( maxScale > 10      ) maxScale = 10;
		if ( maxScale < minScale) maxScale = minScale;
	}

	private void clampViewport() 
	{
		if ( minX < 0 ) 
		{
			minX = 0;
			maxX = getWidth();
			minY = 0;
			maxY = getHeight();
		}

		// A world narrower than the screen is widened to screen size so the pan range below cannot
		// invert.
		if ( getViewWidth() < getWidth() )
			maxX = minX + getWidth();
			
		if ( getViewHeight() < getHeight() )
			maxY = minY + getHeight();
			
		scale = scale > maxScale ? maxScale : scale;
		scale = scale < minScale ? minScale : scale;
		
		// Runs after the min/max clamp, so covering the screen wins over maxScale: an 800 wide
		// screen on a 400 wide world forces scale 2.
		if ( getWidth()  > scale * getViewWidth() ) scale = getWidth() / getViewWidth();
		if ( getHeight() > scale * getViewHeight()) scale = getHeight() / getViewHeight();

		// The pan point may only move to where half the visible span still fits inside the bounds.
		// For a screen 800 wide over 0..1600, scale 1 allows panX 400..1200, and scale 2 allows
		// 200..1400.
		final float 
			halfDx = getWidth() * 0.5f / scale,
			halfDy = getHeight() * 0.5f / scale,
			minX = this.minX + halfDx,
			maxX = this.maxX - halfDx,
			minY = this.minY + halfDy,
			maxY = this.maxY - halfDy;
		
		panX = panX > maxX ? maxX : panX;
		panX = panX < minX ? minX : panX;
		panY = panY > maxY ? maxY : panY;
		panY = panY < minY ? minY : panY;
		
		// Stores the world top-left of the visible area as the node position.
		setPosition( panX - getWidth() * 0.5f / scale, panY - getHeight() * 0.5f / scale );
	}
	
	private final void ensureLayout()
	{
		if ( !layoutValid )
			clampViewport();
		
		layoutValid = true;
	}
	
	public final void invalidateMatrix()
	{
		matrixValid = false;
	}
	
	public final Matrix getViewMatrix()
	{
		if ( !matrixValid )
		{
			viewMatrix.reset();
			// Translate after scaling about the pan point, so the pan point lands at the screen
			// center. With width 800, panX 500 and scale 2, world x 600 scales to 700 and then
			// translates to 600, which is 400 + 2 × 100.
			viewMatrix.setTranslate( -( panX - getWidth() * 0.5f ), -( panY - getHeight() * 0.5f ) );
			viewMatrix.preScale( scale, scale, panX, panY ); //this goes first when concatenated
			matrixValid = true;
		}
		
		return viewMatrix;
	}

	//
	// Allow clients to modify this limit.
	//
	public final void setMaxScale( float maxScale )
	{
		this.maxScale = maxScale;
		clampScale();
	}
	
	//
	// Set the world bounds for automatic focus events.
	//
	public final void includeRect( float left, float top, float right, float bottom )
	{
		if ( hasContent )
			contentRect.union( left, top, right, bottom );
		else
		{
			contentRect.set( left, top, right, bottom );
			hasContent = true;
		}
	}	
	
	public final void animateScale( float scale, long time )
	{
		scale = scale > maxScale ? maxScale : scale;
		scale = scale < minScale ? minScale : scale;
		targetScale = scale;
		// The velocity is chosen so the scale reaches the target after the given time; advance
		// clamps at the target.
		scaleVelocity = ( scale - this.scale ) / time;
	}

	//
	// What bounds this controller is viewing is based on the bounds
	// collected by includeRect() and focusOn() since the last focus.
	//
	public final void animateFocus( int margin, long time, float leftViewportOffset, float topViewportOffset, float rightViewportOffset, float bottomViewportOffset)
	{
		if ( !hasContent )
			return;
		
		if ( topViewportOffset < 0 )
			topViewportOffset = 0;
		
		if ( bottomViewportOffset < 0 )
			bottomViewportOffset = 0;
		
		if ( rightViewportOffset < 0 )
			rightViewportOffset = 0;
		
		if ( leftViewportOffset < 0 )
			leftViewportOffset = 0;
		
		//
		// Width and height of canvas -- the actual viewport is less
		// due to offset coords given by controls that overlay the canvas.
		//
		float
			viewWidthRemaining  = getWidth()  - ( leftViewportOffset + rightViewportOffset ),
			viewHeightRemaining = getHeight() - ( topViewportOffset + bottomViewportOffset );
		
		float
			targetX      = (contentRect.left + contentRect.right ) * 0.5f,
			targetY      = (contentRect.top + contentRect.bottom ) * 0.5f,
			newVpWidth   = contentRect.right - contentRect.left + margin * 2,
			newVpHeight  = contentRect.bottom - contentRect.top + margin * 2;

		// The content is never shown smaller than maxScale allows. With 800 pixels free and
		// maxScale 2, the span is at least 400 world units.
		if ( newVpWidth < viewWidthRemaining / maxScale )
			newVpWidth = viewWidthRemaining / maxScale;
		
		if ( newVpHeight < viewHeightRemaining / maxScale )
			newVpHeight = viewHeightRemaining / maxScale;
		
		if ( newVpWidth < 10 )
			newVpWidth = 10;
		
		if ( newVpHeight < 10 )
			newVpHeight = 10;
 
		// The smaller of the two fits is used, so both dimensions of the content fit in the free
		// area.
		float
			scaleW = viewWidthRemaining / newVpWidth,
			scaleH = viewHeightRemaining / newVpHeight,
			targetScale = scaleW;
		
		if ( scaleH < scaleW )
			targetScale = scaleH;
		
		//
		// Adjust focus in Y direction.
		//
		if ( topViewportOffset > 0 || bottomViewportOffset > 0 )
		{
			// Shifts the center so the content sits mid-way between the overlays. With a top
			// overlay of 100, no bottom overlay and scale 2, targetY moves up by 25.
			float
				offset = ( topViewportOffset - bottomViewportOffset ) * 0.5f / targetScale;

			targetY -= offset;
		}

		//
		// Adjust focus in X direction.
		//
		if ( rightViewportOffset > 0 || leftViewportOffset > 0 )
		{
			float
				offset = ( leftViewportOffset - rightViewportOffset ) * 0.5f / targetScale;

			targetX -= offset;
		}

		//
		// If given a time to animate, we should transition to set focus.
		//
		if ( time > 0 )
		{
			//
			// Panning takes at least 50 ms.
			//
			long
				panTime = time < 50 ? 50 : time;
			
			//
			// Make sure we do not pan beyond world bounds advised by client.
			// Clamp the center target x,y.
			//
			targetX = targetX > this.maxX ? this.maxX : targetX;
			// Only the center is clamped here, to the raw bounds; clampViewport later insets it by
			// half the visible span.
			targetX = targetX < this.minX ? this.minX : targetX;
			targetY = targetY > this.maxY ? this.maxY : targetY;
			targetY = targetY < this.minY ? this.minY : targetY;
			this.targetX = targetX; 
			this.targetY = targetY;
			
			//
			// X and Y velocities are initialized such that we always pan to the 
			// target x,y at the time given to animate focus.
			//
			velocityX = ( targetX - panX ) / panTime;
			// panTime is at least 50, but the scale animation uses the unadjusted time.
			velocityY = ( targetY - panY ) / panTime;

			//
			// Start scaling from current scale.
			//
			animateScale( targetScale, time );
		}
		else
		{
			//
			// Set the new viewport center.  This can be off-screen until 
			// clamping is performed.
			//
			panX = this.targetX = targetX;
			panY = this.targetY = targetY;
			// The target may lie outside the pan range; the next ensureLayout clamps it.
			layoutValid = false;

			//
			// Set the new scale.
			//
			scale = this.targetScale = targetScale;
			layoutValid = false;
		}
		
		//
		// Forget the collected bounds.
		//
		hasContent = false;
	}
	
	public final void advance( long time )
	{
		float 
			scale = this.scale,
			x = panX,
			y = panY;
		
		// Capping the step at 200 limits how far one late frame can jump.
		time = time > 200 ? 200 : time;
		
		// Each branch moves only when the gap exceeds 0.001 and clamps at the target, so the
		// motion stops exactly on it.
		if ( targetScale > this.scale + .001f )
		{
			this.scale += scaleVelocity * time;
			this.scale = this.scale > targetScale ? targetScale : this.scale;
			layoutValid = false;
		}
		
		if ( targetScale < this.scale - .001f )
		{
			this.scale += scaleVelocity * time;
			this.scale = this.scale < targetScale ? targetScale : this.scale;
			layoutValid = false;
		}
		
		if ( targetX > panX + .001f )
		{
			panX += velocityX * time;
			panX = panX > targetX ? targetX : panX;
			layoutValid = false;
		}

		if ( targetX < panX - .001f )
		{
			panX += velocityX * time;
			panX = panX < targetX ? targetX : panX;
			layoutValid = false;
		}
		
		if ( targetY > panY + .001f )
		{
			panY += velocityY * time;
			panY = panY > targetY ? targetY : panY;
			layoutValid = false;
		}
		
		if ( targetY < panY - .001f )
		{
			panY += velocityY * time;
			panY = panY < targetY ? targetY : panY;
			layoutValid = false;
		}
		
        ensureLayout();
        
        // Compares against the values after clamping, so corrections made by clampViewport also
        // count as change for isAnimating.
        if ( Math.abs( scale - this.scale ) > 0.01f )	
        	lastChangeTime = System.currentTimeMillis();
		
        if ( Math.abs( x - panX ) > 0.01f )				
        	lastChangeTime = System.currentTimeMillis();
		
        if ( Math.abs( y - panY ) > 0.01f )				
        	lastChangeTime = System.currentTimeMillis();
	}
	
	@Override
	public final void draw( Renderer renderer )
	{
		// Only validates layout; child nodes are drawn by the renderer from its own queue.
		ensureLayout();
	}

	//
	// Notify the viewport controller of the bounding area 
	// for the child nodes rendered within it.
	//
	public final void focusOn( Node node, float margin, boolean normalized )
	{
		// With normalized set, the node position is its center. w and h hold the right and bottom
		// edges, not the size.
		float 
			x = node.getX() - ( normalized ? node.getWidth() : 0 ) * 0.5f, 
			y = node.getY() - ( normalized ? node.getHeight() : 0 ) * 0.5f,
			w = node.getWidth() + x, 
			h = node.getHeight() + y;
		
		// A margin above 1 scales the rectangle about its center, e.g. 1.5 turns a 100-wide node
		// into 150; smaller margins are ignored.
		if ( margin > 1 )
		{
			float 
				hw = ( w - x ) * 0.5f, 
				hh = ( h - y ) * 0.5f,
				cx = ( w + x ) * 0.5f, 
				cy = ( h + y ) * 0.5f;
			
			x = cx - hw * margin;
			y = cy - hh * margin;
			w = cx + hw * margin;
			h = cy + hh * margin;
		}
		
		if ( hasContent )
			contentRect.union( x, y, w, h );
		else
		{
			contentRect.set( x, y, w, h );
			hasContent = true;
		}
	}	
	
	//
	// This transform is applied to the other nodes
	// drawn within this controller.
	//
	@Override
	public final void applyTransform( Renderer renderer )
	{
		Canvas 
			canvas = renderer.getCanvas();
		
		if ( parent != null )
			parent.applyTransform( renderer );
		
		// The parent transform is applied first, and child nodes reach this through their own
		// parent chain, so they inherit the view matrix.
		canvas.concat( getViewMatrix() );
	}
	
	@Override
	public final boolean isTouchable()
	{
		// SceneRenderer casts a root that reports touchable to this class.
		return true;
	}
	
	//
	// Validate the layout before rendering.
	//
	@Override
	public final void onEnter()
	{
		ensureLayout();
	}
	
	public final void resetView()
	{
		scale = 1.0f;
		targetScale = 1.0f;
		panX = 0;
		panY = 0;
		clampViewport();
		// The targets are copied from the clamped pan so that advance does not move the view
		// afterwards.
		targetX = panX;
		targetY = panY;
	}
	
	public final float getViewWidth()
	{
		return maxX - minX;
	}
	
	public final float getViewHeight()
	{
		return maxY - minY;
	}
	
	public final boolean isAnimating()
	{
		// True for 200 after the last change that advance detected.
		return System.currentTimeMillis() < lastChangeTime + 200;
	}
	
	public final void clearBounds()
	{
		hasContent = false;
	}
}
