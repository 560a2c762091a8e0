package H2;

import concurrent.lockfree.Listener;
import concurrent.lockfree.Platform;
import concurrent.lockfree.Waiter;

/** The compare-and-swap operations on a Platform and its waiters, by whatever means a helper has. */
public abstract class h_2 {

    /** Swaps the listeners from expected to Listener.EMPTY. */
    public abstract boolean f(Platform platform, Listener expected);

    /** Swaps the value from expected to update. */
    public abstract boolean g(Platform platform, Object expected, Object update);

    /** Swaps the waiters from expected to update. */
    public abstract boolean h(Platform platform, Waiter expected, Waiter update);

    /** Sets a waiter's next. */
    public abstract void t(Waiter waiter, Waiter newWaiter);

    /** Sets a waiter's thread. */
    public abstract void u(Waiter waiter, Thread thread);
}
