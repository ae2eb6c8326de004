package app.popup;

/**
 * One entry of an ActionPopup: an id and the text shown for it.
 */
public class ActionItem {
    private int actionId;
    private String title;

    public ActionItem(int actionId, String title) {
        this.actionId = actionId;
        this.title = title;
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }
}
