package nz.co.jallavia.android.sink;

import rx.Observable;

/**
 * A convenience class that allows a sink to be created from any observable. The sink
 * has default cache and unsubscription settings unless they are given.
 *
 */
public class JRXSimpleSink<V> extends JRXSink<Void, V> {

    private final Observable<V> mObservable;

    public JRXSimpleSink(Observable<V> observable) {
        mObservable = observable;
    }

    public JRXSimpleSink(Observable<V> observable, long cacheDurationMillis, long unsubscriptionBufferMillis) {
        super(cacheDurationMillis, unsubscriptionBufferMillis);
        mObservable = observable;
    }

    @Override
    protected final Observable<V> buildObservable(Void request) {
        // Returns the same observable for every build, so a rebuilt entry subscribes to that
        // observable again.
        return mObservable;
    }
}
