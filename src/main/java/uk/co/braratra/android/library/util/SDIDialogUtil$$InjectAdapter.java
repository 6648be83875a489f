/*
 * A Dagger binding for SDIDialogUtil. Each get() builds a new instance with the no-argument
 * constructor and injects no fields into it.
 */
package uk.co.braratra.android.library.util;

import dagger.internal.Binding;

/**
 * This code is generated using dagger's apt plugin
 */
public final class SDIDialogUtil$$InjectAdapter extends Binding<SDIDialogUtil> {

	public SDIDialogUtil$$InjectAdapter() {
		super("uk.co.braratra.android.library.util.SDIDialogUtil", "members/uk.co.braratra.android.library.util.SDIDialogUtil", false,
				SDIDialogUtil.class);
	}

	@Override
	public SDIDialogUtil get() {
		uk.co.braratra.android.library.util.SDIDialogUtil result = new SDIDialogUtil();
		return result;
	}

}
