/*
 * Dagger members-injection binding for the track list adapter: attach asks the linker for bindings
 * of the application model, runtime config and device state, plus the members binding of the
 * superclass. getDependencies reports all four as members-injection dependencies, and
 * injectMembers assigns the three fields from their bindings and then lets the superclass binding
 * fill its own fields. attach must run before injectMembers, because the binding fields stay null
 * until the linker has supplied them.
 */
package uk.co.braratra.android.library.ui.helper;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.state.SDIDeviceState;

/**
 * {@link Binding} implementation used by Dagger to inject the members of {@link SDITrackListTrackAdapter}.
 */
public final class SDITrackListTrackAdapter$$InjectAdapter extends Binding<SDITrackListTrackAdapter>
{
    private Binding<SDIDeviceState> mDeviceState;
    private Binding<SDIApplicationModel> mModel;
    private Binding<SDIRuntimeConfig> mRuntimeConfig;
    private Binding<JSACustomArrayAdapter> supertype;

    public SDITrackListTrackAdapter$$InjectAdapter()
    {
        // The null first argument and the "members/" key make this a binding that only fills
        // fields of an existing instance; false marks it as not a singleton.
        super(null, "members/uk.co.braratra.android.library.ui.helper.SDITrackListTrackAdapter", false, SDITrackListTrackAdapter.class);
    }

    @Override
    public void attach(Linker linker)
    {
        mModel = (Binding<SDIApplicationModel>)linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDITrackListTrackAdapter.class, getClass().getClassLoader());
        mRuntimeConfig = (Binding<SDIRuntimeConfig>)linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDITrackListTrackAdapter.class, getClass().getClassLoader());
        mDeviceState = (Binding<SDIDeviceState>)linker.requestBinding("uk.co.braratra.android.library.state.SDIDeviceState", SDITrackListTrackAdapter.class, getClass().getClassLoader());
        // Unlike the three field requests, this one asks for the superclass members binding and
        // passes two extra flags.
        supertype = (Binding<JSACustomArrayAdapter>)linker.requestBinding("members/nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter", SDITrackListTrackAdapter.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(mModel);
        injectMembersBindings.add(mRuntimeConfig);
        injectMembersBindings.add(mDeviceState);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(SDITrackListTrackAdapter object)
    {
        object.mModel = mModel.get();
        object.mRuntimeConfig = mRuntimeConfig.get();
        object.mDeviceState = mDeviceState.get();
        // The superclass fields are filled after this class's own fields.
        supertype.injectMembers(object);
    }
}
