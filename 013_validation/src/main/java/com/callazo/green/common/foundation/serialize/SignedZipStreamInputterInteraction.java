package com.callazo.green.common.foundation.serialize;

/**
 * Told by a signed-zip reader how the signatures of the zip it read compare.
 */
public interface SignedZipStreamInputterInteraction {
    /**
     * The zip carries no signature at all.
     */
    void noSignaturesFound();

    /**
     * The named entry is not covered by the signature or does not match it.
     */
    void signatureMismatch(String entryPath);

    /**
     * True when signatures were found and every entry matched.
     */
    boolean isValid();
}
