/*
 * Implements Target and only nests the Type enum of five constants.
 */
package uk.co.welnevel.showcaseview.targets;

public class ActionViewTarget implements Target {

    public enum Type {
        SPINNER, HOME, TITLE, OVERFLOW, MEDIA_ROUTE_BUTTON
    }

}
