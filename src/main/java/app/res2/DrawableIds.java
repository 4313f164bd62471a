/*
 * Groups fixed int identifiers for four icon drawables under constant names.
 */
package app.res2;

public abstract class DrawableIds {
    public static final int iconPrimary = 2130837540;
    public static final int iconSecondary = 2130837541;
    public static final int iconTertiary = 2130837542;
    public static final int iconQuaternary = 2130837543;
}
