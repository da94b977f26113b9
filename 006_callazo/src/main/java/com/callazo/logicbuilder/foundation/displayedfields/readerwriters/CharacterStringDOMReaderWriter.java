/*
 * Turns an XML element into a character-string displayed-field rule whose maximum length comes
 * from the element's maxlength attribute.
 */
package com.callazo.logicbuilder.foundation.displayedfields.readerwriters;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.validation.displayedfields.CharacterStringRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

import org.jdom.Element;

public class CharacterStringDOMReaderWriter implements DisplayedFieldRuleDOMReaderWriter
{

	@Override
	public DisplayedFieldRule read(Element element)
	{
		// The third argument, -1, is the fallback getAttributeAsInt gives when maxlength does not
		// yield a number, and the rule receives it unchanged.
		int maxLength = JDomUtility.getAttributeAsInt(element, "maxlength", -1);
		return new CharacterStringRule(maxLength);
	}

}
