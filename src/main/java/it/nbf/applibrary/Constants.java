/*
 * Holds default values for the app, here the slide menu's duration.
 */
package it.nbf.applibrary;

public class Constants {

    public static class Defaults {
        /** Seconds the slide menu takes to slide in. */
        public static final Integer MENU_DURATION = 1;
    }
}
