/*
 * Node that keeps children in a lazily created list and walks them with a cursor stored in the
 * group. firstChild resets childIndex and captures childCount, and nextChild advances, so one walk
 * runs at a time and a child added mid-walk is skipped. Width and height come from the parent
 * unless the group has no parent or is marked detached. applyTransform stacks translations from
 * the root down.
 */
package s1mOn.graphics;

import java.util.ArrayList;

/**
 * Node子供のアドレスを管理するためのクラス.
 */
public class Group extends Node {
    // -----------------------------------------------------------------------------
    // メンバ関数
    // -----------------------------------------------------------------------------
    /**
     * グループ化
     */
    public Group(){
    }// Group();
	
	/**
	 * グループクラスのコンストラクタ
	 * @param childCount 子の初期容量
	 */
	public Group(final int childCount){
		initChildren(childCount);
	}// Group()
	
	@Override
    public final boolean addChild(final Node child){
		if(children == null) {
			// List is created on demand with capacity 16; duplicates are not checked, so adding a
			// node twice lists it twice.
			initChildren(INITIAL_CHILDCOUNT_MAX);
		}
		children.add(child);
		child.setParent(this);
		return true;
	}// addChild()
	
	@Override
	public void applyTransform(final Renderer target) {
		// 親のアフィン変換を積む.
		if((parent != null) && !detached) {
			// Ancestors are applied first, so offsets add up: a parent at (10,5) and this group at
			// (2,3) translate the canvas by (12,8). A detached group starts from the canvas as it
			// is.
			parent.applyTransform(target);
		}
		// 本アフィン変換を積む.
		applyTranslation(target);
	}// applyTransform()
	
	@Override
	public final Node firstChild() {
		if(children == null) {
			return(null);
		}
		childIndex = 0;
		childCount = children.size();
		return(nextChild());
	}// firstChild()
	
	@Override
	public final int getHeight() {
		// setSize only matters for a parentless or detached group; others report their parent's
		// size.
		return((parent == null || detached) ? height : parent.getHeight()) ;
	}// getHeight()
	
	@Override
	public int getLayer() {
		return(-1);
	}// getLayer()
	
	@Override
	public final int getWidth() {
		return((parent == null || detached) ? width : parent.getWidth()) ;
	}// getWidth()
	
	@Override
	public final boolean isGroup() {
		return(true);
	}// isGroup()
	
	@Override
	public final boolean isDetached() {
		return(detached);
	}// isDetached()
	
	/**
	 * 子があるかを確認し、次の＊子へポインタを向ける。
	 * @return 次の子のNode直接ポインタ.
	 * @return NULL: 次なし
	 */
	@Override
	public Node nextChild() {
		Node node = null;
		// 子があるとき(childrenクラス)
		while((node == null) && (childIndex < childCount)) {
			// Null entries are skipped; the walk stops at the childCount captured by firstChild.
			node = (Node) children.get(childIndex++);
		}
		return(node);
	}// nextChild()
	
    @Override
    public final boolean removeChild(final Node node) {
    	// The removed node keeps its parent reference; Node.detach clears it.
    	return (children == null) ? false : children.remove(node);
    }// removeChild()
	
	@Override
    public void setLayer(final int zValue) {
		
	}
    
	@Override
    public void draw(final Renderer target) {
		
    }
	
    // -----------------------------------------------------------------------------
    // メンバ変数
    // -----------------------------------------------------------------------------
	protected int childIndex = 0;
	
	protected int childCount = 0;
	
	/** サイズ */
	protected int width = 0, height = 0;

	/// 子供一覧
	protected ArrayList children = null;
	
	/**
	 * 子供達を初期化する.
	 * @param nodeSize 配列サイズ
	 */
	public final void initChildren(final int nodeSize) {
		
		if(children == null) {
			children = new ArrayList(nodeSize);
		}
	}// initChildren()
	
	public final void setSize(final int dstWidth, final int dstHeight) {
		width = dstWidth;
		height = dstHeight;
	}// setSize()
	
	/// DetachFlag
	protected boolean detached = false;
	final public void markDetached() {
		detached = true;
	}
	
	/**
	 * 全ての子との接続を切り、子一覧を空にする.
	 */
	public final void removeAllChildren(){
		if(children != null) {
			Node child;
			// 親との接続を切る(自分から子どもへの辿りのみ)
			for(child = firstChild(); child != null; child = nextChild()){
				// Iterating with the shared cursor resets any walk already in progress.
				child.setParent(null);
			}
			children.clear();
		}// if()
	}
	
	/// 子の初期サイズ
	private static final int INITIAL_CHILDCOUNT_MAX = 16;
}// class Group
