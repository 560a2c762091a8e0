/*
 * Implements the AtomicHelper operations by locking the Platform instance, so the three
 * compare-and-set methods are atomic only toward code that synchronizes on that same object.
 * casListeners swaps the expected listeners for Listener.EMPTY rather than for a caller-supplied
 * value. putNext and putThread are plain assignments to the Waiter's volatile fields and take no
 * lock.
 */
package concurrent.lockfree;

/** Atomic helper that uses synchronized blocks. */
public final class SynchronizedAtomicHelper extends AtomicHelper {

    @Override
    public final boolean casListeners(final Platform platform, final Listener expected) {
        synchronized (platform) {
            // Uses ==, so a distinct but equal Listener does not match and the call returns false.
            if (platform.listeners == expected) {
                platform.listeners = Listener.EMPTY;
                return true;
            }
            return false;
        }
    }

    @Override
    public final boolean casValue(final Platform platform, final Object expected, final Object update) {
        synchronized (platform) {
            if (platform.value == expected) {
                platform.value = update;
                return true;
            }
            return false;
        }
    }

    @Override
    public final boolean casWaiters(final Platform platform, final Waiter expected, final Waiter update) {
        synchronized (platform) {
            if (platform.waiters == expected) {
                platform.waiters = update;
                return true;
            }
            return false;
        }
    }

    @Override
    public final void putNext(final Waiter waiter, final Waiter newWaiter) {
        // Needs no lock because next is volatile and only its own visibility matters here.
        waiter.next = newWaiter;
    }

    @Override
    public final void putThread(final Waiter waiter, final Thread thread) {
        waiter.thread = thread;
    }
}
