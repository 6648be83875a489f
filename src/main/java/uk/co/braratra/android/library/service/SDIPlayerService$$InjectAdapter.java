package uk.co.braratra.android.library.service;

import android.content.SharedPreferences;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.meldavia.android.service.JSASingleThreadedService;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;

/**
 * Injection adapter for {@link SDIPlayerService}.
 */
public final class SDIPlayerService$$InjectAdapter extends Binding<SDIPlayerService> {

    private Binding<SharedPreferences> mSharedPreferences;
    private Binding<SDIRuntimeConfig> mRuntimeConfig;
    private Binding<VideoCastManager> mVideoCastManager;
    private Binding<JSASingleThreadedService> supertype;

    public SDIPlayerService$$InjectAdapter() {
        // The second key is the members-injection key, and false marks this binding as not a
        // singleton.
        super("uk.co.braratra.android.library.service.SDIPlayerService", "members/uk.co.braratra.android.library.service.SDIPlayerService", false, SDIPlayerService.class);
    }

    /**
     * Requests the bindings for the injected members of SDIPlayerService and
     * for its supertype.
     *
     * @param linker containing the binding dependencies
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        mSharedPreferences =
                (Binding<SharedPreferences>) linker
                        .requestBinding("@uk.co.braratra.android.library.dagger.InjectPrivateSharedPreferences()/android.content.SharedPreferences",
                                SDIPlayerService.class, getClass().getClassLoader());
        mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig",
                SDIPlayerService.class, getClass().getClassLoader());
        mVideoCastManager = (Binding<VideoCastManager>) linker.requestBinding("com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager",
                SDIPlayerService.class, getClass().getClassLoader());
        // The trailing false, true arguments request the supertype's members binding, so the
        // JSASingleThreadedService fields are injected as well.
        supertype = (Binding<JSASingleThreadedService>) linker.requestBinding("members/nz.co.meldavia.android.service.JSASingleThreadedService",
                SDIPlayerService.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Adds the dependencies of this type to {@code injectMembersBindings}.
     *
     * @param getBindings           bindings needed to obtain an instance; none are added.
     * @param injectMembersBindings bindings needed for members injection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only members-injection dependencies are listed, because get() builds the instance with a
        // no-argument constructor.
        injectMembersBindings.add(mSharedPreferences);
        injectMembersBindings.add(mRuntimeConfig);
        injectMembersBindings.add(mVideoCastManager);
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns a new instance of SDIPlayerService with its members injected.
     *
     * @return a fully configured instance.
     */
    @Override
    public SDIPlayerService get() {
        SDIPlayerService result = new SDIPlayerService();
        injectMembers(result);
        return result;
    }

    /**
     * Injects the annotated fields of the given instance and of its supertype.
     *
     * @param object instance to inject members on.
     */
    @Override
    public void injectMembers(SDIPlayerService object) {
        object.mSharedPreferences = mSharedPreferences.get();
        object.mRuntimeConfig = mRuntimeConfig.get();
        object.mVideoCastManager = mVideoCastManager.get();
        // The supertype is injected after this class's own fields, and all fields are filled
        // before any method of the object can use them.
        supertype.injectMembers(object);
    }
}
