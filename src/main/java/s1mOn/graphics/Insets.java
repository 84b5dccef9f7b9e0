package s1mOn.graphics;

/**
 * Screen insets in pixels that menus keep clear of.
 */
public final class Insets {
	public int left;
	public int top;
	public int right;
	public int bottom;

	public Insets() {
	}
}
