/*
 * Holds four consecutive layout resource ids as fixed integer constants.
 */
package app.res.ids;

public final class LayoutIds {
    public static final int firstLayoutId = 2131558513;
    public static final int secondLayoutId = 2131558514;
    public static final int thirdLayoutId = 2131558515;
    public static final int fourthLayoutId = 2131558516;
}
