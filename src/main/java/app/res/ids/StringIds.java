/*
 * Holds two consecutive string resource ids as fixed integer constants.
 */
package app.res.ids;

public final class StringIds {
    public static final int firstStringId = 2131952306;
    public static final int secondStringId = 2131952307;
}
