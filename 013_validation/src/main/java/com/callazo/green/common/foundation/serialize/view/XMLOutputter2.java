package com.callazo.green.common.foundation.serialize.view;

import org.jdom.output.EscapeStrategy;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * An XMLOutputter whose getFormat returns the format in use, not a copy, so a caller may change
 * the indent or other settings in place before output. Every character outside printable ASCII is
 * written as a character reference, so the text stays correct whatever charset the Writer uses.
 */
public class XMLOutputter2 extends XMLOutputter {
    private static final EscapeStrategy ASCII_ONLY = new EscapeStrategy() {
        public boolean shouldEscape(char ch) {
            return ch > 0x7E;
        }
    };

    public XMLOutputter2() {
        this(Format.getRawFormat());
    }

    public XMLOutputter2(Format format) {
        super(format);
        currentFormat.setEscapeStrategy(ASCII_ONLY);
    }

    public Format getFormat() {
        return currentFormat;
    }

    public void setFormat(Format format) {
        super.setFormat(format);
        currentFormat.setEscapeStrategy(ASCII_ONLY);
    }
}
