package com.callazo.logicbuilder.foundation.microblock;

/**
 * The signature check of an OCL microblock's text. The signature is the maker's: nothing in this
 * tree signs OCL, and there is neither a signature format nor a key to check one with, so no text
 * counts as validly signed (the check fails closed, like the licence checks).
 */
public final class OclSignature {

    private OclSignature() {
    }

    /**
     * @return false: no OCL text can be shown to be signed by the maker here.
     */
    public static boolean isValidlySignedOCL(String oclText) {
        return false;
    }
}
