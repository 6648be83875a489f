/*
 * Supplies Dagger's members injection for the wishlist list activity. `attach` asks the linker for
 * the runtime config binding and for the base activity's members binding. `getDependencies`
 * reports both as members-injection dependencies. `get` and `injectMembers` set the config field
 * and then hand the inherited fields to the supertype binding, so `attach` must have run before
 * either is called.
 */
package uk.co.braratra.android.library.ui;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;

/**
 * Dagger injection shim class for {@link uk.co.braratra.android.library.ui.SDIMusicWishlistListActivity}.
 */
public final class SDIMusicWishlistListActivity$$InjectAdapter extends Binding<SDIMusicWishlistListActivity> {
    private Binding<SDIRuntimeConfig> mRuntimeConfig;
    private Binding<SDIBaseActivity> supertype;

    public SDIMusicWishlistListActivity$$InjectAdapter() {
        // The provide key is the plain class name and the members key carries the "members/"
        // prefix; false marks the binding as not a singleton.
        super(
                "uk.co.braratra.android.library.ui.SDIMusicWishlistListActivity",
                "members/uk.co.braratra.android.library.ui.SDIMusicWishlistListActivity", false, SDIMusicWishlistListActivity.class
        );
    }

    @Override
    public void attach(Linker linker) {
        mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding(
                "uk.co.braratra.android.library.config.SDIRuntimeConfig",
                SDIMusicWishlistListActivity.class,
                getClass().getClassLoader()
        );
        // Requests the base activity's members binding with the extra flags false and true, so
        // that a supertype with no injected fields still links.
        supertype = (Binding<SDIBaseActivity>) linker.requestBinding(
                "members/uk.co.braratra.android.library.ui.core.SDIBaseActivity",
                SDIMusicWishlistListActivity.class,
                getClass().getClassLoader(),
                false,
                true
        );
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both bindings are used only for members injection, so neither goes into the get-bindings
        // set.
        injectMembersBindings.add(mRuntimeConfig);
        injectMembersBindings.add(supertype);
    }

    @Override
    public SDIMusicWishlistListActivity get() {
        final SDIMusicWishlistListActivity object = new SDIMusicWishlistListActivity();
        injectMembers(object);
        return object;
    }

    @Override
    public void injectMembers(SDIMusicWishlistListActivity object) {
        // Sets the subclass's own field first, then lets the supertype binding fill the fields
        // declared on the base activity.
        object.mRuntimeConfig = mRuntimeConfig.get();
        supertype.injectMembers(object);
    }
}
