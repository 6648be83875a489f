/*
 * Builds SDIShopPurchasePaypalFragment instances and fills their injected fields for the Dagger
 * runtime. attach must run first: it looks up bindings for the model, request queue and
 * serializer, plus the members binding of the base fragment. getDependencies reports all four as
 * members-injection dependencies. get creates a fragment and passes it to injectMembers, which
 * sets the three fields and then lets the base binding inject the inherited ones.
 */
package uk.co.braratra.android.library.ui.fragment;

import com.android.volley.RequestQueue;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;

/**
 * The dependency injection binding for SDIShopPurchasePaypalFragment.
 */
public final class SDIShopPurchasePaypalFragment$$InjectAdapter extends Binding<SDIShopPurchasePaypalFragment> {

    private Binding<SDIApplicationModel> mModel;
    private Binding<RequestQueue> mRequestQueue;
    private Binding<Serializer> mSerializer;

    /**
     * Members-only binding of the base fragment, so fields declared there are injected too.
     */
    private Binding<SDIBaseDaggerFragment> supertype;

    public SDIShopPurchasePaypalFragment$$InjectAdapter() {
        
        // The first key is the provide key, and the second, prefixed with "members/", is the
        // members-injection key; false marks the binding as not a singleton.
        super("uk.co.braratra.android.library.ui.fragment.SDIShopPurchasePaypalFragment", 
                "members/uk.co.braratra.android.library.ui.fragment.SDIShopPurchasePaypalFragment", 
                false, 
                SDIShopPurchasePaypalFragment.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(final Linker linker) {

        // Each lookup is keyed by the fully qualified type name, with this fragment class as the
        // requester.
        mModel = (Binding<SDIApplicationModel>)linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIShopPurchasePaypalFragment.class, getClass().getClassLoader());
        mRequestQueue = (Binding<RequestQueue>)linker.requestBinding("com.android.volley.RequestQueue", SDIShopPurchasePaypalFragment.class, getClass().getClassLoader());
        mSerializer = (Binding<Serializer>)linker.requestBinding("org.simpleframework.xml.Serializer", SDIShopPurchasePaypalFragment.class, getClass().getClassLoader());

        supertype = (Binding<SDIBaseDaggerFragment>)linker.requestBinding(
                "members/uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment", SDIShopPurchasePaypalFragment.class,
                getClass().getClassLoader(), false, true);
    }
    
    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {

        // Listed as members dependencies, not get dependencies, because they are set on fields
        // rather than passed to a constructor.
        injectMembersBindings.add(mModel);
        injectMembersBindings.add(mRequestQueue);
        injectMembersBindings.add(mSerializer);

        injectMembersBindings.add(supertype);
    }

    @Override
    public SDIShopPurchasePaypalFragment get() {

        SDIShopPurchasePaypalFragment result = new SDIShopPurchasePaypalFragment();
        
        // The no-arg constructor leaves the fragment IDLE; all injected fields are set before it
        // is returned.
        injectMembers(result);
        
        return result;
    }
    
    @Override
    public void injectMembers(final SDIShopPurchasePaypalFragment object) {

        // Each call fetches from the linked binding, so these are null-pointer failures if attach
        // has not run.
        object.mModel = mModel.get();
        object.mRequestQueue = mRequestQueue.get();
        object.mSerializer = mSerializer.get();

        // Superclass fields are injected after this class's own fields.
        supertype.injectMembers(object);
    }
}
