package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import java.io.Serializable;

import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * <p>
 * Wrapper class for parameterised {@link JSABackgroundJob} that will pass the given parameters to the implemented job.
 * <p>
 * The parameters are read from the {@link Bundle} supplied to the job, stored either as a {@link Parcelable} or a
 * {@link Serializable} (see the {@code buildBundle} methods). The {@link JSAJob} provides a {@link #assertParams(Object, String)}
 * to enforce that the supplied parameters are not null ({@code assertParams(null, null)} will throw a {@link IllegalStateException}).
 * If null parameters are acceptable, simply override the {@link #isParamsRequired()} method and return {@code false}.
 * </p>
 *
 * @see nz.co.meldavia.android.background.JSABackgroundJob
 */
public abstract class JSAJob<P, T> extends JSABackgroundJob.SimpleBackgroundJob<T> {

    /**
     * Two separate keys let one bundle carry either form; assertBundleParams reads the parcelable
     * key first.
     */
    private static final String PARCELABLE_PARAMS = "parcelable_params";
    private static final String SERIALIZABLE_PARAMS = "serializable_params";

    private final Context mContext;

    /**
     * Create a {@link JSAJob} with a {@link Context}
     *
     * @param context context available to the job through {@link #getContext()}
     */
    protected JSAJob(Context context) {
        mContext = context;
    }

    /**
     * Create a bundle for a {@link Parcelable} object
     *
     * @param parcelable parcelable obejct
     * @param <P>        type of the {@link Parcelable} object
     * @return {@link Bundle} containing the parcelable object with the {@link #PARCELABLE_PARAMS} key
     */
    public static <P extends Parcelable> Bundle buildBundle(P parcelable) {
        Bundle b = new Bundle();
        b.putParcelable(PARCELABLE_PARAMS, parcelable);
        return b;
    }

    /**
     * Create a bundle for a {@link Serializable} object
     *
     * @param serializable serializable object
     * @param <P>          type of the {@link Serializable} object
     * @return {@link Bundle} containing the serializable object with the {@link #SERIALIZABLE_PARAMS} key
     */
    public static <P extends Serializable> Bundle buildBundle(P serializable) {
        Bundle b = new Bundle();
        b.putSerializable(SERIALIZABLE_PARAMS, serializable);
        return b;
    }

    /**
     * Execute the parameterised job without a stoppable process.  This method will read the parameters from the bundle using the
     * {@link #assertBundleParams(android.os.Bundle)} method.
     *
     * @param c      context to use for execution
     * @param bundle bundle to use for execution
     * @param h      handler to be suppied with the obejcts result after execution
     * @return output from execution
     * @throws Exception exception during execution
     */
    @Override
    @Deprecated
    public final T execute(Context c, Bundle bundle, Handler h) throws Exception {
        // Passes a null stoppable process, so implementations of execute(P, JSAStoppableProcess)
        // must accept null.
        return execute(this.assertBundleParams(bundle), null);
    }

    /**
     * Handle an exception during execution. This will simply throw the given exception wrapped in a {@link RuntimeException}.
     *
     * @param c      context to use for recovery of exception
     * @param params parameters used for execution
     * @param e      exception that occured during execution
     * @param h      handler to be suppied with the obejcts result after execution
     * @return never returns normally
     */
    @Override
    @Deprecated
    public final T handleException(Context c, Bundle params, Exception e, Handler h) {
        // Errors are never turned into a result value; every failure surfaces as a
        // RuntimeException wrapping the cause.
        throw new RuntimeException(e);
    }

    @Override
    @Deprecated
    public final T execute(Context context, Bundle bundle, Handler handler, JSAStoppableProcess stoppableProcess) throws Exception {
        return this.execute(this.assertBundleParams(bundle), stoppableProcess);
    }

    /**
     * Execute the parameterised job.
     *
     * @param params           parameters to use for execution
     * @param stoppableProcess reference to stoppable process, may be null
     * @return output from execution
     * @throws Exception exception during execution
     */
    public abstract T execute(P params, JSAStoppableProcess stoppableProcess) throws Exception;

    /**
     * Handle an exception during execution. This will simply throw the given exception wrapped in a {@link RuntimeException}.
     *
     * @param context        context to use for recovery of exception
     * @param params         parameters used for execution
     * @param e              exception that occured during execution
     * @param handler        handler to be suppied with the obejcts result after execution
     * @param stoppableProcess reference to stoppable process
     * @return never returns normally
     */
    @Override
    @Deprecated
    public final T handleException(Context context, Bundle params, Exception e, Handler handler, JSAStoppableProcess stoppableProcess) {
        throw new RuntimeException(e);
    }

    /**
     * @return the context supplied in the constructor
     */
    protected Context getContext() {
        return mContext;
    }

    /**
     * Assert that business requirements for the input parameters are all met.
     *
     * @param params parameter to be checked for legitimacy
     * @throws IllegalStateException if the parameter is null, and cannot be or complies but does not
     *                               meet additional requirements
     */
    public void assertParams(P params) throws IllegalStateException {
        assertParams(params, null);
    }

    /**
     * Assert that business requirements for the input parameters are all met.
     *
     * @param params         parameter to be checked for legitimacy
     * @param formatString message to supply with the exception
     * @throws IllegalStateException if the parameter is null, and cannot be or complies but does not
     *                               meet additional requirements
     */
    public void assertParams(P params, String formatString) throws IllegalStateException {
        // Only null is rejected here; a non-null value always passes unless a subclass overrides
        // this.
        if (params == null && isParamsRequired()) {
            throw new IllegalStateException("The " + getClass() + " requires parameters for execution. " +
                    "Either supply the parameters to the job or update the {@link #isParamsRequired()} method in the job to reflect that no parameters are required. " +
                    (formatString == null ? "" : formatString));
        }
    }

    /**
     * Get parameters from bundle.
     *
     * @param bundle bundle containing parameters
     */
    private P assertBundleParams(Bundle bundle) {
        // Built before the null check, so a null bundle yields the text "null" in this message.
        final String notFoundString = "The given bundle: " + bundle + " did not contain the parameters";
        if (bundle == null && isParamsRequired()) {
            // Always throws because isParamsRequired() was just checked; the message used is
            // always "No bundle was provided".
            this.assertParams(null, (bundle == null ? "No bundle was provided" : notFoundString));
        }
        // Reached only when parameters are optional; a null bundle then gives null params.
        if (bundle == null) return null;
        Object params = null;
        if (bundle.containsKey(PARCELABLE_PARAMS)) {
            params = bundle.getParcelable(PARCELABLE_PARAMS);
        } else if (bundle.containsKey(SERIALIZABLE_PARAMS)) {
            params = bundle.getSerializable(SERIALIZABLE_PARAMS);
        }
        // Covers both a bundle with neither key and a key mapped to null.
        if (params == null && isParamsRequired()) {
            this.assertParams(null, notFoundString);
        }
        // Unchecked cast; a stored value of the wrong type fails later with ClassCastException
        // where P is used, not here.
        return (P) params;
    }

    /**
     * Determine if parameters are required. Default for this method is {@code true}.
     *
     * @return {@code true} if parameters are required, otherwise {@code false}
     */
    protected boolean isParamsRequired() {
        return true;
    }
}
