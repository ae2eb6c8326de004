/*
 * Pairs a tile type number with its title; both are fixed at construction and have no setters.
 */
package app.model;

/**
 * A tile of a transfer or settings grid: its type picks the icon and the screen it opens, -1 is a
 * hidden placeholder.
 */
public class TransferOption {

    private int type;
    private String title;

    public TransferOption(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }
}
