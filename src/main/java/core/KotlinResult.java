package core;

import kotlin.Result.Failure;

/** Wraps an outcome that is either a value or a Failure. */
public final class KotlinResult {
    public final Object value;

    public KotlinResult(Object value) {
        this.value = value;
    }

    /** The Throwable of a Failure outcome, null for any other value. */
    public static Throwable exceptionOrNull(Object outcome) {
        if (outcome instanceof KotlinResult) {
            outcome = ((KotlinResult) outcome).value;
        }
        return outcome instanceof Failure ? ((Failure) outcome).exception : null;
    }
}
