package refs;

/** A mutable float that lambdas and listeners can share. */
public final class FloatRef {
    public float element;
}
