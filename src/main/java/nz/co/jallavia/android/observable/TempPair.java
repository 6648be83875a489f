/*
 * Declares an empty, package-private, final generic class typed by an identifier and a value.
 */
package nz.co.jallavia.android.observable;

final class TempPair<Id, T>  {

}
