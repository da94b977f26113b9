package com.callazo.green.builder.foundation.serialization;

import org.jdom.Namespace;

/**
 * The XML namespace of view source documents (source.cjv). Elements of a view document are in this
 * namespace as its default (unprefixed) namespace.
 */
public class CJVSerializerNamespace {
    public static final String XMLNS_URI = "urn:callazo:parts:view-source";

    private static final Namespace XMLNS = Namespace.getNamespace(XMLNS_URI);

    public static Namespace getXMLNS() {
        return XMLNS;
    }
}
