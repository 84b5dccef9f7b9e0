package s1mOn.android.playpokerfree;

/**
 * Layout resource ID. The value must match the compiled resources for inflation to work.
 */
public final class R$layout {
    public static final int game_layout = 2130903040;
}
