package uk.co.braratra.android.library.eo.server.xml;

/**
 * Marker interface for XML-mappable classes.
 *
 */
public interface SDIXmlMappable { }
