package nz.co.meldavia.android.annotation;

/**
 * define objects used by annotations
 */
public final class R {
	private R() {
	}
}
