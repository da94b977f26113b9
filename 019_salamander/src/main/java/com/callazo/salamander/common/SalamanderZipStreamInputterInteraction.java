package com.callazo.salamander.common;

import com.callazo.green.common.foundation.serialize.SignedZipStreamInputterInteraction;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects what is wrong with the signatures of a signed zip from a library; the zip is valid when
 * it is signed and every entry matches its signature.
 */
public class SalamanderZipStreamInputterInteraction implements SignedZipStreamInputterInteraction {
    private boolean signed = true;
    private final List<String> mismatches = new ArrayList<String>();

    public void noSignaturesFound() {
        signed = false;
    }

    public void signatureMismatch(String entryPath) {
        mismatches.add(entryPath);
    }

    public boolean isValid() {
        return signed && mismatches.isEmpty();
    }

    public List<String> getMismatches() {
        return mismatches;
    }
}
