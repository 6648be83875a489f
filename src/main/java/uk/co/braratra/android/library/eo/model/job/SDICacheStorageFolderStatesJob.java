/*
 * Background job that checks each storage folder recorded in the database and caches a snapshot of
 * its state in the application model. For every folder it creates the directory if it is absent,
 * then records mount, read and write status and free bytes in an immutable
 * SimpleStorageFolderState. After all folders are processed, the list is handed to the model and a
 * "storage_folder_states_cached" broadcast is sent, so listeners are told only once the model
 * holds the new list. The instance execute passes its injected portal and model to the static
 * execute, which can also be called directly with explicit dependencies; handleException logs and
 * returns a FAILURE_UNKNOWN result.
 */
package uk.co.braratra.android.library.eo.model.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.os.EnvironmentCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;
import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolder;
import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolderState;
import uk.co.braratra.android.library.util.SDIServerUtil;

public class SDICacheStorageFolderStatesJob extends JSABackgroundJob.SimpleBackgroundJob<SDICacheStorageFolderStatesJob.Result>
{
    @Inject
    SDIDatabaseStorageFolderPortal mStorageFolderPortal;

    @Inject
    SDIApplicationModel mApplicationModel;

    private final Context mContext;

    public SDICacheStorageFolderStatesJob(final Context context)
    {
        // Requests injection of the two @Inject fields that the instance execute passes on; the
        // companion InjectAdapter's injectMembers is what assigns them.
        JDHInjectUtil.inject(context, this);

        mContext = context;
    }

    @Override
    public Result execute(Context context, Bundle params, Handler handler) throws Exception
    {
        return execute(context, mStorageFolderPortal, mApplicationModel);
    }

    /**
     * Only the free-space lookup is guarded, so an exception anywhere else leaves this method
     * before the model is updated or the broadcast is sent.
     */
    public static Result execute(final Context context, final SDIDatabaseStorageFolderPortal storageFolderPortal, final SDIApplicationModel applicationModel) throws IOException
    {
        final List<SDIStorageFolderState<SDIStorageFolder>> storageFolderStates = new ArrayList<SDIStorageFolderState<SDIStorageFolder>>();

        for (final SDIDbeStorageFolder storageFolder : storageFolderPortal.getStorageFolders())
        {
            final File folder = new File(storageFolder.getPath());
            if (!folder.exists())
            {
                // The directory is created before the checks below so they can report on it; if
                // creation fails, exists() stays false and the unknown-state case below counts the
                // folder as not mounted.
                folder.mkdir();
            }

            final String storageState = EnvironmentCompat.getStorageState(folder);
            // && binds tighter than ||, so the folder counts as mounted if the state is
            // MEDIA_MOUNTED, or if the state is unknown and the folder exists. For example, an
            // unknown state with a present folder gives true, and an unknown state with no folder
            // gives false.
            final boolean isMounted = storageState.equals(Environment.MEDIA_MOUNTED) || storageState.equals(EnvironmentCompat.MEDIA_UNKNOWN) && folder.exists();
            final boolean isReadable = folder.canRead();
            final boolean isWritable = folder.canWrite();

            // -1 remains as the free size when the lookup throws, so the folder still gets an
            // entry and consumers see -1 instead of a real count.
            long freeSizeBytes = -1;
            try
            {
                freeSizeBytes = JSAFileUtil.getFreeByteCountOnFolderStorageVolume(folder);
            }
            catch(final Exception ex)
            {
                JSALogUtil.e("error retrieving free byte count: " + folder);
            }

            final SimpleStorageFolderState<SDIStorageFolder> storageFolderState = new SimpleStorageFolderState<SDIStorageFolder>(storageFolder, isMounted, isReadable, isWritable, freeSizeBytes);
            storageFolderStates.add(storageFolderState);
        }

        // The model receives the list only after the loop, so it never holds a partial set; an
        // empty portal result passes an empty list.
        applicationModel.setStorageFolderStates(storageFolderStates);
        JSABroadcastSender.sendBroadcast(context, "storage_folder_states_cached");

        return new Result(ResultCode.SUCCESS);
    }

    @Override
    public Result handleException(final Context context, final Bundle params, final Exception exception, final Handler handler)
    {
        JSAShowDebugToastRunnable.show(context, "error caching storage folders");
        JSALogUtil.e("error caching storage folders", exception);
        // The exception is logged and shown as a debug toast, then turned into a failure result
        // instead of being rethrown.
        return new Result(ResultCode.FAILURE_UNKNOWN);
    }

    public static class Result
    {
        private final int mResultCode;

        public Result(final int resultCode)
        {
            mResultCode = resultCode;
        }

        public int getResultCode()
        {
            return mResultCode;
        }

        public boolean isSuccess()
        {
            return ResultCode.isSuccess(mResultCode);
        }

        public boolean isFailure()
        {
            return ResultCode.isFailure(mResultCode);
        }
    }

    /**
     * Declares no members; SUCCESS, FAILURE_UNKNOWN and the isSuccess/isFailure checks used by
     * Result come from the superclass.
     */
    public static class ResultCode extends SDIServerUtil.GenericResultCode
    {

    }

    /**
     * Immutable snapshot taken at check time; its values do not follow later changes to the
     * folder.
     */
    private static final class SimpleStorageFolderState<T extends SDIStorageFolder> implements SDIStorageFolderState<T>
    {
        private static final long serialVersionUID = -4066255320312272725L;

        private final T mStorageFolder;
        private final boolean mMounted;
        private final boolean mReadable;
        private final boolean mWritable;
        private final long mFreeSizeBytes;

        private SimpleStorageFolderState(final T storageFolder, final boolean mounted, final boolean readable, final boolean writable, final long freeSizeBytes)
        {
            mStorageFolder = storageFolder;
            mMounted = mounted;
            mReadable = readable;
            mWritable = writable;
            mFreeSizeBytes = freeSizeBytes;
        }

        @Override
        public T getStorageFolder()
        {
            return mStorageFolder;
        }

        @Override
        public boolean isMounted()
        {
            return mMounted;
        }

        @Override
        public boolean isReadable()
        {
            return mReadable;
        }

        @Override
        public boolean isWritable()
        {
            return mWritable;
        }

        @Override
        public long getFreeSizeBytes()
        {
            return mFreeSizeBytes;
        }
    }

}
