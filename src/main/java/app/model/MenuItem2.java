/*
 * Describes a menu entry for two uses. The six-argument constructor builds grid entries with an
 * id, display order and checked flag, while the three-argument constructor builds drawer groups
 * that may hold DrawerChildItem children. Fields a constructor does not set keep Java defaults, so
 * drawer groups have id 0 and order 0, and grid entries have hasChildren false. Every instance
 * gets its own empty children list, which only grows through addChild.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu entry shown on the home and balance grids and in the drawer. Checked means it is added
 * to the user's grid; active means it is the selected drawer group. Grid lists are saved with Gson.
 */
public class MenuItem2 {

    private int id;
    /**
     * iconRes and title are public, so they can be written directly as well as through setIcon and
     * setTitle.
     */
    public int iconRes;
    public String title;
    private int order;
    private boolean checked;
    private int menuIconRes;
    private boolean active;
    private boolean hasChildren;
    private ArrayList<DrawerChildItem> children = new ArrayList<DrawerChildItem>();

    public MenuItem2() {
    }

    public MenuItem2(int id, int iconRes, String title, int order, boolean checked, int menuIconRes) {
        this.id = id;
        this.iconRes = iconRes;
        this.title = title;
        this.order = order;
        this.checked = checked;
        this.menuIconRes = menuIconRes;
    }

    /**
     * A drawer group that expands into children.
     */
    public MenuItem2(String title, int menuIconRes, boolean hasChildren) {
        this.title = title;
        this.menuIconRes = menuIconRes;
        this.hasChildren = hasChildren;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIcon(int iconRes) {
        this.iconRes = iconRes;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getMenuIconRes() {
        return menuIconRes;
    }

    public void setMenuIconRes(int menuIconRes) {
        this.menuIconRes = menuIconRes;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean hasChildren() {
        return hasChildren;
    }

    /**
     * Returns the live list, so changes a caller makes to it show up in this item.
     */
    public List<DrawerChildItem> getChildren() {
        return children;
    }

    /**
     * Appends without checking for duplicates or for the hasChildren flag, which keeps the value
     * the constructor gave it.
     */
    public void addChild(DrawerChildItem child) {
        children.add(child);
    }
}
