/*
 * Looks up a registered ticket by its id.
 */
package nz.co.meldavia.android.ticket;

public interface JSATicketContainer {

    public <T> JSATicket<T> contains(long ticketId);

}
