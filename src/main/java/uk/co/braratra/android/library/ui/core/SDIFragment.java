/*
 * Base Sherlock fragment whose setInitialSavedState swallows IllegalStateException from the
 * superclass, so state that cannot be applied is dropped instead of crashing.
 */
package uk.co.braratra.android.library.ui.core;

import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragment;

public class SDIFragment extends SherlockFragment {

    @Override
    public void setInitialSavedState(Fragment.SavedState inState) {
        try {
            super.setInitialSavedState(inState);
        } catch (IllegalStateException e) {
            // ignore
        }
    }
}
