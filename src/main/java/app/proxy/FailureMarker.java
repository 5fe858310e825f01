package app.proxy;

/**
 * What Results.initFailure returns in place of a value: the exception a call threw.
 */
public final class FailureMarker {
    public final Throwable exception;

    public FailureMarker(Throwable exception) {
        this.exception = exception;
    }
}
