/*
 * The single "no result" value that click handlers return.
 */
package l;

public final class f_2 {
    public static final f_2 a = new f_2();

    private f_2() {
    }
}
