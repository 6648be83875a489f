/*
 * Dispatches lifecycle events. Each method also takes callbacks, possibly null, which the shown
 * implementations notify after the event has been delivered.
 */
package nz.co.meldavia.android.ticket;

public interface JSATicketCaller<T> {

    public void onStart(JSATicketCallbacks<? super T> onCalledCallbacks);

    public void onComplete(T result, JSATicketCallbacks<? super T> onCalledCallbacks);

    public void onError(Throwable error, JSATicketCallbacks<? super T> onCalledCallbacks);

    public void onCancel(JSATicketCallbacks<? super T> onCalledCallbacks);

}
