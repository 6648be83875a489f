/*
 * Dagger static injection that fills SDIPlaylistTrackBipolarValues.sObjectMapper. attach must run
 * first and requests the ObjectMapper binding from the linker; inject then reads that binding and
 * writes the static field that encode and decode use.
 */
package uk.co.braratra.android.library.playlist;

import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SDIPlaylistTrackBipolarValues$$StaticInjection extends StaticInjection{
    private Binding<ObjectMapper> sObjectMapper;
    
    @Override
    public void attach(Linker linker) {
        sObjectMapper = (Binding<ObjectMapper>) linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", SDIPlaylistTrackBipolarValues.class, getClass().getClassLoader());
    }
    
    @Override
    public void inject() {
		SDIPlaylistTrackBipolarValues.sObjectMapper = sObjectMapper.get();
    }
}
