/*
 * Reads a result that may be a FailureResult.
 */
package core;

public final class Results {
    private Results() {
    }

    /** The exception behind a failed result, or null for any other value. */
    public static Throwable exceptionOrNull(Object result) {
        return result instanceof FailureResult ? ((FailureResult) result).exception : null;
    }
}
