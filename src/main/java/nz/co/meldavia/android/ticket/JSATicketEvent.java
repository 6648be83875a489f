/*
 * A lifecycle event tied to a ticket id, with one flag for each kind: start, complete, error or
 * cancel.
 */
package nz.co.meldavia.android.ticket;

public interface JSATicketEvent {

    public long getTicketId();

    public boolean isStart();

    public boolean isComplete();

    public boolean isError();

    public boolean isCancel();

}
