/*
 * Declares the single callback through which the slide menu reports a tapped entry.
 */
package it.nbf.slidemenu.menu;

/**
 * Told which entry of the slide menu was chosen.
 */
public interface SlideMenuCallback {

    void onMenuAction(int listId, String altLink, String linkKey, String linkValue, String linkData, String linkIcon, String cssBkg, String htmlTitle, String htmlTitleColor, String htmlDescription, String htmlDescriptionColor, String linkId, String status);
}
