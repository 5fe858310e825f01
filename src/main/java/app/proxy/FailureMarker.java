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

/** kotlin.ResultKt.createFailure: the value a failed call gives, a FailureMarker holding its exception. */
final class Results {

    static Object initFailure(Throwable exception) {
        return new FailureMarker(exception);
    }
}
