package s1mOn.android.playpokerfree;

/**
 * Holds no attribute IDs. The class stays empty.
 */
public final class R$attr {
}
