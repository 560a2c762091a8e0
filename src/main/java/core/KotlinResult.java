package core;

import kotlin.Result;

/** Wraps an outcome that is either a value or a Result.Failure. */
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
        return outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
    }
}
