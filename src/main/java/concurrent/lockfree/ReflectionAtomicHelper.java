/*
 * Implements the AtomicHelper operations with field updaters supplied by the caller: one for each
 * of three Platform fields and two Waiter fields. Each cas method calls compareAndSet and, after a
 * failure, tries again only while the field still holds the expected reference. It therefore
 * returns false as soon as another thread has stored something else. putNext and putThread use
 * lazySet, an ordered write that other threads may see later than they would a volatile write.
 */
package concurrent.lockfree;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Atomic helper backed by field updaters.
 */
public final class ReflectionAtomicHelper extends AtomicHelper {

    public final AtomicReferenceFieldUpdater<Platform, Object> valueUpdater;
    public final AtomicReferenceFieldUpdater<Platform, Waiter> waitersUpdater;
    public final AtomicReferenceFieldUpdater<Platform, Listener> listenersUpdater;
    public final AtomicReferenceFieldUpdater<Waiter, Waiter> nextUpdater;
    public final AtomicReferenceFieldUpdater<Waiter, Thread> threadUpdater;

    /**
     * The parameter order (thread, next, waiters, listeners, value) differs from the field
     * declaration order, so callers must pass the updaters in exactly this sequence.
     */
    public ReflectionAtomicHelper(
            final AtomicReferenceFieldUpdater<Waiter, Thread> threadUpdater,
            final AtomicReferenceFieldUpdater<Waiter, Waiter> nextUpdater,
            final AtomicReferenceFieldUpdater<Platform, Waiter> waitersUpdater,
            final AtomicReferenceFieldUpdater<Platform, Listener> listenersUpdater,
            final AtomicReferenceFieldUpdater<Platform, Object> valueUpdater
    ) {
        this.threadUpdater = threadUpdater;
        this.nextUpdater = nextUpdater;
        this.waitersUpdater = waitersUpdater;
        this.listenersUpdater = listenersUpdater;
        this.valueUpdater = valueUpdater;
    }

    @Override
    public final boolean casListeners(final Platform platform, final Listener listener) {
        // The new value is always Listener.EMPTY; the argument is only the expected current value,
        // compared by reference.
        do {
            // Swaps the listeners from expected to Listener.EMPTY, as the synchronized helper does.
            if (this.listenersUpdater.compareAndSet(platform, listener, Listener.EMPTY)) {
                return true;
            }
        } while (this.listenersUpdater.get(platform) == listener);

        return false;
    }

    @Override
    public final boolean casValue(final Platform platform, final Object expected, final Object update) {
        do {
            if (this.valueUpdater.compareAndSet(platform, expected, update)) {
                return true;
            }
        } while (this.valueUpdater.get(platform) == expected);

        return false;
    }

    @Override
    public final boolean casWaiters(final Platform platform, final Waiter expected, final Waiter update) {
        do {
            if (this.waitersUpdater.compareAndSet(platform, expected, update)) {
                return true;
            }
        } while (this.waitersUpdater.get(platform) == expected);

        return false;
    }

    @Override
    public final void putNext(final Waiter waiter, final Waiter newWaiter) {
        // lazySet does not make the link visible to other threads at once; a later volatile write
        // or CAS on Platform is what publishes it.
        this.nextUpdater.lazySet(waiter, newWaiter);
    }

    @Override
    public final void putThread(final Waiter waiter, final Thread thread) {
        this.threadUpdater.lazySet(waiter, thread);
    }
}
