/*
 * Lets an activity report its affinity; SDIActivity treats null as none of its own.
 */
package uk.co.braratra.android.library.ui.core;

public interface SDIAffinityActivity {
    public SDIActivity.Affinity getAffinity();
}
