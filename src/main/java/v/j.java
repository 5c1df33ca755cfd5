/*
 * Abstract i_2 subclass carrying one static file-name suffix test.
 */
package v;

public abstract class j extends i_2 {
    /** True when {@code s} ends with ".apk", ignoring case. */
    public static boolean s(String s) {
        // A name under four characters gives a negative offset, so regionMatches returns false
        // instead of throwing.
        return s.regionMatches(true, s.length() - 4, ".apk", 0, 4);
    }
}
