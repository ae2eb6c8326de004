package app.model;

import java.io.Serializable;

/**
 * A row under an expandable drawer group: a how-to video's title and the video it plays.
 */
public class DrawerChildItem implements Serializable {

    private String title;
    private String videoId;
    private boolean childSelected;

    public DrawerChildItem(String title, String videoId) {
        this.title = title;
        this.videoId = videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getVideoId() {
        return videoId;
    }

    public boolean isChildSelected() {
        return childSelected;
    }

    public void setChildSelected(boolean childSelected) {
        this.childSelected = childSelected;
    }
}
