package s1mOn.android.playpokerfree;

/**
 * View IDs. Their values must match the compiled resources.
 */
public final class R$id {
    public static final int game_surface = 2131099649;
    public static final int parent_frame = 2131099648;
}
