package com.callazo.opentools.publicapi.xml;

/**
 * The equipment options read from an imported XML file, as a parse file is fed them. The tree only
 * passes it through.
 */
public interface ImportXmlResult {
}
