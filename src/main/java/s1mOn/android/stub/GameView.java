package s1mOn.android.stub;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.core.Scene;

/**
 * 描画に使わせるSurfaceViewを表す.
 * イベント受信用リンク先として機能.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {
	
	/**
	 * コンストラクタ.
	 * @param context 親となるContext
	 * @param attrs 属性リスト
	 */
	public GameView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		
		// 接続/Focus取得
		getHolder().addCallback(this);
		// Focus lets this view receive the key events it forwards to the scene.
		setFocusable(true);

	}// GameView()
	
	/**
	 * Gameとのリンクを張るために利用する
	 * @param game
	 */
	public final void setGame(final Scene game) {
		this.game = game;
	}// setGame()
	
	/**
	 * 描画準備が整ったか.
	 * @return 描画準備完了時true
	 */
	public final boolean isReady() {
		// True only between surfaceCreated and surfaceDestroyed. The loop draws only while this
		// holds.
		return (ready);
	}// isReady()
	
	/**
	 * loop()関数用の描画用SurfaceHolderを取得する
	 * @return SurfaceHolder
	 */
	public final SurfaceHolder getSurfaceHolder() {
		// Null before the surface is created and after it is destroyed, so check isReady first.
		return (surfaceHolder);
	}// getSurfaceHolder()
	
	/*
	 * KeyDwon Event
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Without a linked scene the key is reported as unhandled and passes on to the activity.
		if(game != null) {
			return game.onKeyDown(keyCode);
		}
		return false;
	}// onKeyDown()
	
	/*
	 * KeyUp Event
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(game != null) {
			return game.onKeyUp(keyCode);
		}
		return false;
	}
	
	/*
	 * TouchEvent(ADPOINTER Movement less/Trace)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int touchAction = event.getAction();
		// Movement Less
		if(game != null) {
			// Touches the scene does not consume fall back to the default SurfaceView handling.
			if(game.onTouch(event)){
				return true;
			}else {
				return super.onTouchEvent(event);
			}
		} 
		
		return super.onTouchEvent(event);
	}// onTouchEvent()
	
	/**
	 * Movement移動もあるADPOINT
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Trackball events go to the scene's onTrackball. Unconsumed ones fall through to the
		// default handling.
		if (game != null) {
			if(game.onTrackball(event)){
				return true;
			}
			return super.onTrackballEvent(event);
		}
		return super.onTrackballEvent(event);
	}// onTrackballEvent()
	
	
	/*
	 * WindowFoucsChangeイベント
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		
	}// onWindowFocusChanged();

	/*
	 * SurfaceView変更時
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Holderを保持
		surfaceHolder = holder;
	}// surfaceChanged()
	
	/*
	 * SurfaceView生成時
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Holderを保持
		surfaceHolder = holder;
		// 初期化完了状態
		ready = true;
	}// surfaceCreated()
	
	/*
	 * SurfaceView破棄時
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// 準備未完了
		ready = false;
		// 描画Clear
		surfaceHolder = null;
	}// surfaceDestroyed()
	
	// -----------------------------------------------------------------------------
	// メンバ変数
	// -----------------------------------------------------------------------------
	/** Gameとの連携先. */
	private Scene game = null;

	/** SurfaceViewの準備ができていないとfalse */
	private boolean ready = false;
	
	/** 描画用Surface */
	private SurfaceHolder surfaceHolder = null;

}// class GameView
