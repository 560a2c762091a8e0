package concurrent.lockfree;

/** The compare-and-swap operations on a Platform and its waiters, by whatever means a helper has. */
public abstract class AtomicHelper {

    /** Swaps the listeners from expected to Listener.EMPTY. */
    public abstract boolean casListeners(Platform platform, Listener expected);

    /** Swaps the value from expected to update. */
    public abstract boolean casValue(Platform platform, Object expected, Object update);

    /** Swaps the waiters from expected to update. */
    public abstract boolean casWaiters(Platform platform, Waiter expected, Waiter update);

    /** Sets a waiter's next. */
    public abstract void putNext(Waiter waiter, Waiter newWaiter);

    /** Sets a waiter's thread. */
    public abstract void putThread(Waiter waiter, Thread thread);
}
