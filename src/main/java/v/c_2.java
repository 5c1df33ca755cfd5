/*
 * Empty abstract subclass of c.a_2 that adds no members of its own.
 */
package v;

public abstract class c_2 extends c.a_2 {}
