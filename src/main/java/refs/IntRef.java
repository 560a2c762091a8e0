package refs;

/** A mutable int that lambdas and listeners can share. */
public final class IntRef {
    public int element;
}
