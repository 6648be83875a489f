package nz.co.meldavia.android.ticket;

/**
 * Marks the event sent when a ticket's work starts.
 */
public interface JSAStartTicketEvent extends JSATicketEvent {

}
