/*
 * Fills the three public static fields of SDIDetermineCountryCodeJob from their Dagger bindings.
 * attach resolves each binding by its key, and inject then reads each binding's value and assigns
 * it to the class. inject must follow attach, and both must run before the job executes, since
 * execute calls methods on these fields and would otherwise meet null.
 */
package uk.co.braratra.android.library.eo.application.job;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 *
 * Auto generated injector
 */
public final class SDIDetermineCountryCodeJob$$StaticInjection extends StaticInjection {

    private Binding<SDIApplicationModel> sApplicationModel;
    private Binding<SCMServerUtil.OauthConsumer> sOauthConsumer;
    private Binding<Serializer> sSerializer;

    @Override
    public void attach(Linker linker) {
        sApplicationModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIDetermineCountryCodeJob.class, getClass().getClassLoader());
        sOauthConsumer = (Binding<SCMServerUtil.OauthConsumer>) linker.requestBinding("uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer", SDIDetermineCountryCodeJob.class, getClass().getClassLoader());
        sSerializer = (Binding<Serializer>) linker.requestBinding("org.simpleframework.xml.Serializer", SDIDetermineCountryCodeJob.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        // Each get() is resolved here and stored, so the job keeps these instances until inject
        // runs again.
        SDIDetermineCountryCodeJob.sApplicationModel = sApplicationModel.get();
        SDIDetermineCountryCodeJob.sOauthConsumer = sOauthConsumer.get();
        SDIDetermineCountryCodeJob.sSerializer = sSerializer.get();
    }
}
