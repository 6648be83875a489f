/*
 * Supplies Dagger with a binding that builds SDIShopGenreArtistListFragment and fills its injected
 * fields. The linker must call attach first, which looks up bindings for the application model,
 * the analytics tracker and the base list fragment's members. getDependencies then reports all
 * three as member-injection dependencies so the linker resolves them. get creates a fragment and
 * hands it to injectMembers, which assigns both fields and then lets the base class binding inject
 * the inherited members.
 */
package uk.co.braratra.android.library.ui.fragment;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerListFragment;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

public final class SDIShopGenreArtistListFragment$$InjectAdapter 
    extends Binding<SDIShopGenreArtistListFragment> {
    
    private Binding<SDIApplicationModel> mModel;
    private Binding<SDIAnalyticsUtil.AnalyticsTracker> mAnalyticsTracker;
    private Binding<SDIBaseDaggerListFragment> supertype;

    public SDIShopGenreArtistListFragment$$InjectAdapter ()  {
        // The first key is used when the fragment itself is requested and the "members/" key when
        // only field injection is needed; false marks the binding as not a singleton.
        super("uk.co.braratra.android.library.ui.fragment.SDIShopGenreArtistListFragment", "members/uk.co.braratra.android.library.ui.fragment.SDIShopGenreArtistListFragment", false, SDIShopGenreArtistListFragment.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIShopGenreArtistListFragment.class, getClass().getClassLoader());
        mAnalyticsTracker = (Binding<SDIAnalyticsUtil.AnalyticsTracker>) linker.requestBinding("uk.co.braratra.android.library.util.SDIAnalyticsUtil$AnalyticsTracker", SDIShopGenreArtistListFragment.class, getClass().getClassLoader());
        // Requests the members-only key of the base class, so only its field injection is used and
        // no base instance is ever constructed.
        supertype = (Binding<SDIBaseDaggerListFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIBaseDaggerListFragment", SDIShopGenreArtistListFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mModel);
        injectMembersBindings.add(mAnalyticsTracker);
        injectMembersBindings.add(supertype);
    }

    @Override
    public SDIShopGenreArtistListFragment get() {
        SDIShopGenreArtistListFragment result = new SDIShopGenreArtistListFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SDIShopGenreArtistListFragment object) {
        // Both values come from bindings set in attach, so this must not run before the linker has
        // attached this binding.
        object.mModel = mModel.get();
        object.mAnalyticsTracker = mAnalyticsTracker.get();
        // The subclass fields are assigned first and the inherited members afterwards.
        supertype.injectMembers(object);
    }
}
