/*
 * Declares an empty generic interface typed by an identifier type and a value type.
 */
package nz.co.jallavia.android.observable;

public interface Loader<Id, T> {

}
