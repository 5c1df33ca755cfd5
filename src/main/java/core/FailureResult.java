/*
 * Stands in place of a result when the call that should have produced it threw.
 */
package core;

public final class FailureResult {
    public final Throwable exception;

    public FailureResult(Throwable exception) {
        this.exception = exception;
    }
}
