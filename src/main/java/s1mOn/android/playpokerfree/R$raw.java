package s1mOn.android.playpokerfree;

/**
 * Raw resource IDs, consecutive in name order. The values must match the compiled resources.
 */
public final class R$raw {
    public static final int carddeal = 2130968576;
    public static final int cardmuck = 2130968577;
    public static final int chipgather = 2130968578;
    public static final int manychips = 2130968579;
    public static final int menuback = 2130968580;
    public static final int menuselect = 2130968581;
    public static final int onechip = 2130968582;
    public static final int shuffle = 2130968583;
    public static final int twochip = 2130968584;
    public static final int whoosh = 2130968585;
}
