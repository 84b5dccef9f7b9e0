/*
 * Mutable pair of float coordinates, both starting at 0.
 */
package s1mOn.graphics;

/**
 * 2次元ベクトル.
 */
public final class Vec2 {
	public float x = 0;
	public float y = 0;
}// Vec2
