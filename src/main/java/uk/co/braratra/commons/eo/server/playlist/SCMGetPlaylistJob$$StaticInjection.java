/*
 * Fills the job's static ObjectMapper, which the track deserializer reads: attach requests the
 * mapper binding from the linker, and inject, which must follow attach, assigns its value to the
 * static field.
 */
package uk.co.braratra.commons.eo.server.playlist;

import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SCMGetPlaylistJob$$StaticInjection extends StaticInjection {

    private Binding<ObjectMapper> sObjectMapper;

    public SCMGetPlaylistJob$$StaticInjection() {
    }

    @Override
    public void attach(final Linker linker) {
        sObjectMapper = (Binding<ObjectMapper>) linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", SCMGetPlaylistJob.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        SCMGetPlaylistJob.sObjectMapper = sObjectMapper.get();
    }

}
