package telrinor.famlife.top;

/**
 * Holds no members.
 */
public final class MediaKeyDispatcherKt {
}
