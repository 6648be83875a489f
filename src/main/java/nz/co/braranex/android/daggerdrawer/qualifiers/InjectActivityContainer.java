/*
 * Runtime-retained javax.inject qualifier that selects the activity container Provider binding by
 * its key.
 */
package nz.co.braranex.android.daggerdrawer.qualifiers;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

@Documented
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface InjectActivityContainer {
}
