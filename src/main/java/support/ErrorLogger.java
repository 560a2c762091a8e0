package support;

import core.Failure;
import java.util.Collections;
import java.util.List;
import ranges.IndexRange;

/** Small shared helpers: failures as values, ranges and comparisons. */
public final class ErrorLogger {

    private ErrorLogger() {
    }

    public static Failure createFailure(Throwable exception) {
        return new Failure(exception);
    }

    /** The indexes from start up to end, end excluded. */
    public static IndexRange range(int start, int end) {
        return new IndexRange(start, end - 1);
    }

    public static <T> List<T> singletonList(T element) {
        return Collections.singletonList(element);
    }

    public static boolean charEquals(char a, char b, boolean ignoreCase) {
        if (a == b) {
            return true;
        }
        return ignoreCase && Character.toLowerCase(a) == Character.toLowerCase(b);
    }

    public static int coerceIn(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }
}
