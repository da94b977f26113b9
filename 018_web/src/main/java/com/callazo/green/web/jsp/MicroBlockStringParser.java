package com.callazo.green.web.jsp;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.jsp.wap.LinkInfo;
import com.callazo.green.web.jsp.wap.PrimitiveInfo;

/**
 * Turns the text of a microblock's page into the output of a kind of page (the hooks below say
 * how each part is written). The markup of that text (bold, tables, links, primitives) is not
 * known here, so the text is written as normal text, character by character.
 */
public abstract class MicroBlockStringParser {

    private final String microBlockString;

    protected MicroBlockStringParser(String microBlockString) {
        this.microBlockString = microBlockString == null ? "" : microBlockString;
    }

    public abstract String getMicroBlockName();

    protected abstract CoreNode getLocation();

    /**
     * @return the page output of the text
     */
    public String getOutput() {
        StringBuffer code = new StringBuffer();
        startNormalText(code);
        for (int i = 0; i < microBlockString.length(); i++) {
            char c = microBlockString.charAt(i);
            if (c == '\n') {
                insertCR(code);
            } else {
                insertCharacter(code, c);
            }
        }
        endNormalText(code);
        return code.toString();
    }

    protected abstract void beginBold(StringBuffer codeString);

    protected abstract void endBold(StringBuffer codeString);

    protected abstract void insertAll(StringBuffer codeString, char character);

    protected abstract void insertCR(StringBuffer codeString);

    protected abstract void insertCharacter(StringBuffer codeString, char character);

    protected abstract void startNormalText(StringBuffer codeString);

    protected abstract void endNormalText(StringBuffer codeString);

    protected abstract void generateControlCode(StringBuffer codeString, PrimitiveInfo primitiveInfo);

    protected abstract void beginTable(StringBuffer codeString);

    protected abstract void endTable(StringBuffer codeString);

    protected abstract void beginTableRow(StringBuffer codeString);

    protected abstract void endTableRow(StringBuffer codeString);

    protected abstract void beginTableCell(StringBuffer codeString);

    protected abstract void endTableCell(StringBuffer codeString);

    protected abstract void beginNoBreak(StringBuffer codeString);

    protected abstract void endNoBreak(StringBuffer codeString);

    protected abstract void beginShowAll(StringBuffer codeString);

    protected abstract void endShowAll(StringBuffer codeString);

    protected abstract void beginLinkCode(StringBuffer codeString, LinkInfo linkInfo);

    protected abstract void endLinkCode(StringBuffer codeString);
}
