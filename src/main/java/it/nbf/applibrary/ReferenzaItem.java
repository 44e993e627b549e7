/*
 * Holds the five text values of a client list row, which are set once in the constructor and only
 * read afterwards.
 */
package it.nbf.applibrary;

/**
 * A row of ReferenceRowAdapter. listMode "S" is a client row; anything else is the refresh row.
 */
public class ReferenzaItem {

    private final String listMode;
    private final String description;
    /**
     * The phone number, email and status stay as given; nothing here checks or formats them.
     */
    private final String cell;
    private final String email;
    private final String status;

    public ReferenzaItem(String listMode, String description, String cell, String email, String status) {
        this.listMode = listMode;
        this.description = description;
        this.cell = cell;
        this.email = email;
        this.status = status;
    }

    public String getListMode() {
        return listMode;
    }

    public String getDescription() {
        return description;
    }

    public String getCell() {
        return cell;
    }

    public String getEmail() {
        return email;
    }

    public String getStatus() {
        return status;
    }
}
