package com.callazo.logicbuilder.foundation.displayedfields.readerwriters;

import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

import org.jdom.Element;

/**
 * Reads one kind of displayed field rule from the element that describes it in a definition
 * file.
 */
public interface DisplayedFieldRuleDOMReaderWriter
{
	DisplayedFieldRule read(Element element);
}
