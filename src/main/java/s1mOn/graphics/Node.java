package s1mOn.graphics;

import android.graphics.Matrix;

/**
 * 描画オブジェクトを構成する基底クラス
 *
 */
public abstract class Node  {
	// -----------------------------------------------------------------------------
	// メンバ関数
	// -----------------------------------------------------------------------------
	/**
	 * 子を追加する.
	 * @param child 子
	 */
	public abstract boolean addChild(final Node child);// addChild()
	
	/**
	 * 祖先と自身の座標変換を描画先に積む.
	 * @param renderer 描画先
	 */
	public abstract void applyTransform(final Renderer renderer);
	
	/**
	 * 子を削除する.
	 * @param child 子
	 */
	public abstract boolean removeChild(final Node child);// removeChild()
	
	/**
	 * 内部イテレータを初期化し、最初の子を取得する
	 * 
	 * @return 子がなければNULL
	 */
	public abstract Node firstChild();// firstChild()
	
	/**
	 * 参照しているオブジェクトはグループ化されているか.
	 * 子を持つ場合はtrue.
	 * @return 自身がグループ化されていればtrue;
	 */
	public abstract boolean isGroup();
	
	/**
	 * タッチイベントが有効.
	 * 各イベントが指定された領域に対して発生しているため、領域宣言が必要.
	 * @return タッチイベントを受け付けるときtrue
	 */
	public boolean isTouchable() { return false; }// isTouchable()
	
	/**
	 * フォーカス可能.
	 * 各イベントが特定対象に対して発生するとき、当イベント用フラグとして使用.
	 * @return フォーカスが可能であればtrue
	 */
	public boolean isFocusable() { return false; }// isFocusable()
	
	/**
	 * 内部イテレータを一段進め、次の子を取得する。
	 * @return 次の子のNode直接ポインタ.
	 * @return NULL: 次なし
	 */
	public abstract Node nextChild();// nextChild()
	
	/**
	 * 評価順序を設定する.
	 * 値が小さい物が評価順序が早い
	 * @param zOrder 表示優先順位
	 */
	public abstract void setLayer(int z);
	
	/**
	 * 父を設定する.
	 * 自身を子としてもつNodeが渡される.
	 * @param parent 親Nodeポインタ
	 */
	public final void setParent(final Node parent) {	this.parent = parent;	valid = false;	}// setParent()
	
	/**
	 * 自分を削除する.
	 * 親からの参照もはずす。
	 */
	public void detach() {
		// The node removes itself from the parent's list before the link is cleared.
		if(parent != null) {
			parent.removeChild(this);
		}
		parent = null;
		// valid is cleared whenever the parent or visibility changes, so updateTransform has to
		// run again.
		valid = false;
	}// detach()
	
	/**
	 * 自身を描画する.
	 * @param renderer 描画先
	 */
	public abstract void draw(final Renderer renderer);// draw()
	
	/**
	 * 親のNodeを参照する.
	 * @return 親Node
	 */
	public final Node getParent() {	return parent;	}// getParent()
	
	/**
	 * 描画レイヤーを取得する.
	 * 値が小さいレイヤーから描画され、負のレイヤーは描画されない.
	 * @return レイヤー
	 */
	public abstract int getLayer();
	
	/**
	 * Y方向の一の値を取得する.
	 * updateTransformを実行したあとに有効.
	 * @return アフィン後Y座標
	 */
	public final float getMappedY() {// getMappedY()
		// 0 until updateTransform first runs. Afterwards it keeps the last computed value, even
		// once valid has been cleared.
		return mappedPos[1];
	}
	
	/**
	 * Y方向の表示幅を取得する.
	 * @return Y方向の表示幅
	 */
	public abstract int getHeight();
	
	/**
	 * X方向の相対位置を取得する(親基準).
	 * @return 相対X座標
	 */
	public final float getX() {	return this.x;	}
	
	/**
	 * Y方向の相対位置を取得する(親基準).
	 * @return 相対Y座標
	 */
	public final float getY() {	return this.y;	}
	
	/**
	 * 組み込み状態か.
	 * @return トランスフォーム行列が確定しているときtrue.
	 */
	public final boolean isValid() { return(valid); }// isValid()
	
	/**
	 * トランスフォーム成分を更新する（明示的）.
	 * @param root Rootに接続している際には引数RootNodeはNULL推奨
	 */
	public void updateTransform(final Matrix root) {
		// 変換行列を持つ
		mappedPos[0] = 0;
		// Maps the local origin through the captured matrix. worldX/worldY get only this node's
		// matrix, while mappedPos also gets root. For example, matrix translate (10,20) with root
		// translate (5,5) gives world (10,20) and mapped (15,25).
		mappedPos[1] = 0;
		matrix.mapPoints(mappedPos);
		worldX =  mappedPos[0];
		worldY = mappedPos[1];
		if(root != null) {
			root.mapPoints(mappedPos);
		}
		valid = true;
	}// updateTransform()
	
