package com.callazo.logicbuilder.foundation.displayedfields.readerwriters;

/**
 * Knows the reader-writers of the rules that check displayed-field values, by rule; the librarian
 * keeps one for what reads its definitions' property pages.
 */
public class DisplayedFieldRuleReaderWriterLord {
}
