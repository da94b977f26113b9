package com.callazo.logicbuilder.foundation.serialize.nativeformat;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * A program file whose signatures do not match: it has been changed outside the program (or is
 * damaged) and is not opened. It collects the entries (or files) that failed.
 */
public class SignatureMismatchErrorHolder extends ErrorHolder {
    public static final String ERROR_ID = "native-signature-mismatch";

    private final List<String> invalidEntries = new ArrayList<String>();

    public SignatureMismatchErrorHolder() {
        super(ErrorLevel.FATAL);
    }

    public void addInvalidEntry(String entryPath) {
        invalidEntries.add(entryPath);
    }

    public List<String> getInvalidEntries() {
        return invalidEntries;
    }

    public String getErrorId() {
        return ERROR_ID;
    }

    public String getMessage(LanguageInfo languageInfo) {
        String text = languageInfo == null ? ERROR_ID : languageInfo.getText(ERROR_ID);
        if (ERROR_ID.equals(text))
            text = "The file has been changed outside the program or is damaged; its signature does not match";
        return text + ": " + String.join(", ", invalidEntries);
    }

    public String toString() {
        return getMessage(null);
    }
}
