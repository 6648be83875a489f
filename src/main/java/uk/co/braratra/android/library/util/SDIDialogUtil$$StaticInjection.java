/*
 * Supplies the static SDIDataHub field of SDIDialogUtil. attach() asks the linker for the
 * SDIDataHub binding, and inject() then copies its instance into the static field.
 */
package uk.co.braratra.android.library.util;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import uk.co.braratra.android.library.datahub.SDIDataHub;

/**
 * This code is generated using dagger's apt plugin
 */
public final class SDIDialogUtil$$StaticInjection extends StaticInjection {
	private Binding<SDIDataHub> mDataHub;

	@Override
	public void attach(Linker linker) {
		mDataHub = (Binding<SDIDataHub>) linker.requestBinding("uk.co.braratra.android.library.datahub.SDIDataHub", SDIDialogUtil.class,
				getClass().getClassLoader());
	}

	@Override
	public void inject() {
		// Because this uses the binding resolved in attach(), attach() must run first.
		uk.co.braratra.android.library.util.SDIDialogUtil.mDataHub = mDataHub.get();
	}
}
