/*
 * A handle for one tracked operation: it is identified by id, can be cancelled, and can match and
 * cast its own events.
 */
package nz.co.meldavia.android.ticket;

public interface JSATicket<T> {

    public long getId();

    public void cancel();

    public boolean belongsTo(JSATicketEvent event);

    public JSACompleteTicketEvent<T> toComplete(JSATicketEvent event); // throws if invalid

}
