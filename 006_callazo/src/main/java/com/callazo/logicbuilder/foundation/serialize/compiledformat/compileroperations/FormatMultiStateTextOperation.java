package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import com.callazo.logicbuilder.foundation.displayedfields.multistate.MultistateExtraInfo;

/**
 * Formats multistate text (one state per line) for the compiled output.
 */
public class FormatMultiStateTextOperation {

    /**
     * Returns the text of one state of a multistate text. Only the lines that carry the given
     * extra information are counted, and the index is 0-based among them. The marker is taken off
     * and the text trimmed.
     *
     * @param multistateText all states, one per line; may be null.
     * @param arrayIndex     which of the counted states.
     * @param extraInfo      the extra information the counted lines carry.
     * @return the state's text, or null when there is no such state or its text is blank.
     */
    public static String getArrayTextValue(String multistateText, int arrayIndex, MultistateExtraInfo extraInfo) {
        if (multistateText == null || arrayIndex < 0) {
            return null;
        }
        int count = 0;
        for (String line : multistateText.split("\n", -1)) {
            line = stripCarriageReturn(line);
            MultistateExtraInfo lineExtra = getExtraInfo(line);
            if (lineExtra != extraInfo) {
                continue;
            }
            if (count++ == arrayIndex) {
                String text = line.substring(0, line.length() - lineExtra.getTypeText().length()).trim();
                return text.isEmpty() ? null : text;
            }
        }
        return null;
    }

    private static String stripCarriageReturn(String line) {
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }

    private static MultistateExtraInfo getExtraInfo(String line) {
        for (MultistateExtraInfo extraInfo : MultistateExtraInfo.values()) {
            if (!extraInfo.getTypeText().isEmpty() && line.endsWith(extraInfo.getTypeText())) {
                return extraInfo;
            }
        }
        return MultistateExtraInfo.None;
    }
}
