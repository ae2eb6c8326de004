/*
 * Holds a single fixed drawable resource id as an integer constant.
 */
package app.res.ids;

public final class DrawableIds {
    public static final int drawableId = 2131230883;
}
