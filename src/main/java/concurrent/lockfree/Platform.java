package concurrent.lockfree;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/** Holds the listeners, value and waiters that the atomic helper swaps. */
public final class Platform {
    public static final boolean cacheDisabled = Boolean.getBoolean("concurrent.lockfree.cacheDisabled");
    public static final AtomicHelper helper;

    static {
        AtomicHelper made;
        try {
            made = new ReflectionAtomicHelper(
                    AtomicReferenceFieldUpdater.newUpdater(Waiter.class, Thread.class, "thread"),
                    AtomicReferenceFieldUpdater.newUpdater(Waiter.class, Waiter.class, "next"),
                    AtomicReferenceFieldUpdater.newUpdater(Platform.class, Waiter.class, "waiters"),
                    AtomicReferenceFieldUpdater.newUpdater(Platform.class, Listener.class, "listeners"),
                    AtomicReferenceFieldUpdater.newUpdater(Platform.class, Object.class, "value"));
        } catch (Throwable unavailable) {
            // Field updaters can fail under some security managers or class shrinkers.
            made = new SynchronizedAtomicHelper();
        }
        helper = made;
    }

    public volatile Listener listeners;
    public volatile Object value;
    public volatile Waiter waiters;
}
