package s1mOn.app.scene;

public interface Scene {
	/**
	 * AppBase.endFrame calls this with the last frame interval in milliseconds.
	 */
	void update(long msecs);
	int getWidth();
	void hideAfterSlide();
	int getX();
	int getBaseX();
	void dockAtBottom();
	void reloadAd();
	void stopSlide();
	void dispose();
	int getHeight();
	void setVisible(boolean visible);
	void slide(int from, int to);
	void scrollToY(int y);
	void slideTo(int x);
}
