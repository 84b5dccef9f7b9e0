package s1mOn.ui.style;

/**
 * Style factories report loading progress to this interface.
 */
public interface ProgressListener {
	/** Just report that we're loading, and how far we're progressed. */
	void onProgress (StyleFactory source, int progress);
}
