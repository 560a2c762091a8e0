/*
 * Holds an optional failure cause plus two shared instances, OPEN and CLOSED; the static block
 * creates them unless Platform.cacheDisabled is set, which leaves both null.
 */
package concurrent.lockfree;

public final class Closed {

    // ----- 哨兵缓存 -----
    public static Closed CLOSED;
    public static Closed OPEN;

    static {
        // 禁用哨兵缓存
        if (Platform.cacheDisabled) {
            OPEN = null;
            CLOSED = null;
            // 启用哨兵缓存
        } else {
            OPEN = new Closed(null, false);
            CLOSED = new Closed(null, true);
        }
    }


    public final Throwable cause;

    public Closed(Throwable cause, boolean closed) {
        this.cause = cause;
    }

}
