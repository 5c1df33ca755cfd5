/*
 * Thin subclass of t.c_2 that passes all five constructor arguments through unchanged.
 */
package app.transfer;

public final class TaggedException extends EngineListener {
    public TaggedException(int i, Object obj, Class cls, String str, String str2) {
        super(i, obj, cls, str, str2);
    }
}
