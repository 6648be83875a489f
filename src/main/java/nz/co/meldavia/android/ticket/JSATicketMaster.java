/*
 * Issues registration packs, each pairing a fresh ticket id with the caller that delivers that
 * ticket's events. register(canceler) then turns the pack into a ticket, and the canceler is used
 * when that ticket is cancelled.
 */
package nz.co.meldavia.android.ticket;

import java.util.List;

public interface JSATicketMaster extends JSATicketContainer {

    public interface Canceler {
        public void cancel();
    }

    public interface Registrant<T> extends Canceler {
        public JSATicket<T> register();
    }

    public interface RegistrationPack<T> {
        public long getTicketId();
        public JSATicketCaller<T> getTicketCaller();
        public JSATicket<T> register(Canceler canceler);
    }

    public <T> RegistrationPack<T> getRegistrationPack();

    public <T> RegistrationPack<T> getRegistrationPack(JSATicketCallbacks<? super T> callbacks);

    public <T> RegistrationPack<T> getRegistrationPack(List<JSATicketCallbacks<? super T>> observers);

}
