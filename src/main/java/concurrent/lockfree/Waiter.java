package concurrent.lockfree;

public final class Waiter {
    public volatile Thread thread;
    public volatile Waiter next;

    public Waiter() {
        // Records the creating thread before the waiter can be shared.
        Platform.helper.putThread(this, Thread.currentThread());
    }

    // Creates a waiter without recording the current thread.
    public Waiter(int ignored) {}

    public static final Waiter SENTINEL = new Waiter(0);

}
