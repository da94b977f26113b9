package com.callazo.green.web.coreaccess.formatters;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.web.coreaccess.ValueFormatter;

/**
 * Shows an octet string (hexadecimal digits, two per byte, as the core keeps it), optionally
 * with a space between the bytes; text entered may have spaces and a leading "0x".
 */
public class OctetStrFormatter implements ValueFormatter {

    private boolean useSeparateBytes = false;
    private CoreOctetStringNode node;

    public void setUseSeparateBytes(boolean useSeparateBytes) {
        this.useSeparateBytes = useSeparateBytes;
    }

    /**
     * @param node the octet string node shown; an empty entry keeps its value
     */
    public void setNode(CoreOctetStringNode node) {
        this.node = node;
    }

    @Override
    public String toDisplayString(String coreValue) {
        if (coreValue == null || !useSeparateBytes) {
            return coreValue;
        }
        StringBuilder text = new StringBuilder();
        String hex = coreValue.trim();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) {
                text.append(' ');
            }
            text.append(hex, i, Math.min(i + 2, hex.length()));
        }
        return text.toString();
    }

    @Override
    public String fromDisplayString(String displayValue) throws CJDataValueException {
        if ((displayValue == null || displayValue.trim().isEmpty()) && node != null) {
            return node.getValueString();
        }
        try {
            return CJIO.byteArrayToString(CJIO.stringToByteArray(displayValue == null ? "" : displayValue));
        } catch (RuntimeException e) {
            throw new CJDataValueException("\"" + displayValue + "\" is no octet string");
        }
    }
}
