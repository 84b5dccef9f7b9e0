/*
 * Hosts the game's full-screen drawing view, passes back, menu and lifecycle events to the running
 * Scene, and resolves resource ids by name. The first onStart builds a GameLoop, whose constructor
 * creates the Scene, stores it in game and links it to gameView, so onCreate must have set
 * gameView first. The loop thread reads the shared fields paused, game and gameView on each pass.
 * Later starts only re-link the existing Scene to the view.
 */
package s1mOn.android.stub;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.FrameLayout;

import ads.admob.AdMobBanner;
import s1mOn.android.playpokerfree.R;
import app.core.ResourceIds;
import app.core.Scene;

/**
 * 実行部を担うActiviy.
 * SurfaceViewの保持やLifeCycleEventの伝達. Loop用スレッドの開始/停止などを行う.
 *
 */
public class GameActivity extends Activity implements ResourceIds {
	
	/** 広告用キー */
	private static String appKey;static {appKey = "YOUR_AD_PUBLISHER_ID";};
	
	// -----------------------------------------------------------------------------
	// メンバ関数
	// -----------------------------------------------------------------------------
	@Override
	public final int findDrawableId(final String name) {
		int resId = -1;
		try {
			// Reads the static int field with that name from the generated R.drawable class; an
			// unknown name or any reflection failure gives -1, e.g.
			// findDrawableId("no_such_image") returns -1.
			resId = (R.drawable.class.getField(name).getInt(null));
		} catch (final Exception e) {
			resId = -1;
		}
		return (resId);
	}// findDrawableId()
	
	@Override
	public final int findStringId(final String name) {
		int resId = -1;
		try {
			// Same reflective lookup as findDrawableId, but on R.string.
			resId = (R.string.class.getField(name).getInt(null));
		} catch (final Exception e) {
			resId = -1;
		}
		return (resId);
	}// findStringId()
	
	@Override
	public final int findSoundId(final String name) {
		int resId = -1;
		try {
			// Same reflective lookup, on R.raw, where sound resources live.
			resId = (R.raw.class.getField(name).getInt(null));
		} catch (final Exception e) {
			resId = -1;
		}
		return (resId);
	}// findSoundId()

	// -----------------------------------------------------------------------------
	// LifeCycle関数
	// -----------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		// super is not called, so Back never finishes the activity here. The scene decides what
		// happens through onBackPressed.
		if (game != null) {
			game.onBackPressed();
		}
	}// onBackPressed()
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 基本設定
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Volume keys adjust the music stream; this is set again on restart, resume and start.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// ViewをContentにする
		setContentView(R.layout.game_layout);
		// GameView
		gameView = (GameView) findViewById(R.id.game_surface);
	}// onCreate()
	
	@Override
	public void onDestroy() {
		// Setting paused first makes the loop skip its frame work; loop.destroy only clears its
		// running flag, so the thread ends after its current sleep.
		paused = true;
		loop.destroy();
		loop = null;
		// Scene Destroy
		game.onDestroy();
		game = null;
		gameView = null;
		
		super.onDestroy();
		System.gc();
		finish();
		System.exit(0);
	}// onDestroy()
	
	@Override
	public void onPause() {
		// GameLoop checks this flag each pass and only sleeps while it is true.
		paused = true;
		super.onPause();
		game.onPause();
	}// onPause()
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		if (game != null) {
			game.onMenuKey();
		}
		// Returning true lets the menu show; the Scene's onMenuKey runs each time the menu is
		// prepared.
		return (true);
	}// onPrepareOptionsMenu()
	
	@Override
	public void onRestart() {
		super.onRestart();
		paused = false;
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}// onRestart()
	
	@Override
	public void onResume() {
		super.onResume();
		game.onResume();
		paused = false;
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}// onResume()
	
	@Override
	public void onStart() {
		super.onStart();
		// loop is null only on this instance's first start; constructing GameLoop fills game, so
		// the onFirstStart and setBanner calls below have a Scene.
		if (loop == null) {
			// Thread
			loop = new GameLoop(this, this);
			loop.start();
			// AdMob 加工
			game.onFirstStart();
			final FrameLayout layout = (FrameLayout) findViewById(R.id.parent_frame);
			final float density = getResources().getDisplayMetrics().density;
			// Created on the UI thread, so the banner receives a handler bound to that thread's
			// looper.
			final Handler handler = new Handler();
			game.setBanner(new AdMobBanner(this, layout, handler, appKey,density));
		}
		else {
			gameView.setGame(game);
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}// onStart()
	
	@Override
	public void onStop() {
		paused = true;
		super.onStop();
		game.onStop();
	}// onStop()
	
	
	/** Loop駆動Thread */
	private GameLoop loop = null;
	
	/** SurfaceView */
	GameView gameView = null;
	
	/** ゲーム駆動判定フラグ */
	boolean paused = false;
	
	/** 駆動するGame */
	Scene game = null;
}// class GameActivity
