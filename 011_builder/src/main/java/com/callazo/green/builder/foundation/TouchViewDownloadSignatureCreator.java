/*
 * Hashes sourceFile, then each gqlPaths entry, then each languageValues entry through one fresh
 * builder and returns the hex text; a null list throws, while null entries are skipped.
 */
package com.callazo.green.builder.foundation;

import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class TouchViewDownloadSignatureCreator {

    public String create(String sourceFile, List<String> gqlPaths, List<String> languageValues) {
            return new TouchViewDownloadSignatureBuilder()
                    .generateSignature(sourceFile)
                    .generateSignature(gqlPaths)
                    .generateSignature(languageValues)
                    .build();
    }
}
