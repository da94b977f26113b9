package com.callazo.green.core.pagebuilders;

/**
 * The page of a view file (a graphic, see ViewFileInfo), with whether the file's signatures
 * verify: a view altered after it was made is not signed correctly.
 */
public class CjvActionInfo extends ActionInfo {
    private final boolean signedCorrectly;

    public CjvActionInfo(String baseUrl, String uiType, boolean signedCorrectly) {
        super(null, null, null, null, baseUrl, false, uiType);
        this.signedCorrectly = signedCorrectly;
    }

    public boolean isSignedCorrectly() {
        return signedCorrectly;
    }
}
