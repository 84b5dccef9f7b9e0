/*
 * Runs an Android game as one shared instance: attach binds it to an Activity and view, sets up
 * resources and sound, and restores saved data through the subclass hooks. Each frame runs
 * beginFrame, then endFrame, which calls update, updates the banner and ages the key states.
 * Hardware keys, the menu and back buttons, and touch areas all write into one key-state table,
 * which games poll or consume. A state machine handles states 1000 to 1999 here for the splash,
 * save and exit screens, and forwards 2000 to 2999 to the listener; draw follows the same split.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import s1mOn.debug.ErrorHandler;
import s1mOn.debug.Log;
import s1mOn.graphics.Renderer;

public abstract class AppBase implements ErrorHandler, Scene, StateListener {
	/**
	 * Set by the constructor and cleared only in onDestroy, so a second AppBase cannot be built
	 * until the first is destroyed.
	 */
	private static boolean singletonLocked = false;
	private static AppBase instance = null;

	/**
	 * Incremented once per beginFrame; the static getFrameCount reads it through instance and so
	 * throws NullPointerException when no instance exists.
	 */
	private int frameCount = 0;
	/**
	 * Wall-clock time of the last beginFrame in milliseconds; -1 means no frame has begun yet, and
	 * beginFrame then uses a nominal interval instead.
	 */
	private long lastFrameTime = -1;
	private long elapsedTime = -1;
	/**
	 * Smoothed frames per second; -1 until the first beginFrame seeds it with targetFps, and used
	 * by setKeyCooldown to turn milliseconds into frames.
	 */
	private float fps = -1.0f;
	/**
	 * Drives both the frame delay and the first fps estimate; values of zero or below are forced
	 * to 1 before use.
	 */
	private int targetFps = 30;
	private boolean frozen = false;
	private boolean suspended = false;

	private Activity activity = null;
	private SurfaceView surfaceView = null;
	private Canvas canvas = null;
	private Renderer overlay = null;
	private Paint paint = new Paint();

	private SoundPlayer soundPlayer = null;
	private ResourceManager resourceManager = null;
	private int gravity = Gravity.CENTER;
	private float textSizeRatio = 0.06f;
	private int textColor = 0xFF8080FF;
	private s1mOn.app.scene.Scene banner = null;

	protected StateMachine sequencer = null;
	private StateListener listener = null;
	Drawable splashImage = null;
	/**
	 * Milliseconds left on the current splash or logo screen; onStateTick counts it down and
	 * advances the state once it falls below zero.
	 */
	long splashTimer = 0;

	/**
	 * When set, onDestroy opens this address, trying fallbackUrl if the first launch fails.
	 */
	protected String linkUrl = null;
	protected String fallbackUrl = null;

	/**
	 * Non-null while a save file is open for reading; openSaveInput refuses a second file until
	 * closeInput clears it.
	 */
	private FileInputStream inputStream = null;
	/**
	 * Non-null while a save file is open for writing; openSaveOutput refuses a second file until
	 * closeOutput clears it.
	 */
	private FileOutputStream outputStream = null;
	/**
	 * The header long read by openSaveInput from the start of a save file; openSaveOutput always
	 * writes 1 there.
	 */
	private long saveStamp;

	// Per-key state bits: 0x01 down, 0x02 long press, 0x08 released,
	// 0x10 pressed this frame, 0x20 touch key in use, 0x40 touch key
	// reserved, 0x80 cooldown when consumed.
	private int[] keyStates = new int[115];
	/**
	 * Frames since the last press, release or long press, counting from 1 and stopping at 100; 0
	 * means idle.
	 */
	private byte[] keyTimers = new byte[115];
	/**
	 * Frames left during which pressKey and releaseKey ignore the key; updateKeys decrements it
	 * once per frame.
	 */
	private int[] keyCooldowns = new int[115];
	private boolean touchDirty = false;
	/**
	 * Once set by enableAutoRepeat, updateKeys drops any key state older than 10 frames, so a held
	 * key stops reading as down until it is pressed again.
	 */
	private boolean repeatEnabled = false;
	/**
	 * The last key from 18 to 49 to be released, or 0; consumeLastKey reads and clears it.
	 */
	private int lastKey = 0;

	/**
	 * Registered TouchArea objects in registration order, created on the first addTouch; the order
	 * decides ties in onTouch and onTrackball.
	 */
	private ArrayList touches;

	private float scaleX = 3.0f;
	private float scaleY = 1.0f;

	/**
	 * Registers this object as the single instance and as the Log error handler; throws
	 * InstantiationException while another instance still holds the lock.
	 */
	public AppBase() throws InstantiationException {
		if (singletonLocked) {
			throw new InstantiationException(
					"AppBase Singleton has been used and is locked. Try Unlocking to reset.");
		} else {
			singletonLocked = true;
			AppBase.instance = this;
			Log.setHandler(this);
		}
	}

	/**
	 * Runs after the client and banner have read the keys, so 0x10 is seen for exactly one update:
	 * the timer goes from 1 to 2 here and the bit is cleared.
	 */
	private void updateKeys() {
		for (int i = 0; i < keyStates.length; i++) {
			if (keyCooldowns[i] > 0) {
				keyCooldowns[i]--;
			}
			// The cap at 100 keeps the byte timer from overflowing during long holds.
			if (keyTimers[i] > 0 && keyTimers[i] < 100) {
				keyTimers[i]++;
			}
			// With auto-repeat, a state older than 10 frames keeps only its cooldown mark (0x80)
			// and touch assignment (0x20).
			if (repeatEnabled && keyTimers[i] > 10) {
				this.resetKeyState(i);
			}
			if (keyTimers[i] > 1) {
				keyStates[i] &= ~0x10;
			}
		}
		this.touchDirty = false;
	}

	// Finds the first key not assigned to a touchbox.
	private int findUnusedKey() {
		// Keys 51 to 114 are reserved for touch areas that ask for an automatically assigned code.
		final int first_index = 51;
		final int last_index = 114;
		int target = first_index;
		int status_mask = (0x20 | 0x40);

		while (target <= last_index) {
			// A key is free when it is neither in use (0x20) nor reserved by an addTouch still in
			// progress (0x40); marking it 0x40 keeps later lookups in the same addTouch from
			// picking it again.
			if ((keyStates[target] & status_mask) == 0) {
				keyStates[target] |= 0x40;
				return target;
			} else {
				target++;
			}
		}

		// If failed to find:
		Log.error("AppBase.findUnusedKey: failed to find available key");
		// Returning 0 means no key; the caller's setter then decides whether to accept it.
		return 0;
	}

	// If TouchBox cannot be added, run this.
	private final boolean rejectTouch() {
		Log.error("AppBase.addTouch: failed");
		final int first_index = 51;
		final int last_index = 114;

		// Drops every pending reservation made by findUnusedKey, so a failed addTouch leaves no
		// key half-claimed; it always returns false so callers can return its result directly.
		for (int i = first_index; i <= last_index; i++) {
			keyStates[i] &= ~0x40;
		}
		return false;
	}

	/**
	 * Applies one touch event to the key the area reported: down presses it, up releases it and
	 * may add a long press, and move presses it again for repeat or mode 3 and 4 areas.
	 */
	private final void handleTouch(int key_code, MotionEvent event,
			TouchArea touch) {
		// Key 0 means the area reported no key, so there is nothing to change.
		if (key_code == 0) {
			return;
		}

		// While the parent is dragging, the touch only cancels the key's down state and produces
		// no presses.
		if (touch.touchParent == null || !touch.touchParent.isDragging()) {
			int action = event.getAction() & MotionEvent.ACTION_MASK;

			if (action == MotionEvent.ACTION_DOWN) {
				this.pressKey(key_code);
				if (soundPlayer != null && touch.hasFlag(0x80000001)) {
					soundPlayer.playIfEnabled(touch.getSoundId());
				}
			}

			if (action == MotionEvent.ACTION_UP) {
				this.releaseKey(key_code);
				// Release leaves bit 0x01 set, so a hold of over 1000 ms from down to up also
				// raises the long-press bit, unless the touch state is 2 or the key is cooling
				// down. Example: down at 0 ms and up at 1200 ms gives 1200 > 1000.
				if (touch.getTouchState() != 2) {
					boolean heldLongEnough = (event.getEventTime() - event
							.getDownTime()) > 1000;

					if ((keyStates[key_code] & 0x01) != 0 && heldLongEnough
							&& keyCooldowns[key_code] <= 0) {
						keyStates[key_code] |= 0x02;
						keyTimers[key_code] = 1;
						this.touchDirty = true;
					}
				}
				touch.resetTouchState();
				if (soundPlayer != null && touch.hasFlag(0x80000002)) {
					soundPlayer.playIfEnabled(touch.getSoundId());
				}
			}

			// Move events press again only when the area's repeat code is this key or its mode is
			// 3 or 4; otherwise sliding inside the area adds no press.
			if (action == MotionEvent.ACTION_MOVE) {
				if (touch.getRepeatValue() == key_code
						|| touch.getMode() == 3
						|| touch.getMode() == 4) {
					this.pressKey(key_code);
					if (soundPlayer != null && touch.hasFlag(0x80000004)) {
						soundPlayer.playIfEnabled(touch.getSoundId());
					}
				}
			}

		} else {
			// Turn off any touch states in this TouchEvent
			keyStates[key_code] &= ~0x01;
			keyTimers[key_code] = 0;
			if (key_code == lastKey) {
				lastKey = 0;
			}
		}
	}

	/**
	 * Writes a marker, version 0, and the client's int and string arrays as counted, indexed keys,
	 * then commits at once; attach reads the same key names back, so the two must stay in step.
	 */
	private final void saveState(SharedPreferences.Editor e) {
		e.putBoolean("prfexsts", true);
		e.putInt("vrsn", 0);
		int len, i;

		final int[] storeInts = this.getClientInts();
		// A null array is stored as count 0, which attach treats as nothing to restore.
		if (storeInts == null) {
			e.putInt("clientnum_int", 0);
		} else {
			len = storeInts.length;
			e.putInt("clientnum_int", len);
			for (i = 0; i < len; i++) {
				e.putInt("clti_" + i, storeInts[i]);
			}
		}
		final String[] storeStrings = this.getClientStrings();
		if (storeStrings == null) {
			e.putInt("clientnum_str", 0);
		} else {
			len = storeStrings.length;
			e.putInt("clientnum_str", len);
			for (i = 0; i < len; i++) {
				e.putString("clts_" + i, storeStrings[i]);
			}
		}

		e.commit();
	}

	protected abstract void restoreClientInts(int[] data);

	protected abstract void restoreClientStrings(String[] data);

	/**
	 * Fits an image inside width by height with its aspect ratio kept, in fixed point where 1024
	 * is 1.0: the smaller axis ratio wins, is capped at 1.5, rounded down to steps of 1/8 and
	 * centered. Example: 200x100 into 480x320 gives 2457 and 3276, capped to 1536, so 300x150
	 * placed at left 90, top 85.
	 */
	private static void fitDrawable(Drawable img, int width, int height) {
		final int sample_size = 1024;
		final int sample_size_half = sample_size / 2;
		final int md = 128;
		final int height_in = img.getIntrinsicHeight();
		final int width_in = img.getIntrinsicWidth();
		// Drawables with no intrinsic size keep their old bounds, which also avoids dividing by
		// zero.
		if (height_in == 0 || width_in == 0) {
			return;
		}
		int scaleH = (width * sample_size) / width_in;
		final int scaleV = (height * sample_size) / height_in;
		if (scaleH > scaleV) {
			scaleH = scaleV;
		}
		if (scaleH > sample_size + sample_size_half) {
			scaleH = sample_size + sample_size_half;
		}
		scaleH = ((scaleH / md) * md);
		final int height_out = (height_in * scaleH) >> 10;
		final int width_out = (width_in * scaleH) >> 10;
		final int left = (width - width_out) / 2;
		final int top = (height - height_out) / 2;
		img.setBounds(left, top, left + width_out, top + height_out);
	}

	public static AppBase getInstance() {
		return instance;
	}

	public static int getFrameCount() {
		return instance.frameCount;
	}

	/**
	 * The d-pad maps to 1 to 4 and back to 5; every other hardware key becomes 0, so all unmapped
	 * keys share slot 0.
	 */
	private static int mapKeyCode(int source_code) {
		switch (source_code) {
		case (android.view.KeyEvent.KEYCODE_DPAD_UP):
			return 1;

		case (android.view.KeyEvent.KEYCODE_DPAD_DOWN):
			return 2;

		case (android.view.KeyEvent.KEYCODE_DPAD_LEFT):
			return 3;

		case (android.view.KeyEvent.KEYCODE_DPAD_RIGHT):
			return 4;

		case (android.view.KeyEvent.KEYCODE_BACK):
			return 5;

		default:
			return 0;
		}
	}

	/**
	 * States 1000 to 1999 belong to the built-in splash, save and exit sequence handled here; all
	 * others go to the listener.
	 */
	private static boolean isSystemEvent(int stateEvent) {
		return (stateEvent >= 1000 && stateEvent <= 1999);
	}

	/**
	 * Sets down and pressed-this-frame together and restarts the timer; the key is ignored
	 * entirely while its cooldown runs.
	 */
	private final void pressKey(int key_code) {
		if (keyCooldowns[key_code] <= 0) {
			keyStates[key_code] |= (0x01 | 0x10);
			keyTimers[key_code] = 1;
			this.touchDirty = true;
		}
	}

	/**
	 * Sets the released bit without clearing down, so a press and release in one frame are both
	 * visible to consumers.
	 */
	private final void releaseKey(int key_code) {
		if (keyCooldowns[key_code] <= 0) {
			keyStates[key_code] |= (0x08);
			keyTimers[key_code] = 1;
			this.touchDirty = true;
			if (key_code >= 18 && key_code <= 49) {
				lastKey = key_code;
			}
		}
	}

	/**
	 * Keys marked by markKeyCooldown get one unit of cooldown, about 400 ms, once consumed.
	 */
	private void flushKey(int key_code) {
		if ((keyStates[key_code] & 0x80) != 0) {
			setKeyCooldown(key_code, 1);
		}
	}

	/**
	 * Clears every bit, including the in-use mark 0x20, so removeTouch frees the slot for
	 * findUnusedKey; 0 and out-of-range codes are ignored.
	 */
	private void resetKey(int key_code) {
		if (key_code > 0 && key_code < keyStates.length) {
			keyStates[key_code] = 0;
			keyTimers[key_code] = 0;
		}
	}

	/**
	 * Accepts 0 (no key), 16 to 49, and codes from 51 up that no other area holds; 1 to 15 and 50
	 * are rejected. A code just reserved by findUnusedKey carries only 0x40, so it passes.
	 */
	private boolean isValidKey(int key_code) {
		if (key_code == 0) {
			return true;
		} else if (key_code >= keyStates.length || key_code < 0) {
			return false;
		} else {
			if (key_code >= 18 && key_code <= 49) {
				return true;
			}
			if (key_code >= 16 && key_code <= 17) {
				return true;
			}
			if (key_code < 51) {
				return false;
			} else if (key_code >= 51
					&& (keyStates[key_code] & 0x20) > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Turns a reservation into lasting use for touch keys; codes below 51 are never marked, so
	 * several areas may report the same one.
	 */
	private void lockKey(int key_code) {
		if (key_code == 0) {
			return;
		} else if (key_code == 50) {
			return;
		} else if (key_code >= 51) {
			keyStates[key_code] &= ~0x40;
			keyStates[key_code] |= 0x20;
		}
	}

	@Override
	public final void onMenuKey() {
		// Pressing and releasing in one call leaves both 0x01 and 0x08 set, so isKeyHeld reports
		// false while consumeKeyPress and consumeKeyRelease both succeed.
		this.pressKey(7);
		this.releaseKey(7);
	}

	public final void enableAutoRepeat() {
		this.repeatEnabled = true;
	}

	/**
	 * Returns the last released key as an offset from 18, so keys 18 to 49 give 0 to 31 and no key
	 * gives -18; the key's state is cut to its cooldown mark and, if marked, a cooldown starts.
	 */
	public final int consumeLastKey() {
		int i = lastKey;
		if (lastKey != 0) {
			keyStates[lastKey] &= 0x80;
			keyTimers[lastKey] = 0;
			this.flushKey(lastKey);
			lastKey = 0;
		}
		return i - 18;
	}

	/**
	 * Drops pressed, released and timer data but keeps cooldown marks and touch assignments, so
	 * registered areas stay valid.
	 */
	public final void clearAllKeys() {
		if (keyStates == null || keyTimers == null) {
			return;
		}
		for (int i = 0; i < keyStates.length; i++) {
			keyTimers[i] = 0;
			keyStates[i] &= (0x80 | 0x20);
		}
		this.touchDirty = false;
	}

	public final void resetTouches() {
		if (this.touches != null) {
			for (Object t : touches) {
				((TouchArea) t).resetTouchState();
			}
		}
	}

	/**
	 * Unlike clearAllKeys, this also wipes the 0x20 assignments of keys 51 to 114 so they can be
	 * handed out again.
	 */
	public final void clearTouches() {
		if (touches == null) {
			return;
		}
		if (touches.size() > 0) {
			Log.flush();
		}
		touches.clear();
		for (int i = 51; i <= 114; i++) {
			keyTimers[i] = 0;
			keyStates[i] = 0;
		}
	}

	public final float getScaleX() {
		return scaleX;
	}

	public final float getScaleY() {
		return scaleY;
	}

	public final ResourceManager getResourceManager() {
		return this.resourceManager;
	}

	public final SoundPlayer getSoundPlayer() {
		return this.soundPlayer;
	}


	/**
	 * Writes to the same private preferences file that attach reads.
	 */
	public final void saveSettings() {
		SharedPreferences settings = activity.getSharedPreferences("gameprefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();
		this.saveState(e);
	}

	protected abstract int[] getClientInts();

	protected abstract String[] getClientStrings();

	protected abstract void initDefaults();

	/**
	 * Opens a private file for binary writing and writes the long 1 as header; returns null if an
	 * output file is already open or opening fails.
	 */
	protected final DataOutputStream openSaveOutput(String fn) {
		DataOutputStream res = null;
		if (this.outputStream == null) {
			try {
				this.outputStream = this.activity.openFileOutput(fn,
						Context.MODE_PRIVATE);
				res = new DataOutputStream(this.outputStream);
				res.writeLong(1L);
			} catch (Exception fe) {
			}
		} else {
			Log.error("AppBase.getSaveStore: failed to open file for save");
		}
		return res;
	}

	/**
	 * Reads the header into saveStamp before returning the stream; on any failure the stream is
	 * closed and null is returned.
	 */
	protected final DataInputStream openSaveInput(String fn) {
		DataInputStream res = null;
		if (this.inputStream == null) {
			try {
				this.inputStream = this.activity.openFileInput(fn);
				res = new DataInputStream(this.inputStream);
				this.saveStamp = res.readLong();
			} catch (Exception fe) {
				res = null;
				this.closeInput();
			}
		} else {
			Log.error("AppBase.getSaveStore: only one file at a time!");
		}
		return res;
	}

	/**
	 * Clearing the field is what lets the next openSaveOutput proceed.
	 */
	protected final void closeOutput() {
		if (this.outputStream != null) {
			try {
				this.outputStream.close();
				this.outputStream = null;
				System.gc();
				return;
			} catch (Exception fe) {
			}
		}
		Log.shutdown();
	}

	protected final void closeInput() {
		if (this.inputStream != null) {
			try {
				this.inputStream.close();
				this.inputStream = null;
				System.gc();
				return;
			} catch (Exception fe) {
			}
		}
		Log.shutdown();
	}

	public final s1mOn.app.scene.Scene getBanner() {
		return this.banner;
	}

	public final boolean hasBanner() {
		return this.banner == null ? false : true;
	}

	public final ResourceValue getImage(String name) {
		return this.resourceManager.loadDrawable(name);
	}

	@Override
	public final void handle() {
		System.out.println("Quit");
	}

	/**
	 * Converts f units of 400 ms into frames at the current fps, with a floor of 2 frames; f of
	 * zero or below counts as 1. Example: at 30 fps a frame is 33.3 ms, so f = 1 gives 12 frames.
	 */
	public final void setKeyCooldown(int keyCode, int f) {
		if (this.keyCooldowns == null || keyCode < 0
				|| keyCode >= keyCooldowns.length)
			return;
		final int val = (int) ((f <= 0 ? 1 : f) * 400L / (1000f / fps));
		this.keyCooldowns[keyCode] = (val >= 2 ? val : 2);
	}

	@Override
	public final void onStateTick(int stateCode, long deltaTime) {
		if (isSystemEvent(stateCode)) {
			switch (stateCode) {
			case 1001:
			case 1002:
			case 1998:
				// Splash and logo states count down by the real frame delta and move to the next
				// state once time runs out; 1998 leads to 1999, which closes the activity.
				splashTimer = splashTimer - deltaTime;
				if (splashTimer < 0) {
					this.sequencer.setState(stateCode + 1);
				}
				break;
			case 1999: {
				this.activity.finish();
				break;
			}
			}
		} else if (this.listener != null) {
			this.listener.onStateTick(stateCode, deltaTime);
		}
	}

	public abstract void update(long msecs);

	/**
	 * Must run before the first endFrame, which throws without an activity. Saved data reaches the
	 * subclass hooks first; a missing save or another version then triggers initDefaults and a
	 * fresh save.
	 */
	public final void attach(Activity a, SurfaceView v, ResourceIds rids) {

		this.resourceManager = new ResourceManager(a, rids);
		this.activity = a;
		this.surfaceView = v;
		try {
			this.soundPlayer = new SoundPlayer(this.activity,
					this.resourceManager.getIdLookup());
		} catch (Exception e) {
			// On failure soundPlayer stays null, which every use checks.
			e.printStackTrace();
		}
		this.clearAllKeys();
		SharedPreferences settings = activity.getSharedPreferences("gameprefs",
				Context.MODE_PRIVATE);

		boolean savedExists = settings.getBoolean("prfexsts", false);
		int version = settings.getInt("vrsn", 0);
		int[] loadedInts = null;
		int len = settings.getInt("clientnum_int", 0);
		if (len > 0) {
			loadedInts = new int[len];
			for (int i = 0; i < len; i++) {
				loadedInts[i] = settings.getInt("clti_" + i, 0);
			}
			this.restoreClientInts(loadedInts);
		}
		String[] loadedStrings = null;
		len = settings.getInt("clientnum_str", 0);
		if (len > 0) {
			loadedStrings = new String[len];
			for (int i = 0; i < len; i++) {
				loadedStrings[i] = settings.getString("clts_" + i, "");
			}
			this.restoreClientStrings(loadedStrings);
		}
		// With no save, the restore hooks were never called, so initDefaults provides the client
		// data that is then saved.
		if (!savedExists || version != 0) {
			SharedPreferences.Editor ed = settings.edit();
			this.initDefaults();
			this.saveState(ed);
		}
	}

	@Override
	public final void draw(Canvas c) {

		canvas = c;
		if (overlay != null && canvas != null) {
			this.overlay.draw(canvas);
		}
		canvas.drawColor(Color.WHITE);
		// Client states and a missing sequencer go to onDraw; system states draw the built-in
		// screens.
		if (sequencer == null || !isSystemEvent(sequencer.getState())) {
			onDraw();
		} else {
			switch (sequencer.getState()) {
			case 1001: {
				canvas.drawColor(0xFFC9BCFF);
				AppBase.fitDrawable(splashImage, canvas.getWidth(),
						canvas.getHeight());
				splashImage.draw(canvas);
				break;
			}
			case 1002:
			case 1998:
			case 1999: {
				canvas.drawColor(0xFFC9BCFF);
				// Text starts at 8% of the height and shrinks only if it would exceed 90% of the
				// width. Example: on 800 by 480, vsize is 38.4 and hsize 720; text measuring 900
				// gives hr 0.8, so vsize becomes 30.72.
				float vFactor = 0.08f;
				float hFactor = 0.9f;
				float vsize = canvas.getHeight() * vFactor;
				float hsize = canvas.getWidth() * hFactor;

				Paint p = new Paint();
				p.setTextSize(vsize);
				p.setStyle(Paint.Style.FILL_AND_STROKE);

				final String res = "Copyright \u00A9 Bluefield Studio 2013";
				float hRes = p.measureText(res);
				float hr = hsize / hRes;
				if (hr < 1.0f) {
					vsize = vsize * hr;
					p.setTextSize(vsize);
					hRes = hsize;
				}
				p.setColor(0xFF000040);
				// The image fits into the height left above two text lines plus 2 px; the text
				// baseline sits 1.5 text heights above the bottom, centered horizontally.
				if (splashImage != null) {
					AppBase.fitDrawable(splashImage, canvas.getWidth(),
							(int) (canvas.getHeight() - vsize * 2.0f - 2.0f));
					splashImage.draw(canvas);
				}
				canvas.drawText(res, ((canvas.getWidth() - hRes) * 0.5f),
						(canvas.getHeight() - 1.5f * vsize), p);
				break;
			}
			}
		}
	}

	public final void setOverlay(Renderer r) {
		overlay = r;
	}

	@Override
	public final void setBanner(s1mOn.app.scene.Scene s) {
		banner = s;
	}

	/**
	 * Builds a new state machine with the system range 1000 to 1999 and the client range 2000 to
	 * 2999, then enters 1000 to start the splash sequence.
	 */
	public final void setEventListener(StateListener sl) {
		sequencer = new StateMachine(this, true);
		sequencer.addRange(1000, 1999);
		sequencer.addRange(2000, 2999);
		sequencer.setState(1000);
		listener = sl;
	}

	@Override
	public final boolean onKeyDown(int key) {
		this.pressKey(AppBase.mapKeyCode(key));
		return true;
	}

	/**
	 * Asks each active area for a key. Areas with a negative unit act at once and do not compete;
	 * among the rest the highest unit wins, ties go to the smallest distanceSquared, and the
	 * winner is handled once after the loop. A result of -1 marks the event consumed without a
	 * key.
	 */
	@Override
	public final boolean onTouch(MotionEvent event) {
		if (this.touches != null) {
			int hitKey = 0;
			TouchArea hit = null;
			boolean grabbed = false;
			int nearest = Integer.MAX_VALUE;
			int bestUnit = -1;
			Iterator tIt = touches.iterator();
			while (tIt.hasNext()) {
				TouchArea t = (TouchArea) tIt.next();
				if (t.isActive()) {
					int key, distance;
					int unit = t.getUnit();
					// An area whose non-negative unit is below the best so far is not even asked,
					// so its handleTouch never sees this event.
					if (unit < bestUnit && unit >= 0) {
						continue;
					}
					key = t.handleTouch(event);
					if (key == -1) {
						grabbed = true;
					} else if (key != 0) {
						if (unit < 0) {

							this.handleTouch(key, event, t);
							grabbed = true;
						} else if (unit == bestUnit) {

							distance = t.distanceSquared(event);
							if (distance < nearest) {

								hit = t;
								nearest = distance;
								hitKey = key;
							}
						} else {

							// A higher unit replaces the current winner whatever its distance.
							// Example: a unit 1 hit at distance 4 loses to a later unit 2 hit at
							// distance 900.
							nearest = t.distanceSquared(event);
							hit = t;
							bestUnit = unit;
							hitKey = key;
						}
					}
				}
			}
			if (hit != null) {

				this.handleTouch(hitKey, event, hit);
				grabbed = true;
			}

			return grabbed;
		}
		return false;
	}

	/**
	 * Each code of 50 is replaced by a free key from 51 to 114, then all three codes are checked
	 * and locked. A duplicate area or any failed step returns false and frees pending
	 * reservations; on success the result comes from TouchArea.isAvailable.
	 */
	public final boolean addTouch(TouchArea t) {
		if (this.touches == null) {
			touches = new ArrayList(32);
		}
		if (touches.contains(t)) {
			return rejectTouch();
		}
		int pval = t.getPressValue();
		int hval = t.getHoldValue();
		int rpval = t.getRepeatValue();

		// Key code 50 asks for a free touch key to be assigned.
		if (pval == 50) {
			pval = findUnusedKey();
			if (!t.setPressValue(pval)) {
				return rejectTouch();
			}
		}
		if (hval == 50) {
			hval = findUnusedKey();
			if (!t.setHoldValue(hval)) {
				return rejectTouch();
			}
		}
		if (rpval == 50) {
			rpval = findUnusedKey();
			if (!t.setRepeatValue(rpval)) {
				return rejectTouch();
			}
		}

		if (!this.isValidKey(pval)) {
			return rejectTouch();
		} else if (!this.isValidKey(hval)) {
			return rejectTouch();
		} else if (!this.isValidKey(rpval)) {
			return rejectTouch();
		} else {
			// Locking happens only after all three checks pass, so a rejected area never marks
			// keys as in use.
			touches.add(t);
			this.lockKey(pval);
			this.lockKey(hval);
			this.lockKey(rpval);
			t.resetTouchState();
		}
		return TouchArea.isAvailable();
	}

	@Override
	public final void onStateChanged(int oldState, int newState) {
		if (isSystemEvent(oldState)) {
			switch (oldState) {
			// Leaving a splash state drops its image for collection; leaving 1998 saves settings
			// before the exit state closes the activity.
			case 1001: {
				this.splashImage = null;
				System.gc();
				break;
			}
			case 1002: {
				this.splashImage = null;
				System.gc();
				break;
			}
			case 1998: {
				this.saveSettings();
				break;
			}
			}
		} else if (this.listener != null) {
			this.listener.onStateChanged(oldState, newState);
		}
	}

	public final ResourceValue loadFontValue(String resourceAlias) {
		return this.resourceManager.loadFont(resourceAlias);
	}

	/**
	 * Auto-assigned codes from 51 to 114 are set back to 50, so adding the area again picks a free
	 * key, and resetKey frees the slots. An area that is not registered is left alone.
	 */
	public final void removeTouch(TouchArea t) {
		if (this.touches.remove(t)) {
			int first_index = 51;
			int last_index = 114;
			int pval = t.getPressValue();
			int hval = t.getHoldValue();
			int rpval = t.getRepeatValue();
			if (pval >= first_index && pval <= last_index) {
				t.setPressValue(50);
			}
			if (hval >= first_index && hval <= last_index) {
				t.setHoldValue(50);
			}
			if (rpval >= first_index && rpval <= last_index) {
				t.setRepeatValue(50);
			}
			this.resetKey(pval);
			this.resetKey(hval);
			this.resetKey(rpval);
			t.resetTouchState();
			TouchArea.ensureInit();
		}
	}

	@Override
	public final boolean onKeyUp(int key) {
		this.releaseKey(AppBase.mapKeyCode(key));
		return true;
	}

	/**
	 * Trackball motion has no hit test: it picks an active area with a nonzero hold code, moves it
	 * to the event position and presses that code. Later areas replace earlier ones unless their
	 * non-negative unit is below the best so far.
	 */
	@Override
	public final boolean onTrackball(MotionEvent event) {
		int bestUnit = -1;
		TouchArea hit = null;
		boolean grabbed = false;

		float x = event.getX();
		float y = event.getY();
		int holdCode = 0;

		if (this.touches == null) {
			return false;
		}
		Iterator tIt = this.touches.iterator();
		while (tIt.hasNext()) {
			TouchArea t = (TouchArea) tIt.next();
			if (t.isActive()) {
				int unit = t.getUnit();
				if (unit < bestUnit && unit >= 0) {
					continue;
				}
				int hval = t.getHoldValue();
				if (hval == 0) {
					continue;
				}
				holdCode = hval;
				bestUnit = unit;
				hit = t;
			}
		}
		if (holdCode != 0 && hit != null) {
			hit.setOffset(x, y);
			this.pressKey(holdCode);
			grabbed = true;
		}

		return grabbed;
	}

	/**
	 * Sequence: 1000 to 1001 (game splash, 4 s) to 1002 (logo, 3 s) to 1003 to 2000. A missing
	 * image skips its state. 1998 hides the banner and shows the logo, then moves to 1999.
	 */
	@Override
	public final void onStateEntered(int oldState, int newState) {
		if (isSystemEvent(newState)) {
			switch (newState) {
			case 1000: {
				this.sequencer.setState(newState + 1);
				return;
			}
			case 1001: {
				this.splashImage = this.resourceManager.getDrawable("gamesplash");
				if (this.splashImage != null) {
					splashTimer = 4000;
					return;
				}
				this.sequencer.setState(newState + 1);
				return;
			}
			case 1002:
				break;
			case 1003: {
				this.sequencer.setState(2000);
				return;
			}
			case 1998:
				if (hasBanner()) {
					banner.setVisible(false);
				}
				break;
			default:
				return;
			}
			// States 1002 and 1998 show the logo splash.
			this.splashImage = this.resourceManager.getDrawable("s1monlogo");
			if (this.splashImage != null) {
				splashTimer = 3000;
			} else {
				this.sequencer.setState(newState + 1);
			}
		} else if (this.listener != null) {
			this.listener.onStateEntered(oldState, newState);
			// Log.shutdown runs only if the listener left the machine in the client state just
			// entered.
			if (newState >= 2000 && newState <= 2999
					&& sequencer.getState() == newState) {
				Log.shutdown();
			}
		}
	}

	/**
	 * True only while down and not yet released; out-of-range codes return false.
	 */
	public final boolean isKeyHeld(int key) {
		return key >= 0
				&& key < keyStates.length
				&& ((this.keyStates[key] & 0x01) > 0)
				&& (this.keyStates[key] & 0x08) == 0;
	}

	public abstract void initGame();

	/**
	 * Reads and clears the down bit and timer in one step, so each press is reported once; a
	 * successful read starts a cooldown if the key was marked.
	 */
	public final boolean consumeKeyPress(int key_code) {
		boolean res = false;
		if (key_code >= 0 && key_code < keyStates.length) {
			res = ((this.keyStates[key_code] & 0x01) > 0);
			keyStates[key_code] &= ~0x01;
			keyTimers[key_code] = 0;
			if (res)
				this.flushKey(key_code);
		}
		return res;
	}

	public abstract void onDraw();

	/**
	 * Follows consumeKeyPress, but for the released bit 0x08.
	 */
	public final boolean consumeKeyRelease(int key_code) {
		boolean res = false;
		if (key_code >= 0 && key_code < keyStates.length) {
			res = ((this.keyStates[key_code] & 0x08) > 0);
			keyStates[key_code] &= ~0x08;
			keyTimers[key_code] = 0;
			if (res)
				this.flushKey(key_code);
		}
		return res;
	}

	/**
	 * Launches a view intent for the given URI; any exception, such as no activity able to handle
	 * it, makes it return false.
	 */
	public final boolean openLink(String msg) {
		try {
			final Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(msg));
			this.activity.startActivity(i);
			return true;
		} catch (Exception e) {
			Log.shutdown();
			return false;
		}
	}

	public abstract void onLeaveApp();

	/**
	 * The long-press bit is set only by touch areas in handleTouch, so hardware keys never report
	 * true here.
	 */
	public final boolean consumeLongPress(int key_code) {
		boolean res = false;
		if (key_code >= 0 && key_code < keyStates.length) {
			res = ((this.keyStates[key_code] & 0x02) > 0);
			keyStates[key_code] &= ~0x02;
			keyTimers[key_code] = 0;
			if (res)
				this.flushKey(key_code);
		}
		return res;
	}

	public abstract void playClickSound();

	/**
	 * The mark survives clearAllKeys, resetKeyState and consumeLastKey; it takes effect only when
	 * a consume method later succeeds.
	 */
	public final void markKeyCooldown(int code) {
		if (this.keyStates == null || this.keyCooldowns == null || code < 0
				|| code >= this.keyStates.length) {
			return;
		}
		this.keyStates[code] |= 0x80;
	}

	public abstract void playBackSound();

	/**
	 * Keeps only the cooldown mark and touch assignment, dropping down, long press, released and
	 * pressed bits.
	 */
	public final void resetKeyState(int code) {
		if (code < 0 || code >= keyStates.length) {
			return;
		}
		this.keyStates[code] &= (0x80 | 0x20);
		keyTimers[code] = 0;
	}

	public final int getFrameNumber() {
		return frameCount;
	}

	/**
	 * Rounds the smoothed fps to the nearest whole number.
	 */
	public final int getFps() {
		return (int) (fps + 0.5f);
	}

	public final void freeze() {
		frozen = true;
	}

	public final void suspend() {
		suspended = true;
	}

	public final Resources getResources() {
		return surfaceView.getResources();
	}

	public final int getScreenHeight() {
		return surfaceView.getHeight();
	}

	public final int getScreenWidth() {
		return surfaceView.getWidth();
	}

	public final float getDensity() {
		return surfaceView.getResources().getDisplayMetrics().density;
	}

	public final StateMachine getSequencer() {
		return sequencer;
	}

	@Override
	public final void endFrame() {
		// attach must have run before the first frame ends.
		if (activity == null) {
			throw new IllegalStateException("Parent Activity not set");
		}
		// Adds the time since the last beginFrame, so update and the banner see the full gap; keys
		// age only after both have read them.
		elapsedTime += System.currentTimeMillis() - lastFrameTime;

		update(elapsedTime);
		if (hasBanner()) {
			banner.update(elapsedTime);
		}
		this.updateKeys();
	}

	@Override
	public final void onFirstStart() {
		this.initGame();
	}

	@Override
	public final void onResume() {
		if (hasBanner()) {
			banner.reloadAd();
		}
	}

	@Override
	public final void onPause() {
		this.onLeaveApp();
	}

	@Override
	public final void onStop() {
		this.onLeaveApp();
	}

	/**
	 * The link, if any, is opened after the banner is disposed, and the singleton is released last
	 * so a new AppBase can be constructed.
	 */
	@Override
	public final void onDestroy() {
		if (this.banner != null) {
			this.banner.dispose();
			this.banner = null;
		}
		if (linkUrl != null) {
			if (!this.openLink(linkUrl) && fallbackUrl != null) {
				this.openLink(fallbackUrl);
			}
		}
		AppBase.instance = null;
		AppBase.singletonLocked = false;
	}

	@Override
	public final long getFrameDelay() {
		if (targetFps <= 0) {
			targetFps = 1;
		}
		// Aims slightly above targetFps by dividing by targetFps + 1. Example: at 30 fps the
		// budget is 1000 / 31 = 32 ms; 10 ms after the last beginFrame it returns 32 - 9 = 23, and
		// past 32 ms it returns 0.
		long delay = 1000 / (targetFps + 1);
		long accu = System.currentTimeMillis() - lastFrameTime;

		if (accu > delay) {
			return 0;
		} else {
			return delay - (accu - 1);
		}
	}

	@Override
	public final void beginFrame() {
		frameCount++;

		long now = System.currentTimeMillis();
		long accu = now - lastFrameTime;
		if (targetFps <= 0) {
			targetFps = 1;
		}
		// On the first frame there is no previous time, so 1000 / targetFps stands in; a zero
		// interval becomes 1 to avoid dividing by zero.
		if (lastFrameTime < 0) {
			accu = 1000 / targetFps;
		}
		if (accu == 0) {
			accu = 1;
		}
		if (fps < 0) {
			fps = targetFps;
		}
		// Smooths with weight 0.05 on the newest sample, where 1001 / accu is integer division.
		// Example: a 33 ms frame gives 30, so an fps of 30 stays at 30.
		fps = 0.95f * fps + 0.05f * (1001 / accu);
		lastFrameTime = now;
		// Holds only the last interval; endFrame adds the time since then.
		elapsedTime = accu;
	}

	/**
	 * Like onMenuKey, key 5 is pressed and released at once; onKeyDown maps the hardware back key
	 * to the same code.
	 */
	@Override
	public final void onBackPressed() {
		this.pressKey(5);
		this.releaseKey(5);
	}

	float lastDelta = 0;
	float accumulator = 0;
	long pauseStart = 0;

}
