/*
 * Builds a base-13 rolling hash over characters in an int that wraps on overflow, skipping null
 * strings. Strings form one continuous character stream, so a then bc hashes the same as ab then
 * c.
 */
package com.callazo.green.builder.foundation;

import java.util.List;

@SuppressWarnings({"unused","WeakerAccess"})
class TouchViewDownloadSignatureBuilder {
    Integer downloadSignature = 0;
    public TouchViewDownloadSignatureBuilder generateSignature(List<String> strings) {
        for (String string : strings) {
            generateSignature(string);
        }
        return this;
    }
    public TouchViewDownloadSignatureBuilder generateSignature(String string) {
        if (string != null) {
            for(char character : string.toCharArray()) {
                // For ab: 97, then 97*13+98 = 1359.
                downloadSignature = downloadSignature * 13 + character;
            }
        }
        return this;
    }
    public String build() {
        // 1359 prints as 54f; negative values print with a leading minus sign.
        return Integer.toString(downloadSignature, 16);
    }
    public void reset() {
        downloadSignature = 0;
    }
}
