package tasks;

/** A task handed to a Transformer; it carries nothing of its own. */
public final class DelayedTask {
}
