package core;

import java.io.Serializable;

/** Stands in place of a value when computing it threw, so the error travels as data. */
public final class Failure implements Serializable {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
