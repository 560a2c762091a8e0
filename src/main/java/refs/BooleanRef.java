package refs;

/** A mutable boolean that lambdas and listeners can share. */
public final class BooleanRef {
    public boolean element;
}
