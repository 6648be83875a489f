/*
 * Runtime configuration for this build, adding nothing to its parent except passing the Context
 * through.
 */
package uk.co.braratra.android.library;

import android.content.Context;

import uk.co.braratra.android.library.config.SDIRuntimeConfigImpl;

public class SDARuntimeConfig extends SDIRuntimeConfigImpl {

    public SDARuntimeConfig(final Context _context) {
        super(_context);
    }

}
