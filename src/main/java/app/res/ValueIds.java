/*
 * Holds one value resource identifier as a compile-time integer constant.
 */
package app.res;

public abstract class ValueIds {
    public static final int value= 2131165281;
}
