package concurrent.lockfree;

public final class Listener {
    /** Marks listeners that have been taken, so none are added after. */
    public static final Listener EMPTY = new Listener();
}
