package nz.co.meldavia.android.ticket;

/**
 * Marks the event sent when a ticket's work is cancelled.
 */
public interface JSACancelTicketEvent extends JSATicketEvent {

}
