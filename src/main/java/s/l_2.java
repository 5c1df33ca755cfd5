/*
 * One-argument handler that every click action implements; ViewClickDelegate passes the clicked
 * view to b, and the result is ignored.
 */
package s;

public interface l_2 {
    Object b(Object p1);
}
