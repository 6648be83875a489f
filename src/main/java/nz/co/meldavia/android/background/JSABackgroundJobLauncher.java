/*
 * Base for job launcher classes: it holds the context given at construction and exposes it to
 * subclasses through getContext.
 */
package nz.co.meldavia.android.background;

import android.content.Context;

/**
 * Base of the job launchers: classes that run or start the jobs of one area for a context.
 */
public class JSABackgroundJobLauncher {

    private final Context mContext;

    public JSABackgroundJobLauncher(Context context) {
        mContext = context;
    }

    protected Context getContext() {
        return mContext;
    }
}
