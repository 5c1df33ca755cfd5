/*
 * Text helpers: t tells whether text is empty or only white space, w keeps at most the first n
 * characters, x strips white space from both ends.
 */
package v;

public final class b_2 {
    private b_2() {
    }

    public static boolean t(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static String w(String text, int count) {
        return text.length() <= count ? text : text.substring(0, count);
    }

    public static CharSequence x(CharSequence text) {
        return text.toString().strip();
    }
}
