package com.callazo.salamander.foundation.types;

/**
 * Builds the file name of an exported library: prefix, product name, product version, an optional
 * text and the library version (a yyyyMMdd date), joined by '-' (empty parts left out), with the
 * extension ".sal". The date comes last because SalFileUtility.getSalVersion reads it from there.
 */
public class SalFileNameAssembler {
    private final String prefix;
    private final String productName;
    private String productVersion = "";
    private String libraryVersion = "";
    private String appendedText = "";

    public SalFileNameAssembler(String prefix, String productName) {
        this.prefix = prefix;
        this.productName = productName;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public void setLibraryVersion(String libraryVersion) {
        this.libraryVersion = libraryVersion;
    }

    public void setAppendedText(String appendedText) {
        this.appendedText = appendedText;
    }

    public String getSalFileName() {
        StringBuilder name = new StringBuilder();
        for (String part : new String[] {prefix, productName, productVersion, appendedText, libraryVersion}) {
            if (part != null && part.trim().length() > 0) {
                if (name.length() > 0)
                    name.append('-');
                name.append(part.trim());
            }
        }
        return name.append(".sal").toString();
    }
}
