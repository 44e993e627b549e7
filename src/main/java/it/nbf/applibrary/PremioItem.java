/*
 * Holds the four text values of a prize list row, which are set once in the constructor and only
 * read afterwards.
 */
package it.nbf.applibrary;

/**
 * A row of PremiRowAdapter. listMode "S" is a prize row; anything else is the refresh row.
 */
public class PremioItem {

    private final String listMode;
    private final String description;
    /**
     * Points are kept as text, so no number parsing happens here.
     */
    private final String points;
    private final String showArrow;

    public PremioItem(String listMode, String description, String points, String showArrow) {
        this.listMode = listMode;
        this.description = description;
        this.points = points;
        this.showArrow = showArrow;
    }

    public String getListMode() {
        return listMode;
    }

    public String getDescription() {
        return description;
    }

    public String getPoints() {
        return points;
    }

    public String getShowArrow() {
        return showArrow;
    }
}
