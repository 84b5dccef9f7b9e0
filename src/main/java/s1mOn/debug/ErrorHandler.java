package s1mOn.debug;

/**
 * Callback that Log.checkFloat calls on an infinite or NaN value.
 */
public interface ErrorHandler {
	// -----------------------------------------------------------------------------
	// メンバ関数
	// -----------------------------------------------------------------------------
	/**
	 * Log.checkFloat()で不正な値を検出した際に呼び出される.
	 */
	public void handle();
}// public interface ErrorHandler
