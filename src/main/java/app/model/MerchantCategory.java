/*
 * Groups a category's id, name, logo, icon and merchant list for a grid tile, storing each value
 * as set with no checks.
 */
package app.model;

import java.util.ArrayList;

/**
 * A category of merchants, billers or promotions shown as a grid tile. Id -1 marks a hidden
 * placeholder.
 */
public class MerchantCategory {

    private int id;
    private String name;
    private boolean active;
    private String categoryLogo;
    private int iconResource;
    /**
     * Stays null until setMerchants is called, because neither constructor creates a list, so
     * readers must handle null.
     */
    private ArrayList<Merchant> merchants;

    public MerchantCategory() {
    }

    public MerchantCategory(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getCategoryLogo() {
        return categoryLogo;
    }

    public void setCategoryLogo(String categoryLogo) {
        this.categoryLogo = categoryLogo;
    }

    public void setIconResource(int iconResource) {
        this.iconResource = iconResource;
    }

    public ArrayList<Merchant> getMerchants() {
        return merchants;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show here.
     */
    public void setMerchants(ArrayList<Merchant> merchants) {
        this.merchants = merchants;
    }
}
