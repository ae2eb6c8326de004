/*
 * Holds one fixed style resource id as an integer constant.
 */
package app.res.styles;

public final class StyleIds {
    public static final int styleId = 2131886131;
}
