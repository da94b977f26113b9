package com.callazo.green.common;

import java.io.File;

/**
 * Callbacks through which a SourceFileInflatorDeflator reports problems with a file and asks before
 * it overwrites one.
 */
public interface SourceFileInflatorDeflatorInteraction {
    void reportFileIsNotCorrectType(File sourceFile);

    void reportFileSignatureIsInvalid(File sourceFile);

    boolean shouldOverwriteFile(File outputFile);

    void reportUnknownError(Exception e);
}
