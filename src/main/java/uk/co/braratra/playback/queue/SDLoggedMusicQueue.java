/*
 * Adds logging to a music queue's release call and, through its superclass, to every queue-editing
 * call. Each future is returned unchanged, so callers see the wrapped queue's own results. The
 * constructor hands the same queue to the superclass and also keeps it here, because the
 * superclass keeps its reference private.
 */
package uk.co.braratra.playback.queue;

import uk.co.braratra.playback.SDMusicItem;
import uk.co.braratra.playback.SDMusicItemDataProvider;
import uk.co.braratra.playback.SDMusicQueue;
import uk.co.braratra.playback.SDMusicSource;
import uk.co.braratra.playback.future.SDFuture;
import uk.co.braratra.playback.logger.SDLogger;

public class SDLoggedMusicQueue<Source extends SDMusicSource<Item, Provider>, Item extends SDMusicItem<Provider>, Provider extends SDMusicItemDataProvider> extends SDLoggedMusicQueueRemote<Source, Item, Provider> implements SDMusicQueue<Source, Item, Provider> {

    private static final String TAG = "SDLoggedMusicQueue";

    private final SDLogger mLogger;
    private final SDMusicQueue<Source, Item, Provider> mQueue;

    public interface Dependencies {

        SDLogger getLogger();

    }

    /**
     * The caller's Dependencies is adapted to the superclass's Dependencies type by an anonymous
     * class that forwards getLogger, since the two interfaces are separate types with the same
     * method.
     */
    public SDLoggedMusicQueue(final Dependencies dependencies, SDMusicQueue<Source, Item, Provider> queue) {
        super(new SDLoggedMusicQueueRemote.Dependencies() {
            @Override
            public SDLogger getLogger() {
                return dependencies.getLogger();
            }
        }, queue);

        // getLogger is called again here, after the superclass constructor has already called it,
        // and this class logs release through what this second call returns.
        mLogger = dependencies.getLogger();
        mQueue = queue;

    }

    @Override
    public SDFuture<Void, SDMusicQueue.QueueModificationException> release() {
        mLogger.v(TAG, "release");

        SDFuture<Void, SDMusicQueue.QueueModificationException> future = mQueue.release();
        // The callback only logs: it reports cancellation first, then success, and otherwise logs
        // the failure at error level with its exception.
        future.onDone(new SDFuture.Callback<Void, SDMusicQueue.QueueModificationException>() {
            @Override
            public void onDone(SDFuture<? extends Void, ? extends SDMusicQueue.QueueModificationException> future) {
                if (future.isCancelled()) {
                    mLogger.v(TAG, "release cancelled");

                } else if (future.isSuccess()) {
                    mLogger.v(TAG, "release complete");

                } else {
                    mLogger.e(TAG, "error executing release", future.getException());

                }
            }
        });

        return future;
    }


}
