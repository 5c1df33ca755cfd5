/*
 * Empty abstract base of v.j.
 */
package v;

public abstract class i_2 {}
