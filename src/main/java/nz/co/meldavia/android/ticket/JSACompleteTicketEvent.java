/*
 * A ticket event that reports completion and carries the result of type T.
 */
package nz.co.meldavia.android.ticket;

public interface JSACompleteTicketEvent<T> extends JSATicketEvent {

    public T getResult();

}
