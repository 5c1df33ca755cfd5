/*
 * Keeps the UTF-8 charset in field a, resolved once when the class initializes, so later code can
 * read a instead of looking it up again.
 */
package v;

import java.nio.charset.Charset;

public abstract class a_2 {
    public static final Charset a;

    static {
        a = Charset.forName("UTF-8");
        // The other charsets are looked up but not kept.
        Charset.forName("UTF-16");
        Charset.forName("UTF-16BE");
        Charset.forName("UTF-16LE");
        Charset.forName("US-ASCII");
        Charset.forName("ISO-8859-1");
    }
}
