/*
 * Declares a class implementing Reflector, with no members of its own.
 */
package uk.co.welnevel.showcaseview.targets;

class ActionBarReflector implements Reflector {

}
