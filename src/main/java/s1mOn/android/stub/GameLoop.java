package s1mOn.android.stub;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import app.core.Scene;
import app.game.PlayPoker;

/**
 * GameLoop
 * 実際の実行はこのクラスのスレッドにより行われる.
 *
 */
final class GameLoop extends Thread {
	
	final GameActivity activity;
	
	/**
	 * Runs on the UI thread from onStart. It picks the scene, stores it in activity.game and links
	 * it to the view before start() is called, so run() begins with the scene already set.
	 */
	public GameLoop(final GameActivity parent, final GameActivity ids) {
		
		// member
		activity = parent;
		
		// key確認
		
		PlayPoker.createInstance();
		// Key確認
		final PlayPoker game = PlayPoker.getGame();
		// Scene
		activity.game = game;
		// GameView/Gameやセットアップと接続
		activity.gameView.setGame(activity.game);
		// Scene初期化
		game.attach(ids, activity.gameView, ids);
	}// GameLoop()
	
	/**
	 * スレッドの削除
	 */
	public final void destroy() {
		// Only clears the flag. The thread exits after its current sleep, up to one delay later.
		running = false;
	}// destroy()
	
	final public void run() {
		// 100 ms is the polling interval while the surface is not ready or the game is paused.
		long delay = 100;
		
		// Loop
		while(running) {
			delay = 100;
			// Read once a pass: onDestroy on the UI thread may clear them meanwhile.
			final GameView gameView = activity.gameView;
			final Scene scene = activity.game;
			
			// State可変時
			if((gameView != null) && (scene != null)) {
				// 初期化済 && 非停止時
				if(gameView.isReady() && !activity.paused) {
					// 更新
					scene.beginFrame();
					
					// 描画ここから
					Canvas canvas = null;
					final SurfaceHolder surfaceHolder = gameView.getSurfaceHolder();
					try {
						// If no canvas can be locked, the draw call throws. The exception is
						// printed and that frame is skipped.
						canvas = surfaceHolder.lockCanvas(null);
						// 同期
						synchronized (surfaceHolder) {
							canvas.drawRGB(0, 0, 128);
							canvas.save();
							scene.draw(canvas);
						}// sync()
					} 
					catch (final Exception ex) {
						ex.printStackTrace();
					}
					finally {
						// Only a canvas that was actually locked is posted back.
						if (canvas != null) {
							surfaceHolder.unlockCanvasAndPost(canvas);
						}
					}// try()
					
					// 次の更新待ち
					scene.endFrame();
					delay = scene.getFrameDelay();
					// The scene's frame delay is clamped to at least 5 ms, so a zero or negative
					// duration cannot make the loop spin. For example, 0 becomes 5.
					if (delay < 5){
						delay = 5;
					}
				}// if(ready)
			}// if(gameview)
			
			// Thread 寝かしつけ
			try {
				Thread.sleep(delay);
				Thread.yield();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}// while()
	}// run()
    
    // -----------------------------------------------------------------------------
    // メンバ変数
    // -----------------------------------------------------------------------------
	// Loop駆動判定フラグ
	private volatile boolean running = true;
	
}// public class GameLoop
