/*
 * Holds one layout resource identifier as a compile-time integer constant.
 */
package app.res;

public abstract class LayoutIds {

    public static final int layout= 2130969049;
}
