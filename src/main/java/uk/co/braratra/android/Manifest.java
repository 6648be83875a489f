/*
 * Exposes the app's custom permission name as a constant for code references.
 */
package uk.co.braratra.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "uk.co.braratra.android.permission.C2D_MESSAGE";
    }
}
