package com.callazo.logicbuilder.foundation.interfaces;

/**
 * Something with a reference name (the name compiled output and references use).
 */
public interface ReferenceNameable {

    String getReferenceName();

    void setReferenceName(String referenceName);
}
