/*
 * Declares an interface with no methods, only a nested ActionBarType enum.
 */
package uk.co.welnevel.showcaseview.targets;

interface Reflector {

    enum ActionBarType {
        STANDARD, APP_COMPAT, ACTIONBAR_SHERLOCK
    }
}
