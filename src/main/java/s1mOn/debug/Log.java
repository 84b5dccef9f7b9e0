/*
 * Static error reporting: error and checkFloat count failures in errorCount and print a stack
 * trace to System.err. After a bad float, checkFloat calls the handler set by setHandler.
 * shutdown, flush and release do nothing.
 */
package s1mOn.debug;

public final class Log {
	/** エラーハンドラ */
	static ErrorHandler handler = null;
	
	/** エラー回数 */
	static int errorCount = 0;
	/** 警告回数 */
	static int warningCount = 0;
	
	// -----------------------------------------------------------------------------
	// メンバ関数
	// -----------------------------------------------------------------------------
	/**
	 * IO終了
	 */
	public static void shutdown() {
		
	}// shutdown()
	
	/**
	 * ログを回収する
	 */
	public static void flush() {
		
	}// flush()
	
	/**
	 * 値の健全性を確認する
	 * @param value チェック対象値
	 */
	public static void checkFloat(final float value) {
		boolean validate = (value != Float.POSITIVE_INFINITY);
		validate &= (value != Float.NEGATIVE_INFINITY);
		// NaN is caught by widening to Double. For example, 0f/0f fails this check while 1e38f
		// passes.
		validate &= !Double.valueOf(value).isNaN();
		
		if(!validate) {
			++errorCount;
			
			final String msg = "Bad Float Value";
			System.err.print("F: " + msg);
			// スタックトレースを吐き出す
			final Exception ex = new Exception(msg);
			ex.printStackTrace(System.err);
			
			// ERROR HANDLER呼び出し
			if(handler == null) {
				// With no handler set, the calling thread sleeps forever. Exceptions from sleep
				// are swallowed, so this loop never exits.
				while(true) {
					try {
					// 処理を停止させ続ける
					Thread.sleep(1000);
					} catch(final Exception e) {}
				}
			} else {
				handler.handle();
			}
		}
	}// checkFloat()
	
	/**
	 * エラーを収集する
	 * @param msg
	 */
	public static void error(final String msg) {
		++errorCount;
		System.err.print("E: " + msg);
		// スタックトレースを吐き出す
		final Exception ex = new Exception(msg);
		ex.printStackTrace(System.err);
	}// error()
	
	/**
	 * エラーハンドラを設定する.
	 * @param newHandler 新たなエラーハンドラ
	 */
	public static void setHandler(final ErrorHandler newHandler) {
		handler = newHandler;
	}
	
	/**
	 * 解放する(処理なし)
	 */
	public static void release() {
		
	}// release()
}// class Log
