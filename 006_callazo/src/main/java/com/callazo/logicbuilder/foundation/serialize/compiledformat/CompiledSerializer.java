package com.callazo.logicbuilder.foundation.serialize.compiledformat;

import com.callazo.green.common.foundation.languages.LanguageInfo;

/**
 * The serializer of the compiled format (what controllers load). So far it holds the rules for
 * file names the formats share: a name has no character a file system refuses, and no pound sign
 * unless the caller allows one.
 */
public class CompiledSerializer {
    private static final String ILLEGAL_CHARACTERS = "\\/:*?\"<>|";

    /**
     * @return why the file name is not allowed, or null when it is
     */
    public static String isFileNameLegalStatic(LanguageInfo languageInfo, String fileName, boolean allowPoundSigns) {
        if (fileName.trim().isEmpty())
            return languageInfo.getText("file-name-empty");
        for (char character : fileName.toCharArray()) {
            if (ILLEGAL_CHARACTERS.indexOf(character) >= 0 || character < ' ' || (character == '#' && !allowPoundSigns))
                return languageInfo.getText("file-name-illegal-character", String.valueOf(character));
        }
        return null;
    }

    /** @return the name with each character not allowed (pound signs among them) made '_'. */
    public static String correctIllegalFileNameStatic(String fileName) {
        StringBuilder corrected = new StringBuilder();
        for (char character : fileName.toCharArray()) {
            corrected.append(ILLEGAL_CHARACTERS.indexOf(character) >= 0 || character < ' ' || character == '#' ? '_' : character);
        }
        return corrected.toString();
    }
}
