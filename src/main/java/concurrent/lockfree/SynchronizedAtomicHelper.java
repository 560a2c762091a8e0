package concurrent.lockfree;

/** Atomic helper that uses synchronized blocks. */
public final class SynchronizedAtomicHelper extends H2.h_2 {

    /**
     * Each swap holds the Platform's own monitor, so it is atomic only against other code that
     * locks the same object. Comparison is by identity.
     */
    @Override
    public final boolean f(final Platform platform, final Listener expected) {
        final Listener EMPTY = Listener.EMPTY;
        synchronized (platform) {
            if (platform.listeners == expected) {
                platform.listeners = EMPTY;
                return true;
            }
            return false;
        }
    }

    @Override
    public final boolean g(final Platform platform, final Object expected, final Object update) {
        synchronized (platform) {
            if (platform.value == expected) {
                platform.value = update;
                return true;
            }
            return false;
        }
    }

    @Override
    public final boolean h(final Platform platform, final Waiter expected, final Waiter update) {
        synchronized (platform) {
            if (platform.waiters == expected) {
                platform.waiters = update;
                return true;
            }
            return false;
        }
    }

    @Override
    public final void t(final Waiter waiter, final Waiter newWaiter) {
        // A plain write is enough here because next and thread are volatile fields in Waiter.
        waiter.next = newWaiter;
    }

    @Override
    public final void u(final Waiter waiter, final Thread thread) {
        waiter.thread = thread;
    }
}
