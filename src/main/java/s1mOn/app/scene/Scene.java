package s1mOn.app.scene;

public interface Scene {
	/**
	 * AppBase.onPause calls this with the last frame interval in milliseconds.
	 */
	void update(long msecs);
	int getScore();
	void getTimer();
	int getStage();
	int reset();
	void start();
	void pause();
	void stop();
	void dispose();
	int getState();
	void setActive(boolean v);
	void resize(int w, int h);
	void onKeyDown(int key);
	void onKeyUp(int key);
}
