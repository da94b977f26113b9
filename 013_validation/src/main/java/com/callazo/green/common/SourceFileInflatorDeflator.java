package com.callazo.green.common;

import java.io.File;

/**
 * Turns a builder source file into the bytes kept for download (deflate) and back into a file
 * (inflate), gives the file's download signature and can lock a file against user edits.
 */
public interface SourceFileInflatorDeflator {
    void initializeForInflate() throws CJException;

    void inflate(byte[] bytesToInflate, File outputFile, SourceFileInflatorDeflatorInteraction interaction) throws CJException;

    void shutdown();

    byte[] deflate(File fileToDeflate, SourceFileInflatorDeflatorInteraction interaction) throws CJException;

    String getDownloadSignature(File file) throws CJException;

    boolean lockFile(File file, SourceFileInflatorDeflatorInteraction interaction);
}