	/**
	 * 相対位置を設定する(親基準)
	 * @param x 指定先のX座標
	 * @param y 指定先Y座標
	 */
	public void setPosition(final int x, final int y) {	this.x = x;	this.y = y;	}
	
	/**
	 * 相対位置を設定する(親基準)
	 * @param x 指定先のX座標
	 * @param y 指定先Y座標
	 */
	public void setPosition(final float x, final float y) {	this.x = x;	this.y = y;	}
	
	/**
	 * WorldX座標を取得する.
	 * @return the wX
	 */
	public final float getWorldX() {
		return worldX;
	}

	/**
	 * WorldY座標を取得する.
	 * @return the wY
	 */
	public final float getWorldY() {
		return worldY;
	}

	/**
	 * 描画用サイズの取得
	 * @return X方向サイズ
	 */
	public abstract int getWidth();// getWidth()
	
	/**
	 * 表示状態の有無(可)
	 *  trueで表示、falseで非表示の設定
	 * @param visibility 表示判定フラグ(TRUE/FALSE)
	 */
	public final void setVisible(final boolean visibility) {
		this.visible = visibility;
		valid = false;
	}// setVisible()
	
	/**
	 * 表示状態の確認を行う
	 * @return 表示状態(trueで表示)
	 */
	public final boolean isVisible() { return(visible); }
	
	/**
	 * 非表示コンテンツか.
	 * @return 非表示コンテンツであればtrue
	 */
	public boolean isDetached() { return(false); }// isDetached();
	
	/**
	 * 他のnodeのlocal座標系を自身のlocal座標系に変換する
	 * @param points 変換する座標の入ったポインタ座標配列
	 * @param source 変換元のnode
	 * @param target 変換先のnode
	 */
	public static void convertPoints(final Node source, final Node target, final float[] points) {// convertPoints
		// tmpMatrix is one static scratch matrix shared by every node, so these conversions must
		// not run on two threads at once.
		final boolean result = target.matrix.invert(tmpMatrix);
		if(!result) {
			System.out.println("Oh deary me!");
		}
		// points is overwritten in place: mapped from source local space to canvas space, then
		// through target's inverse into target local space. This happens even when the inversion
		// failed.
		source.matrix.mapPoints(points);
		tmpMatrix.mapPoints(points);
	}// convertPoints()
	
	/**
	 * targetとなる点群をオブジェクト座標系に変換する.
	 * @param points 変換対象点
	 */
	public static void toLocalPoints(final Renderer target, final float[] points) {
		// Inverts the canvas's current total matrix, so the result depends on every transform
		// already applied to that canvas.
		final boolean result = target.getCanvas().getMatrix().invert(tmpMatrix);
		if(!result) {
			System.out.println("Oh deary me!");
		}
		tmpMatrix.mapPoints(points);
	}
	
	/**
	 * マトリックス状態を引数のRendererから構築する.
	 * 具体的にはこのAPIを呼び出す前に座標変換の値になっている必要がある
	 * @param renderer 参照先Renderer
	 */
	public final void captureMatrix(final Renderer renderer) {
		// The matrix is copied, so later canvas changes do not affect this node until the next
		// capture.
		final Matrix matrix = renderer.getCanvas().getMatrix();
		this.matrix.set(matrix);
	}// captureMatrix()
	
	/**
	 * アフィン行列を描画先に入れ込む.
	 * 対象のRendererにアフィン行列を挟み込む
	 * @param renderer 対象のRenderer
	 */
	protected final void applyTranslation(final Renderer renderer) {
		// Only the parent-relative x,y translation is applied, and it adds to whatever is already
		// on the canvas.
		renderer.getCanvas().translate(x, y);
	}// applyTranslation()
	
	/**
	 * 組み込み完了時に呼び出される
	 */
	public void onEnter() {};// onEnter()
	
	// -----------------------------------------------------------------------------
	// メンバ変数
	// -----------------------------------------------------------------------------
	/// 各パラメータ値の再計算要求フラグ
	private boolean valid = false;
	
	/// 自身を含む子オブジェクト群の可視化
	protected boolean visible = true;
	
	/// 親NodeのRefer
	protected Node parent = null;
	
	/// 表示の順序
	public int zOrder = 0;
	
	/// オブジェクト名
	public String name = null;
	
	// 内部ステータス
	/// アフィン
	private Matrix matrix = null;
	/// 座標値
	private float x = 0, y = 0, worldX, worldY;
	/// tmpMappedPos
	private float mappedPos[] = new float[2];
	// 作業用行列値
	private static Matrix tmpMatrix = new Matrix();

	{
		// Each node owns its own matrix. Only tmpMatrix is shared across all nodes.
		matrix = new Matrix();
		x = 0; 
		y = 0;
		parent = null;
	};
}// class Node
