package nz.co.braranex.android.qualifiers;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/**
 * JDHDaggerHelper Specific Annotation to specific that this parameter is an application db helper for injection.
 *
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Qualifier
public @interface InjectApplicationDbHelper
{

}
