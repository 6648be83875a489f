/*
 * Declares a package-private class with no fields or methods.
 */
package uk.co.welnevel.showcaseview.targets;

class ReflectorFactory {

}
