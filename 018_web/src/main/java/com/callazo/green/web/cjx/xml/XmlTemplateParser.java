/*
 * Parses a template XML string into its root element and checks that the root is named DATA. Null
 * or blank input becomes an empty DATA element. Malformed text raises the parse-failed exception,
 * and any other root name raises the invalid-format exception.
 */
package com.callazo.green.web.cjx.xml;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class XmlTemplateParser {

	protected static Element parse(String definingXmlForThisClass) throws XmlTemplateParseFailedException,XmlTemplateInvalidFormatException{
		// Some shorthands to create empty data components,
		// these add an empty DATA element root
		if((definingXmlForThisClass == null)||(definingXmlForThisClass.trim().length() == 0 ))
			definingXmlForThisClass = "<DATA/>";
		
		// An XML declaration is put in front of every input, so callers must pass content without
		// a declaration of their own, or the combined text will not parse.
		String formatString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+definingXmlForThisClass;
		Document content = null;

		// External entities are never resolved
		SAXReader reader = new SAXReader();
		try{
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch(SAXException e){
			// If the reader does not support these features, the trace is printed and parsing goes
			// on anyway.
			e.printStackTrace();
		}

		try{
			content = reader.read(new StringReader(formatString));
		}
		catch(DocumentException e){
			throw new XmlTemplateParseFailedException("Provided XmlTemplate data is not well formed.", e);
		}

		Element rootDataElement = content.getRootElement();

		if((rootDataElement == null)||(! rootDataElement.getName().equals("DATA")))
			throw new XmlTemplateInvalidFormatException("Provided XmlTemplate data is unrecognized");
		return rootDataElement;
	}



}
