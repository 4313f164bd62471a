/*
 * Groups fixed int identifiers for two strings under constant names.
 */
package app.res2;

public abstract class StringIds {
    public static final int titleStringId = 2131427372;
    public static final int messageStringId = 2131427384;
}
