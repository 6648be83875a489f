/*
 * Runtime-kept qualifier; bindings marked with it stay distinct from same-typed bindings marked
 * InjectPrivateSharedPreferences.
 */
package uk.co.braratra.android.library.dagger;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

@Retention(RetentionPolicy.RUNTIME) @Qualifier @Documented
public @interface InjectPublicSharedPreferences
{
}
