package com.callazo.green.common.foundation.serialize;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the outcome of reading a signed logic (program) file: valid only when signatures were
 * found and no entry mismatched.
 */
public class LogicBuilderInputterInteraction implements SignedZipStreamInputterInteraction {
    private boolean signaturesFound = true;
    private final List<String> failedSignatures = new ArrayList<String>();

    public void noSignaturesFound() {
        signaturesFound = false;
    }

    public void signatureMismatch(String entryPath) {
        failedSignatures.add(entryPath);
    }

    public boolean isValid() {
        return signaturesFound && failedSignatures.isEmpty();
    }

    public List<String> getFailedSignatures() {
        return failedSignatures;
    }
}
