package concurrent.lockfree;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Atomic helper backed by field updaters.
 */
public final class ReflectionAtomicHelper extends H2.h_2 {

    public final AtomicReferenceFieldUpdater<Platform, Object> valueUpdater;
    public final AtomicReferenceFieldUpdater<Platform, Waiter> tailUpdater;
    public final AtomicReferenceFieldUpdater<Platform, Listener> stateUpdater;
    public final AtomicReferenceFieldUpdater<Waiter, Waiter> nextUpdater;
    public final AtomicReferenceFieldUpdater<Waiter, Thread> threadUpdater;

    public ReflectionAtomicHelper(
            final AtomicReferenceFieldUpdater<Waiter, Thread> threadUpdater,
            final AtomicReferenceFieldUpdater<Waiter, Waiter> nextUpdater,
            final AtomicReferenceFieldUpdater<Platform, Waiter> tailUpdater,
            final AtomicReferenceFieldUpdater<Platform, Listener> stateUpdater,
            final AtomicReferenceFieldUpdater<Platform, Object> valueUpdater
    ) {
        this.threadUpdater = threadUpdater;
        this.nextUpdater = nextUpdater;
        this.tailUpdater = tailUpdater;
        this.stateUpdater = stateUpdater;
        this.valueUpdater = valueUpdater;
    }

    @Override
    public final boolean f(final Platform platform, final Listener listener) {
        do {
            // f swaps the listeners from expected to Listener.EMPTY. f, g and h mirror the
            // synchronized helper: stateUpdater works on the listeners, tailUpdater on the waiters
            // and valueUpdater on the value field.
            if (this.stateUpdater.compareAndSet(platform, listener, Listener.EMPTY)) {
                return true;
            }
        } while (this.stateUpdater.get(platform) == listener);

        return false;
    }

    @Override
    public final boolean g(final Platform platform, final Object expected, final Object update) {
        do {
            if (this.valueUpdater.compareAndSet(platform, expected, update)) {
                return true;
            }
        } while (this.valueUpdater.get(platform) == expected);

        return false;
    }

    @Override
    public final boolean h(final Platform platform, final Waiter expected, final Waiter update) {
        do {
            if (this.tailUpdater.compareAndSet(platform, expected, update)) {
                return true;
            }
        } while (this.tailUpdater.get(platform) == expected);

        return false;
    }

    @Override
    public final void t(final Waiter waiter, final Waiter newWaiter) {
        // lazySet is an ordered write without a full fence; other threads see it once a later
        // volatile write or CAS publishes it.
        this.nextUpdater.lazySet(waiter, newWaiter);
    }

    @Override
    public final void u(final Waiter waiter, final Thread thread) {
        this.threadUpdater.lazySet(waiter, thread);
    }
}
