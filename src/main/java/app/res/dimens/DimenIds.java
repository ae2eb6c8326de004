/*
 * Holds two fixed dimension resource ids as integer constants.
 */
package app.res.dimens;

public final class DimenIds {
    public static final int firstDimenId = 2131165294;
    public static final int secondDimenId = 2131165295;
}
