package s1mOn.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 描画先を表すインターフェース.
 *
 */
public interface Renderer {
	// -----------------------------------------------------------------------------
	// メンバ関数
	// -----------------------------------------------------------------------------

	/**
	 * 描画を開始.
	 */
	public void begin();
	
	/**
	 * 描画対象をDumpする.
	 * @param canvas 描画対象Canvas
	 */
	public void draw(final Canvas canvas);
	
	/**
	 * 描画を終了.
	 */
	public void end();
	
	/**
	 * 描画対象Rendererの取得.
	 * 毎回同じインスタンスを使いまわす.
	 * @return 描画対象Canvasを取得する
	 */
	public Canvas getCanvas();
	
	/**
	 * 現在の描画透明度を取得する.
	 * @return 透明度(0-255)
	 */
	public int getAlpha();

	/**
	 * 描画パラメータを取得する.
	 * 毎回同じインスタンスを使いまわす.
	 * @return 描画パラメータ
	 */
	public Paint getPaint();

	/**
	 * 描画されるまで保留していた図を描画する.
	 */
	public void flush();
		
	/**
	 * 描画透明度の初期値を設定する.
	 * @param alpha 透明度
	 */
	public void setAlpha(final float alpha);
	
	/**
	 * 矩形を塗りつぶす.
	 * 指定点より原点を設定し、指定サイズになったところに右下点を設定する.
	 * @param size_x x方向のサイズ
	 * @param size_y y方向のサイズ
	 */
	public void fillRect(final int x, final int y, final int size_x, final int size_y);
	
	/**
	 * クリッピング領域を解除する.
	 */
	public void resetClip();
	
	/**
	 * 描画色を既定色に戻す.
	 */
	public void resetColor();
	
	/**
	 * 座標変換を解除する.
	 */
	public void resetTranslation();
	
}// interface Renderer
