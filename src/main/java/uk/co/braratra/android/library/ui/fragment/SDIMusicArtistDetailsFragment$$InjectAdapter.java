package uk.co.braratra.android.library.ui.fragment;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.ui.core.SDIActionModeRecyclerCursorBaseFragment;

/**
 * A {@link dagger.internal.Binding Binding} which performs injections of available
 * {@link javax.inject.Inject @Inject} annotations in {@link SDIMusicArtistDetailsFragment}.
 */
public final class SDIMusicArtistDetailsFragment$$InjectAdapter extends Binding<SDIMusicArtistDetailsFragment>
{

	private Binding<Context> mContext;

	private Binding<SDIApplicationModel> mModel;

	private Binding<SDIDownloadQueue> mDownloadQueue;

	private Binding<SDIDbHelper> mDbHelper;

	private Binding<SDIRuntimeConfig> mRuntimeConfig;

	private Binding<SDIActionModeRecyclerCursorBaseFragment> supertype;


	/**
	 * Creates a new SDIMusicArtistDetailsFragment$$InjectAdapter instance.
	 */
	public SDIMusicArtistDetailsFragment$$InjectAdapter()
	{
		// Registers under the class key and the members/ key. The false flag marks the binding as
		// not a singleton, so get() always builds a new fragment.
		super("uk.co.braratra.android.library.ui.fragment.SDIMusicArtistDetailsFragment", "members/uk.co.braratra.android.library.ui.fragment.SDIMusicArtistDetailsFragment", false, SDIMusicArtistDetailsFragment.class);
	}


	/**
	 * {@inheritDoc}
	 *
	 * <p>Requests the bindings for the injected members from the linker.
	 *
	 * @param linker The linker that associates this binding with its dependencies.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(final Linker linker)
	{
		// Bindings.
		mContext = (Binding<Context>) linker.requestBinding("android.content.Context", SDIMusicArtistDetailsFragment.class, getClass().getClassLoader());
		mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIMusicArtistDetailsFragment.class, getClass().getClassLoader());
		mDownloadQueue = (Binding<SDIDownloadQueue>) linker.requestBinding("uk.co.braratra.android.library.download.SDIDownloadQueue", SDIMusicArtistDetailsFragment.class, getClass().getClassLoader());
		mDbHelper = (Binding<SDIDbHelper>) linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper", SDIMusicArtistDetailsFragment.class, getClass().getClassLoader());
		mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIMusicArtistDetailsFragment.class, getClass().getClassLoader());
		// The superclass members binding is requested with two extra flags. It injects the
		// superclass fields after this class's own fields.
		supertype = (Binding<SDIActionModeRecyclerCursorBaseFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIActionModeRecyclerCursorBaseFragment", SDIMusicArtistDetailsFragment.class, getClass().getClassLoader(), false, true);
	}


	/**
	 * {@inheritDoc}
	 *
	 * <p>Adds the member injection bindings to the given set.
	 *
	 * @param getBindings       Bindings needed by the provision; unused here.
	 * @param injectMembersSet  A set of injection members.
	 */
	@Override
	public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersSet)
	{
		// Only member-injection dependencies are reported. The provision set stays empty because
		// the fragment has a no-arg constructor.
		injectMembersSet.add(mContext);
		injectMembersSet.add(mModel);
		injectMembersSet.add(mDownloadQueue);
		injectMembersSet.add(mDbHelper);
		injectMembersSet.add(mRuntimeConfig);
		injectMembersSet.add(supertype);
	}


	/**
	 * {@inheritDoc}
	 *
	 * <p>Creates a new instance of {@link SDIMusicArtistDetailsFragment} and
	 * injects its members.
	 *
	 * @return A dependency injected instance.
	 */
	@Override
	public SDIMusicArtistDetailsFragment get()
	{
		final SDIMusicArtistDetailsFragment result = new SDIMusicArtistDetailsFragment();
		injectMembers(result);
		return result;
	}


	/**
	 * {@inheritDoc}
	 *
	 * <p>Injects the members of the supplied instance.
	 *
	 * @param object An instance of {@link SDIMusicArtistDetailsFragment}
	 */
	@Override
	public void injectMembers(final SDIMusicArtistDetailsFragment object)
	{
		// Fields are assigned directly, which requires them to be non-private in the same package.
		// Making any of them private stops this from compiling.
		object.mContext = mContext.get();
		object.mModel = mModel.get();
		object.mDownloadQueue = mDownloadQueue.get();
		object.mDbHelper = mDbHelper.get();
		object.mRuntimeConfig = mRuntimeConfig.get();
		// Superclass members are injected after this class's fields, so subclass fields are set
		// before base injection runs.
		supertype.injectMembers(object);
	}
}
