/*
 * A ticket event that reports failure and carries the thrown exception.
 */
package nz.co.meldavia.android.ticket;

public interface JSAErrorTicketEvent extends JSATicketEvent {

    public Throwable getException();

}
