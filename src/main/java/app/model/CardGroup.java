/*
 * Groups the transactions of one card under its number for a sectioned list.
 */
package app.model;

import java.util.ArrayList;

/**
 * The transactions of one card, shown under the card number.
 */
public class CardGroup {

    private String cardNumber;
    private ArrayList<CardTransaction> transactions;

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public ArrayList<CardTransaction> getTransactions() {
        return transactions;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setTransactions(ArrayList<CardTransaction> transactions) {
        this.transactions = transactions;
    }
}
