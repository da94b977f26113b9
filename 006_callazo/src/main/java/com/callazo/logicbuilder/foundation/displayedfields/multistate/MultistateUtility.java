package com.callazo.logicbuilder.foundation.displayedfields.multistate;

/**
 * Reads a multistate text: one state per line, each line perhaps ending in the marker of its
 * extra information.
 */
public final class MultistateUtility {

    /**
     * Told of each line of a multistate text.
     */
    public interface BreakInteraction {
        /**
         * @param lineNumber the line's number, from 1
         * @return false to stop at this line
         */
        boolean processSingleLine(String singleLine, int lineNumber, int totalLines, MultistateExtraInfo multistateExtra);
    }

    private MultistateUtility() {
    }

    /**
     * Hands each line of the text, without its line break ("\n" or "\r\n") and marker, to the
     * interaction. A null or empty text has no lines.
     */
    public static void breakIntoLines(String allMultistateText, BreakInteraction interaction) {
        if (allMultistateText == null || allMultistateText.isEmpty())
            return;
        String[] lines = allMultistateText.split("\r?\n", -1);
        for (int index = 0; index < lines.length; index++) {
            String line = lines[index];
            MultistateExtraInfo extra = MultistateExtraInfo.None;
            for (MultistateExtraInfo info : MultistateExtraInfo.values()) {
                if (!info.getTypeText().isEmpty() && line.endsWith(info.getTypeText())) {
                    line = line.substring(0, line.length() - info.getTypeText().length());
                    extra = info;
                    break;
                }
            }
            if (!interaction.processSingleLine(line, index + 1, lines.length, extra))
                return;
        }
    }
}
