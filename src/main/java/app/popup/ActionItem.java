/*
 * Holds one popup entry's title, which is fixed when the item is built and read back through
 * getTitle.
 */
package app.popup;

/**
 * One entry of an ActionPopup: the text shown for it. The id the callers give is not kept; the
 * popup's listener tells the entries apart by their text.
 */
public class ActionItem {
    private String title;

    public ActionItem(int actionId, String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
