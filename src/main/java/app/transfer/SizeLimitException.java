/*
 * Thrown by SelectionCache.prepare when the picked files add up to more than one transfer may
 * carry.
 */
package app.transfer;

public final class SizeLimitException extends Exception {
    public SizeLimitException(long bytes) {
        super("Selection of " + bytes + " bytes is over the limit");
    }
}
