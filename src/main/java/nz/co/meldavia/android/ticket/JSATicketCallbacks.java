/*
 * A receiver of a ticket's lifecycle events, together with the Handler whose thread these
 * callbacks run on.
 */
package nz.co.meldavia.android.ticket;

import android.os.Handler;

public interface JSATicketCallbacks<T> {

    public Handler getCallbackHandler();

    public void onStart();

    public void onComplete(T result);

    public void onError(Throwable e);

    public void onCancel();

}
