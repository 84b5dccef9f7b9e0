package s1mOn.android.playpokerfree;

public final class R {
}
