/*
 * Same-named subclass of the config package's SDIRuntimeConfigImpl that adds nothing.
 */
package uk.co.braratra.android.library;

public class SDIRuntimeConfigImpl extends uk.co.braratra.android.library.config.SDIRuntimeConfigImpl
{
}
