package app.scene.view;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import s1mOn.graphics.Node;
import s1mOn.graphics.Renderer;
import s1mOn.debug.Log;

/**
 * Rendering dispatcher for arbitrarily complex scene
 * graphs.  
 */
public final
class SceneRenderer implements Renderer
{
	private Paint
		paint = new Paint();
	
	private int
		alpha, 
		minLayer = -1, 
		maxLayer = -1,
		backgroundColor = 0xFFFFFFFF,
		defaultColor = 0,
		queueIndex,
		queueSize,
		queueCapacity;
	
	private boolean
		layersComputed = false;
	
	private Canvas
		canvas;
	
	private Node
		root = null,
		queue[] = null;
	
	Matrix
		inverseMatrix = new Matrix();	
	
	//
	// this constructor leaves the queue unallocated
	//
	protected SceneRenderer()
	{
	}
	
	//
	// the argument is not used; the queue always holds 256 nodes
	//
	public SceneRenderer( byte reserved )
	{
		this.queueCapacity = 256;
		this.queue = new Node[ 256 ];
	}
	
	@Override
	public final Canvas getCanvas() 
	{ 
		return canvas;
	}
	
	@Override
	public final void setAlpha( float percent )
	{
		// Scales the current alpha, so calls from a node and its ancestors compound: 0.5 twice
		// turns 255 into 127, then 63.
		alpha = (int)( (float)alpha * percent );
		
		if ( alpha > 0xFF )
			alpha = 0xFF;
	}

	public final void setBackgroundColor( int rgb )
	{
		// Forced opaque so drawColor fully covers the previous frame.
		backgroundColor = 0xFF000000 | rgb;
	}
	
	@Override
	public final void fillRect( int x, int y, int width, int height )
	{
		canvas.drawRect( x, y, x + width, y + height, paint );
	}
	
	//
	// a clip cannot be widened again; renderScene's save/restore
	// around each node bounds every clip
	//
	@Override
	public final void resetClip()
	{
	}
	
	@Override
	public final void resetColor()
	{
		paint.reset();
		paint.setColor( defaultColor );
	}
	
	@Override
	public final void resetTranslation()
	{
		canvas.setMatrix( null );
	}
	
	@Override
	public final void draw( Canvas canvas )
	{
		this.canvas = canvas;
	}
	
	public final void setRoot( Node root )
	{
		this.root = root;
	}

	@Override
	public final Paint getPaint()
	{
		return paint;
	}
	
	//
	// Returns the alpha currently used by the renderer.
	//
	@Override
	public final int getAlpha()
	{
		return alpha;
	}
	
	@Override
	public final void begin()
	{
		paint.reset();
	}
	
	@Override
	public final void end()
	{
		paint.setColor( 0xFFFFFFFF );
	}
	
	@Override
	public final void flush()
	{
		paint.setStyle( Paint.Style.STROKE );
	}
	
	/**
	 * Traverses the tree and fills the queue with the root and the visible
	 * children of every node that is not focusable.  The queue is then drawn
	 * layer by layer, lowest first (painter's algorithm), onto the canvas.
	 */
	public final void renderScene() 
	{
		if ( canvas == null )
			return;
		
		// Drops references from the last frame; slots beyond the old size were never filled or
		// were already cleared.
		for ( int qi = 0; qi < queueSize; qi++ )
			queue[ qi ] = null;
		
		queueIndex = 0;
		queueSize = 0;
		Node child = null;
		
		//
		// add the root to the queue as the first node in the list,
		// since it is displayed first
		//
		if ( root != null )
			queue[queueSize++] = root;
		else
			return;

		//
		// fill the rendering queue by traversing the scene graph
		//
		while ( queueIndex < queueSize )
		{
			// The queue is both the breadth-first work list and the draw list, so parents precede
			// their children.
			Node n = queue[ queueIndex++ ];

			if ( n.isFocusable() == false )
			{
				child = n.firstChild();
				
				while ( child != null )
				{
					if ( child.isVisible() )
					{
						// On overflow the frame is abandoned before anything is drawn.
						if ( queueSize >= queueCapacity )
						{
							Log.error( "SceneGraph2D queue size exceeded" );
							return;
						}
						queue[queueSize++] = child;
					}
					child = n.nextChild();
				}
			}
		}

		// A touchable root is cast to ZoomPanController. Invalidating rebuilds its matrix from the
		// current pan and scale.
		if ( root.isTouchable() )
			((ZoomPanController)root).invalidateMatrix();
		
		//
		// give each node a chance to prepare before rendering
		//
		for ( int qi = 0; qi < queueSize; qi++ )
			queue[qi].onEnter();
		
		if ( layersComputed == false )
		{
			//
			// traverse the queue and find the minimum
			// and maximum layers used
			//
			minLayer = Integer.MAX_VALUE;
			maxLayer = 0;
			layersComputed = true;
			
			for ( int qi = 0; qi < queueSize; qi++ )
			{
				int layer = queue[qi].getLayer();
				
				if ( layer > maxLayer )
					maxLayer = layer;
				
				// Negative layers are never drawn. If no layer is nonnegative, minLayer stays at
				// MAX_VALUE and nothing is drawn.
				if ( layer < minLayer && layer >= 0 )
					minLayer = layer;
			}
		}
		
		//
		// fill the screen with the background color
		//
		canvas.drawColor( backgroundColor );
		
		//
		// traverse the layers and render by the painters alg.
		//		
		for ( int layer = minLayer; layer <= maxLayer; layer++ )
		{
			for ( int qi = 0; qi < queueSize; qi++ )
			{
				if ( queue[qi].getLayer() == layer )
				{
					// Alpha restarts at opaque for each node, so setAlpha effects do not carry
					// over between nodes.
					alpha = 0xFF;
					
					canvas.save();
					//
					// draw it
					//
					queue[qi].applyTransform( this );
					queue[qi].draw( this );
					queue[qi].captureMatrix( this );
					canvas.restore();
				}
			}
		}

		//
		// when the root is a zoom/pan controller, hand each node the
		// inverse of the view matrix, so that view coords can be mapped
		// back; nodes detached from the hierarchy get none
		//
		ZoomPanController
			view = null;

		if ( root.isTouchable() )
		{
			view = (ZoomPanController)root;
			// A singular matrix, such as one at scale zero, cannot be inverted; nodes then get no
			// transform.
			if ( !view.getViewMatrix().invert( inverseMatrix ) )
			{
				inverseMatrix.reset();
				view = null;
			}
		}
		
		for ( int qi = 0; qi < queueSize; qi++ )
		{
			if ( view == null )
				queue[qi].updateTransform( null );
			else
			{
				Matrix 
					accumulator = inverseMatrix;
				
				Node 
					leaf = queue[qi],
					node = leaf;
				
				//
				// start at the leaf and work back towards
				// the top of the hierarchy
				//
				while ( node != null &&
						node.getParent() != null )
				{
					// A detached node anywhere up the chain leaves the leaf with no transform.
					if ( node.isDetached() )
					{
						node = null;
						accumulator = null;
					}
					else
						node = node.getParent();
				}
				
				leaf.updateTransform( accumulator );
			}
		}
		
		// Dropping the canvas makes later calls return early until draw supplies a new one. Layers
		// are recomputed every frame.
		canvas = null;
		layersComputed = false;
	}
	
	public final Node getRoot()
	{
		return root;
	}
	
	public final void resetDefaultColor()
	{
		defaultColor = 0x80FF9090;
	}
}
