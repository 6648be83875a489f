package nz.co.braranex.android.qualifiers;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/**
 * JDHDaggerHelper Specific Annotation to specify the application context is being injected.
 *
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Qualifier
public @interface InjectApplicationContext
{

}
